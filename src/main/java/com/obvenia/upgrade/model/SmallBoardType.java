package com.obvenia.upgrade.model;

/**
 * small board type
 */
public enum SmallBoardType {
    /**
     * Renaming a constant changes its name() and valueOf() string.
     */
    FL7102_TYPE_C1,
    EP9461_USB1,
    EP9461_USB2,
    PS186_TYPE_C
}
