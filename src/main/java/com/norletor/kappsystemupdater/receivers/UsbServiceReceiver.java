/*
 * Wraps every received broadcast, whatever its action, in the "intent" extra and starts UsbService
 * with it, choosing the target user by platform version.
 */
package com.norletor.kappsystemupdater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.services.UsbService;

/**
 * Redirects received broadcasts to {@link UsbService}.
 */
public final class UsbServiceReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = BuildConfig.DEBUG_LOG;

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (DEBUG) Log.d("UsbServiceReceiver", "onReceive: " + intent.getAction());
        // Unlike UpdateReceiver1 there is no action check, so a broadcast with a null action is
        // forwarded too.
        final Intent updateService = new Intent(context, UsbService.class);
        updateService.putExtra("intent", intent);

        // Android P and later: start the service as the current user
        final UserHandle user = Build.VERSION.SDK_INT >= 28 ? UserHandle.CURRENT : UserHandle.OWNER;
        // SDK level 28 or higher gives UserHandle.CURRENT; any lower level, such as 27, falls back
        // to UserHandle.OWNER.
        context.startServiceAsUser(updateService, user);
    }
}
