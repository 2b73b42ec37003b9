package com.obvenia.upgrade.model;

/**
 * 升级类型
 */
public enum UpgradeType {
    /**
     * Reordering constants changes ordinal(); renaming changes name() and valueOf().
     */
    EMR,
    TOUCH,
    MCU,
    ANDROID,
    HOME_TOUCH,
    SMALL_BOARD,
}
