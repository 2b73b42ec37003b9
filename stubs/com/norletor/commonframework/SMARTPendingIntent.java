/*
 * Stand-in for the common framework's pending intent: the broadcast an update service alarm sends
 * when it fires.
 */
package com.norletor.commonframework;

import android.content.Intent;

public final class SMARTPendingIntent {
    private final Intent mIntent;

    public SMARTPendingIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
