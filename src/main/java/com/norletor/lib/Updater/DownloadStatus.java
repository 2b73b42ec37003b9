package com.norletor.lib.Updater;

/**
 * Status of the update download, stored by name.
 */
public enum DownloadStatus {
    IDLE,
    RUNNING,
    WAIT_FOR_CONNECTION,
    NO_INTERNET_CONNECTION,
    CANT_REACH_UPDATE_SERVICE,
    INSUFFICIENT_SPACE,
    FILE_ERROR,
    UNKNOWN_ERROR;

    /**
     * Exact, case-sensitive name match, as in DialogType.fromString. Null or unknown input returns
     * defValue, which may be null.
     */
    public static DownloadStatus fromString(String stringType, DownloadStatus defValue) {
        for (DownloadStatus type : values())
            if (type.toString().equals(stringType))
                return type;
        return defValue;
    }
}
