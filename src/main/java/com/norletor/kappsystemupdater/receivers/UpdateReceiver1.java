/*
 * Forwards any broadcast with a non-empty action to UpdateService, wrapped in the "intent" extra
 * and started for the owner user; broadcasts whose action is null or empty are dropped.
 */
package com.norletor.kappsystemupdater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.services.UpdateService;

public class UpdateReceiver1 extends BroadcastReceiver {

    private static final boolean DEBUG = BuildConfig.DEBUG_LOG;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) Log.d("UpdateReceiver1", "onReceive: " + intent.getAction());
        if (!TextUtils.isEmpty(intent.getAction())) {
            final Intent updateService = new Intent(context, UpdateService.class);
            // UpdateService.onStartCommand reads this extra back and ignores any start intent that
            // lacks it.
            updateService.putExtra("intent", intent);
            context.startServiceAsUser(updateService, UserHandle.OWNER);
        }
    }
}
