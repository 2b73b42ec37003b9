/*
 * Sources that can request an update.
 */
package com.norletor.kappsystemupdater.enums;

import android.support.annotation.NonNull;

/**
 * Application on which side requested for update
 */
public enum UpdateRequester {
    USER,
    AUTO,
    DAY_ONE,
    REMOTE_MANAGEMENT,
    LC_USB,
    INACTIVITY,
    INITIAL;

    /**
     * Matches the exact constant name, case-sensitively; null or unknown input, such as "user",
     * returns defValue.
     */
    @NonNull
    public static UpdateRequester fromString(String stringType, @NonNull UpdateRequester defValue) {
        for (UpdateRequester type : values())
            if (type.toString().equals(stringType))
                return type;
        return defValue;
    }
}
