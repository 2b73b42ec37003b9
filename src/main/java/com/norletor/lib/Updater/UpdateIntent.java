/*
 * Builds the two pending intents for the auto update alarms. Each wraps an explicit intent whose
 * action is the package name plus a trigger suffix.
 */
package com.norletor.lib.Updater;

import android.content.Intent;

import com.norletor.commonframework.SMARTPendingIntent;

/**
 * The auto update alarms: fired, each broadcasts its trigger into the updater's UpdateReceiver1.
 */
public class UpdateIntent {
    private static final String PACKAGE = "com.norletor.kappsystemupdater";

    public static SMARTPendingIntent createAutoUpdateInstallPendingIntent() {
        return create(PACKAGE + ".AUTO_UPDATE_INSTALL_TRIGGER");
    }

    public static SMARTPendingIntent createAutoUpdateDownloadPendingIntent() {
        return create(PACKAGE + ".AUTO_UPDATE_DOWNLOAD_TRIGGER");
    }

    private static SMARTPendingIntent create(String action) {
        // setClassName names the receiver by package and class, so the intent goes to that one
        // component instead of to every intent filter that matches.
        return new SMARTPendingIntent(new Intent(action).setClassName(PACKAGE, PACKAGE + ".receivers.UpdateReceiver1"));
    }
}
