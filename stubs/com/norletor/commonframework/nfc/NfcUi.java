/*
 * Stand-in for the common framework's NFC policy: Android NFC is allowed by the system property
 * ro.com.norletor.nfc, and the feature when the device has NFC.
 */
package com.norletor.commonframework.nfc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

public final class NfcUi {
    private NfcUi() {
    }

    public static boolean isAndroidNfcAllowed() {
        return SystemProperties.getBoolean("ro.com.norletor.nfc", false);
    }

    public static boolean isFeatureAllowed(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }
}
