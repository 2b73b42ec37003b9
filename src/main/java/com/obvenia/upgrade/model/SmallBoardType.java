package com.obvenia.upgrade.model;

/**
 * small board type
 */
public enum SmallBoardType {
    FL7102_TYPE_C1,
    EP9461_USB1,
    EP9461_USB2,
    PS186_TYPE_C
}
