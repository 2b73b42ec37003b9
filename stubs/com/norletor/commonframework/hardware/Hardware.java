/*
 * Stand-in for the board's hardware description: a key's value is the system property
 * ro.hw.<key>, or the fallback.
 */
package com.norletor.commonframework.hardware;

import android.os.SystemProperties;

public final class Hardware {
    private Hardware() {
    }

    public static int intValue(String key, int fallback) {
        return SystemProperties.getInt("ro.hw." + key, fallback);
    }
}
