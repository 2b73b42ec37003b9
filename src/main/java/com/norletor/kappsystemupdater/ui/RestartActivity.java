/*
 * Asks the user whether to restart by showing a countdown dialog, and answers with a broadcast to
 * the owner user. The reason arrives as an intent extra in onCreate or onNewIntent and is
 * forwarded with an accept. A receiver registered in onStart lets a hide broadcast close
 * everything without sending an answer. Leaving through onStop without an answer sends a cancel,
 * and closeActivity unregisters the receiver and finishes.
 */
package com.norletor.kappsystemupdater.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.UserHandle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.R;
import com.norletor.kappsystemupdater.interfaces.IDlgFinishHandler;

public class RestartActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mRestartReason = getIntent().getStringExtra(EXTRA_RESTART_REASON);
        // Reset so that a fresh request starts out unanswered.
        mUserConfirm = false;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new request reuses this instance: its reason replaces the old one and the answered
        // flag is reset, while any dialog already shown stays up.
        mRestartReason = intent.getStringExtra(EXTRA_RESTART_REASON);
        mUserConfirm = false;
    }

    @Override
    protected void onStart() {
        if (DEBUG) {
            Log.d(TAG, "onStart");
        }
        super.onStart();
        registerReceiver(mCloseReceiver, new IntentFilter(ACTION_HIDE_RESTART_REQUEST));
        // Recorded so that closeActivity unregisters only once, since unregistering a receiver
        // that is not registered throws.
        mCloseReceiverRegistered = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DEBUG) {
            Log.d(TAG, "onResume");
        }
        // A dialog is shown on resume unless one is still up from before a pause; onStop removes
        // it.
        if (mDialog == null) {
            showDialog();
        }
    }

    @Override
    protected void onStop() {
        if (mDialog != null) {
            // The overlay is added directly through the window manager, so it is removed here and
            // its timer is cancelled.
            mDialog.stop();
            mDialog = null;
        }
        // Leaving without an answer counts as cancelling the restart
        if (!mUserConfirm) {
            sendCancelRestartRequest();
        }
        // The activity finishes on every stop, whether or not an answer was given.
        closeActivity();
        super.onStop();
    }

    private void sendPerformRestartRequest() {
        // Marks an answer as given, so onStop does not follow an accept with a cancel.
        mUserConfirm = true;
        final Intent intent = new Intent(ACTION_APPLY_RESTART_REQUEST);
        // The reason is attached only when known; otherwise the debug text shows "unknown".
        if (mRestartReason != null) {
            intent.putExtra(EXTRA_RESTART_REASON, mRestartReason);
        }
        sendBroadcastAsUser(intent, UserHandle.OWNER);
    }

    private void sendCancelRestartRequest() {
        // Also marks an answer, so onCanceled followed by onStop sends one cancel, not two.
        mUserConfirm = true;
        final Intent intent = new Intent(ACTION_CANCEL_RESTART_REQUEST);
        sendBroadcastAsUser(intent, UserHandle.OWNER);
    }

    private void closeActivity() {
        // The guard makes closeActivity safe to call twice, for example from onCanceled and then
        // from onStop.
        if (mCloseReceiverRegistered) {
            unregisterReceiver(mCloseReceiver);
            mCloseReceiverRegistered = false;
        }
        finish();
    }

    private void showDialog() {
        final IDlgFinishHandler dlgHandler = new IDlgFinishHandler() {
            @Override
            public void onCanceled() {
                Log.i(TAG, "onCanceled");
                sendCancelRestartRequest();
                closeActivity();
            }

            @Override
            public void onAccepted(final Bundle data) {
                Log.i(TAG, "onAccepted");
                // An accept only broadcasts; the activity stays open until onStop or the hide
                // broadcast closes it.
                sendPerformRestartRequest();
            }
        };

        mDialog = new RestartCountdownTimerDialog(this);

        if (DEBUG) {
            Log.d(TAG, "showDialog");
        }
        mDialog.start(dlgHandler);

        // setDebugText needs the inflated view, so it must follow start; this check uses
        // BuildConfig.DEBUG, not the combined DEBUG flag.
        if (BuildConfig.DEBUG) {
            mDialog.setDebugText("Reason: " + (mRestartReason != null ? mRestartReason : "unknown"));
        }
    }

    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (DEBUG) {
                Log.d(TAG, "onReceive " + action);
            }
            if (ACTION_HIDE_RESTART_REQUEST.equals(action)) {
                if (DEBUG) {
                    Log.d(TAG, "hide");
                }
                // A hide counts as an answer, so the onStop that follows sends no cancel.
                mUserConfirm = true;
                if (mDialog != null) {
                    mDialog.stop();
                    mDialog = null;
                }
                closeActivity();
            }
        }
    };

    private boolean mUserConfirm;
    private boolean mCloseReceiverRegistered;
    @Nullable
    private String mRestartReason;
    private IUpdateDialog mDialog;

    private final static String TAG = RestartActivity.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_ACTIVITIES;

    private static final String EXTRA_RESTART_REASON = "restart_reason";
    private static final String ACTION_HIDE_RESTART_REQUEST = "com.norletor.kappsystemupdater.ui.hide_restart_interface";
    private static final String ACTION_APPLY_RESTART_REQUEST = "com.norletor.kappsystemupdater.ui.apply_restart_request";
    private static final String ACTION_CANCEL_RESTART_REQUEST = "com.norletor.kappsystemupdater.ui.cancel_restart_request";
}
