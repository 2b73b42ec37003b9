package com.norletor.lib.Updater;

/**
 * Updater state, stored by name.
 */
public enum UpdateState {
    IDLE,
    CHECK_FOR_UPDATE,
    DOWNLOADING,
    READY_TO_INSTALL,
    INSTALLING;

    /**
     * Exact, case-sensitive name match, as in DialogType.fromString. Null or unknown input returns
     * defValue, which may be null.
     */
    public static UpdateState fromString(String stringType, UpdateState defValue) {
        for (UpdateState type : values())
            if (type.toString().equals(stringType))
                return type;
        return defValue;
    }
}
