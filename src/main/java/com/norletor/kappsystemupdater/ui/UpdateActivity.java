/*
 * Hosts a system-updater dialog chosen from the launch intent and reports the user's decision as
 * broadcasts to the owner user. onCreate and onNewIntent both load the intent extras into the
 * fields through initLaunchParams, unless the "hide" extra asks the activity to close. onResume
 * then builds a dialog of the type carried by the UpdateInfo and starts it with a handler whose
 * accept or cancel path sends an apply or cancel broadcast and finishes. onPause stops and drops
 * the dialog, so each resume builds a new one from the fields. mUserConfirm records that a
 * decision was already sent, and finish broadcasts a restart request whenever mRebootRequired is
 * set.
 */
package com.norletor.kappsystemupdater.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Window;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.R;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.interfaces.IDlgFinishHandler;
import com.norletor.lib.Updater.InstallDelay;

import java.io.File;

/**
 * Main activity class.
 *
 * Responsibilities:
 *  - show update dialog
 *  - cancel or restart update process during install
 *  - display errors, progress
 */
public class UpdateActivity extends Activity {
    /**
     * True only when both build flags are set.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_ACTIVITIES;

    /**
     * Non-null only between a successful showDialog in onResume and the next onPause.
     */
    private IUpdateDialog mDialog;

    private int mMessageStrId;
    private UpdateInfo mInfo;
    private int mErrorCode;
    private boolean mRebootRequired;
    /**
     * Set once an apply or cancel broadcast was sent or "hide" was received; onStop sends its own
     * cancel only while this is false.
     */
    private boolean mUserConfirm;
    /**
     * Starts at DELAY_NONE and is replaced from the "update_delay" extra; only the countdown
     * dialog uses it.
     */
    @NonNull
    private InstallDelay mInstallDelay = InstallDelay.DELAY_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        final Intent intent = getIntent();
        // Setting mUserConfirm keeps onStop from sending a cancel, and clearing mRebootRequired
        // stops finish from sending a restart broadcast.
        if (intent.getBooleanExtra("hide", false)) {
            mUserConfirm = true;
            mRebootRequired = false;
            finish();
        } else {
            initLaunchParams(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (DEBUG) { Log.d("UpdateActivity", "onNewIntent"); }

        // A running instance closes the same way, also dropping a reboot flag that an earlier
        // intent may have set.
        if (intent.getBooleanExtra("hide", false)) {
            mUserConfirm = true;
            mRebootRequired = false;
            finish();
        } else {
            initLaunchParams(intent);
        }
    }

    @Override
    protected void onStop() {
        if (DEBUG) { Log.d("UpdateActivity", "onStop"); }

        // Leaving an unanswered non-progress dialog counts as a cancel. For example, with a
        // confirmation dialog open and no button pressed, onStop sends the cancel broadcast and
        // finishes; a progress dialog is left running.
        if (!mUserConfirm && mInfo != null && mInfo.getDialogType() != DialogType.PROGRESS) {
            // stop update process if activity was minimized by user
            sendCancelUpdateRequest();
            finish();
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (DEBUG) { Log.d("UpdateActivity", "onPause"); }

        // The dialog is torn down on every pause; onResume rebuilds it from the stored fields.
        if (mDialog != null) {
            mDialog.stop();
            mDialog = null;
        }
    }

    @Override
    protected void onStart() {
        if (DEBUG) { Log.d("UpdateActivity", "onStart"); }

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DEBUG) { Log.d("UpdateActivity", "onResume"); }

        // mInfo is null when the intent had no "update_info" extra.
        if (mInfo != null) {
            showDialog();
        } else {
            // no info about update received
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();

        if (DEBUG) { Log.d("UpdateActivity", "finish"); }

        // Runs on every finish path, including accept, cancel and an error dialog closing, so any
        // intent with "update_need_reboot" true ends in a restart request.
        if (mRebootRequired) {
            // need to reboot system to install updates

            Intent intent = new Intent("com.norletor.kappsystemupdater.ui.apply_restart_request");
            intent.putExtra("restart_reason", "OTA Update required");
            sendBroadcastAsUser(intent, UserHandle.OWNER);
        }
    }

    private void initLaunchParams(Intent intent) {
        // Cleared so that the newly delivered dialog must be answered again before leaving counts
        // as decided.
        mUserConfirm = false;
        mMessageStrId = intent.getIntExtra("message", R.string.updating_text);
        mInfo = (UpdateInfo)intent.getSerializableExtra("update_info");
        // A missing extra maps to DELAY_NONE through its integer form.
        mInstallDelay = InstallDelay.fromInteger(intent.getIntExtra("update_delay",
                InstallDelay.DELAY_NONE.toInteger()));
        mErrorCode = intent.getIntExtra("update_error_code", 0);
        mRebootRequired = intent.getBooleanExtra("update_need_reboot", false);

        // suppress channels picker while the progress dialog is shown
        Intent recentIntent = getIntent();
        // The extra is written into the intent returned by getIntent, and only when a progress
        // dialog is about to be shown.
        if ((mInfo != null) &&
                (mInfo.getDialogType() == DialogType.PROGRESS) &&
                (recentIntent != null)) {
            recentIntent.putExtra("com.android.systemui.channels.SHOW_PICKER", false);
        }
    }

    private void sendApplyUpdateRequest(int delay) {
        // Marked before broadcasting so the finish and onStop that follow do not add a cancel.
        mUserConfirm = true;
        Intent intent = new Intent("com.norletor.kappsystemupdater.ui.apply_update_request");
        // The info sent on has its dialog type switched to PROGRESS; the delay is passed as the
        // raw integer from the dialog.
        intent.putExtra("update_info",
                UpdateInfo.changeDialogType(mInfo, DialogType.PROGRESS));
        intent.putExtra("update_delay", delay);
        sendBroadcastAsUser(intent, UserHandle.OWNER);
    }

    private void sendCancelUpdateRequest() {
        mUserConfirm = true;
        Intent intent = new Intent("com.norletor.kappsystemupdater.ui.cancel_update_request");
        // The cancel request carries mInfo unchanged.
        intent.putExtra("update_info", mInfo);
        sendBroadcastAsUser(intent, UserHandle.OWNER);
    }

    private void showDialog() {
        // Each callback sends its broadcast before finish, so mUserConfirm is already true when
        // onStop runs.
        IDlgFinishHandler dlgFinishHandler = new IDlgFinishHandler() {
            @Override
            public void onCanceled() {
                Log.i("UpdateActivity", "onCanceled");

                UpdateActivity.this.sendCancelUpdateRequest();
                UpdateActivity.this.finish();
            }

            @Override
            public void onAccepted(Bundle dialogParams) {
                // A dialog that gives no delay falls back to DELAY_NONE.
                int delay = dialogParams.getInt("update_delay",
                        InstallDelay.DELAY_NONE.toInteger());
                Log.i("UpdateActivity", "onAccepted: " + delay);

                UpdateActivity.this.sendApplyUpdateRequest(delay);
                UpdateActivity.this.finish();
            }
        };

        // Null for an unrecognised type, in which case nothing is shown and the activity stays
        // open.
        mDialog = buildUpdateDialog();
        if (mDialog != null) {
            if (DEBUG) { Log.d("UpdateActivity", "showUpdateDialog"); }

            mDialog.start(dlgFinishHandler);

            // Set after start because the confirm dialog only has a view to write into once
            // started.
            if (BuildConfig.DEBUG) {
                mDialog.setDebugText(buildUpdateDebugText());
            }
        }
    }

    private IUpdateDialog buildUpdateDialog() {
        IUpdateDialog ret = null;
        switch (mInfo.getDialogType()) {
            case CONFIRMATION: {
                // The countdown shows only for the INITIAL requester.
                boolean showCountdown = mInfo.getUpdateRequester() == UpdateRequester.INITIAL;
                ret = new UpdateConfirmDialog(this, showCountdown);
                break;
            }

            case PROGRESS: {
                ret = new UpdateProgressDialog(this, mMessageStrId);
                break;
            }

            case ERROR: {
                ret = new UpdateErrorDialog(this, mErrorCode, mRebootRequired);
                break;
            }

            case COUNTDOWN: {
                // The countdown accepts on its own only for the AUTO requester.
                boolean autoAccept = mInfo.getUpdateRequester() == UpdateRequester.AUTO;
                ret = new UpdateCountdownTimerDialog(this, mInstallDelay, autoAccept);
                break;
            }

            default:
                // Falls through with ret still null.
                Log.w("UpdateActivity", "Unknown dialog type: " + mInfo.getDialogType());
        }

        return ret;
    }

    private String buildUpdateDebugText() {
        StringBuilder builder = new StringBuilder();
        builder.append("Reason: ");
        switch(mInfo.getUpdateRequester()) {
            case INITIAL:   builder.append("Initial update\n");
                break;
            case DAY_ONE:   builder.append("Day one update\n");
                break;
            case LC_USB:    builder.append("LC usb update\n");
                break;
            // Any other requester is labelled "USB update" or "OTA update" by isUsbUpdate.
            default:        builder.append(mInfo.isUsbUpdate() ? "USB" : "OTA")
                            .append(" update\n");
                break;
        }

        if (mInfo.isUsbUpdate()) {
            builder.append("Path: ").append(mInfo.getUsbUpdateDrive()).append("\n");
        }

        builder.append("Update files:");
        // Only base names are listed, so "/a/b/update.zip" appears as "update.zip".
        for (String name : mInfo.getUpdateFiles()) {
            File file = new File(name);
            builder.append("\n");
            builder.append(file.getName());
        }

        return builder.toString();
    }
}
