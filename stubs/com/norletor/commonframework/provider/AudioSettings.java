/*
 * Stand-in for the board's audio settings (a device query): the internal microphone status is the
 * system property sys.smart.microphones_status, unavailable until a run sets it.
 */
package com.norletor.commonframework.provider;

import android.os.SystemProperties;

public final class AudioSettings {
    public static final String STATUS_UNAVAILABLE = "unavailable";

    private AudioSettings() {
    }

    public static String getInternalMicrophonesStatus() {
        return SystemProperties.get("sys.smart.microphones_status", STATUS_UNAVAILABLE);
    }
}
