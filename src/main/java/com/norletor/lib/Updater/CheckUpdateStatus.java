package com.norletor.lib.Updater;

/**
 * Result of the last check for update, stored by name.
 */
public enum CheckUpdateStatus {
    IDLE,
    RUNNING,
    SUCCESS,
    ALREADY_USING_LATEST_VERSION,
    DOWNGRADE_NOT_ALLOWED,
    NO_ENTITY_ON_SERVER,
    NO_INTERNET_CONNECTION,
    CANT_REACH_UPDATE_SERVICE,
    UNKNOWN_ERROR;

    /**
     * Exact, case-sensitive name match, as in DialogType.fromString. Null or unknown input returns
     * defValue, which may be null.
     */
    public static CheckUpdateStatus fromString(String stringType, CheckUpdateStatus defValue) {
        for (CheckUpdateStatus type : values())
            if (type.toString().equals(stringType))
                return type;
        return defValue;
    }
}
