/*
 * Enumerates the categories of upgrade, one constant per upgrade target.
 */
package com.obvenia.upgrade.model;

/**
 * 升级类型
 */
public enum UpgradeType {
    EMR,
    TOUCH,
    MCU,
    ANDROID,
    HOME_TOUCH,
    SMALL_BOARD,
}
