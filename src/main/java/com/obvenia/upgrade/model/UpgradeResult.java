package com.obvenia.upgrade.model;

/**
 * Result of one firmware upgrade.
 */
public enum UpgradeResult {
    SUCCESS,
    SAME_VERSION,
    FILE_NOT_FOUND,
    FILE_CANNOT_BE_ACCESSED,
    DEVICE_NOT_FOUND,
    UNKNOWN_ERROR
}
