/*
 * Shows a progress screen while a day-one system update is requested, then follows the updater's
 * status until the download completes or fails. onResume registers a content observer on the
 * updater status URI and a receiver for download broadcasts, reads the current status once, and
 * broadcasts the apply request; onPause undoes both and drops pending handler work. Status changes
 * go to handleUpdateStatus, which sends IDLE to a failure handler chosen by the previous state.
 * Network-type failures schedule a delayed retry through the enable-network screen until a fail
 * counter reaches its limit; other failures open the network error screen at once.
 */
package com.norletor.dayoneupdate;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.R;
import com.norletor.lib.Updater.DownloadStatus;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateStatus;

public class UpdatingActivity extends BaseActivityDOU {

    private final static String TAG = "UpdatingActivity";

    /**
     * Both flags need DEBUG_LOG as well as their own build flag.
     */
    private final static boolean DEBUG_UI = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_ACTIVITIES;
    private final static boolean DEBUG_FLOW = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_DAY_ONE_UPDATE;

    private final static String ACTION_DOWNLOAD_COMPLETE = "com.norletor.kappsystemupdater.download_complete";
    private final static String ACTION_DOWNLOAD_STARTED = "com.norletor.kappsystemupdater.download_started";
    private final static String ACTION_DOWNLOAD_FAILED = "com.norletor.kappsystemupdater.download_failed";
    private final static String ACTION_APPLY_1DAY_UPDATE = "com.norletor.intent.apply_1day_update";

    // number of failed attempts before the network error screen is shown
    private final static int RETRY_FAILS_COUNT = 5;
    /**
     * Milliseconds the retry runnable waits before choosing a screen, so 10 seconds.
     */
    private final static long WAIT_FOR_CONNECTION_DELAY = 10000L;

    private TextView mTitle;
    private TextView mText;

    /**
     * Guards registration so that repeated resume or pause calls neither register twice nor
     * unregister a receiver that is not registered, which Android rejects with an exception.
     */
    private boolean mReceiversRegistered = false;
    /**
     * Holds only the delayed retry runnables, so clearing all its callbacks cancels any pending
     * retry.
     */
    private Handler mHandler;

    /**
     * Kept so it can be unregistered; null whenever no observer is registered.
     */
    private ContentObserver mDownloadStateObserver;

    /**
     * A completed download finishes this activity and those below it with the same affinity; a
     * failure schedules a retry. The started action passes the filter but matches neither branch.
     */
    private final BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                if (DEBUG_FLOW) Log.d(TAG, "download complete");

                finishAffinity();
            } else if (ACTION_DOWNLOAD_FAILED.equals(action)) {

                if (DEBUG_FLOW) Log.d(TAG, "download failed");

                // Clears any retry already queued so only one runs; otherwise two runnables would
                // each bump the fail count and each start a screen.
                mHandler.removeCallbacksAndMessages(null);

                startEnableNetworkActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG_UI) Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.progress_dialog_layout);

        setExitOnEscape(true);

        // Created on the main thread, so retries run on the UI thread.
        mHandler = new Handler();

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        AnimatorSet animator = (AnimatorSet) AnimatorInflater
                .loadAnimator(this, R.animator.progress_animator);
        animator.setTarget(progressBar);
        animator.start();

        mTitle = findViewById(R.id.title);
        mTitle.setText(R.string.check_for_update);
        mText = findViewById(R.id.text);
        mText.setText(R.string.do_not_turn_off_or);
    }

    @Override
    protected void onResume() {
        if (DEBUG_UI) Log.d(TAG, "onResume");

        super.onResume();

        // Receivers go up before the apply broadcast so a status change caused by the request is
        // not missed.
        registerReceivers();

        applyDayOneUpdate();
    }

    @Override
    protected void onPause() {
        if (DEBUG_UI) Log.d(TAG, "onPause");

        unregisterReceivers();

        // Done after unregistering so no retry can start a screen while this activity is paused.
        mHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    private void applyDayOneUpdate() {
        if (DEBUG_FLOW) Log.d(TAG, "applyDayOneUpdate");

        Intent intent = new Intent(ACTION_APPLY_1DAY_UPDATE);
        // Sent to the owner user whichever user is current.
        sendBroadcastAsUser(intent, UserHandle.OWNER);
    }

    private void registerReceivers() {
        if (!mReceiversRegistered) {
            final Handler handler = new Handler();
            // With notifyForDescendants false, only changes to this exact URI trigger onChange.
            getContentResolver().registerContentObserver(
                    UpdateSettings.UPDATER_STATUS_URI,
                    false,
                    mDownloadStateObserver = new ContentObserver(handler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            if (DEBUG_FLOW) Log.d(TAG, "UPDATER_STATE_URI onChange");
                            super.onChange(selfChange);
                            handleUpdateStatus(UpdateSettings.getUpdaterStatus(UpdatingActivity.this));
                        }
                    });

            // The observer reports only later changes, so the current status is read once here; it
            // may already schedule a retry.
            handleUpdateStatus(UpdateSettings.getUpdaterStatus(this));

            IntentFilter intentFilter = new IntentFilter(ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(ACTION_DOWNLOAD_STARTED);
            intentFilter.addAction(ACTION_DOWNLOAD_FAILED);

            registerReceiver(mDownloadCompleteReceiver, intentFilter);

            mReceiversRegistered = true;
        }
    }

    private void unregisterReceivers() {
        if (mReceiversRegistered) {
            if (mDownloadStateObserver != null) {
                getContentResolver().unregisterContentObserver(mDownloadStateObserver);
                mDownloadStateObserver = null;
            }

            unregisterReceiver(mDownloadCompleteReceiver);

            mReceiversRegistered = false;
        }
    }

    private void handleUpdateStatus(UpdateStatus updateStatus) {
        if (DEBUG_FLOW) Log.d(TAG, "handleUpdateStatus: " + updateStatus.state);

        // Each new status cancels a pending retry; the cases below reschedule one if still needed,
        // for example DOWNLOADING with WAIT_FOR_CONNECTION.
        mHandler.removeCallbacksAndMessages(null);

        // States not listed change nothing on screen, though the pending retry is still cancelled.
        switch (updateStatus.state) {
            case CHECK_FOR_UPDATE:
                mTitle.setText(R.string.check_for_update);
                break;

            case IDLE:
                handleUpdateFailedStatus(updateStatus);
                break;

            case DOWNLOADING:
                mTitle.setText(R.string.downloading);

                if (updateStatus.downloadingStatus == DownloadStatus.WAIT_FOR_CONNECTION) {
                    startEnableNetworkActivity();
                }
                break;
        }
    }

    private void handleUpdateFailedStatus(UpdateStatus updateStatus) {
        if (DEBUG_FLOW) Log.d(TAG, "handleUpdateFailedStatus: " + updateStatus.prevState);

        // IDLE alone does not say what failed, so the previous state picks the checking or
        // downloading handler; other previous states do nothing.
        switch (updateStatus.prevState) {
            case CHECK_FOR_UPDATE:
                handleCheckForUpdateFails(updateStatus);
                break;

            case DOWNLOADING:
                handleUpdateDownloadFails(updateStatus);
                break;
        }
    }

    private void handleCheckForUpdateFails(UpdateStatus updateStatus) {
        if (DEBUG_FLOW) Log.d(TAG, "handleCheckForUpdateFails: " + updateStatus.checkUpdateStatus);

        switch (updateStatus.checkUpdateStatus) {
            case IDLE:
            case RUNNING:
            case SUCCESS:
                // these statuses cannot be in this method
                Log.w(TAG, "handleCheckForUpdateFails: unexpected status " + updateStatus.checkUpdateStatus);
                break;

            // These results cannot improve by waiting for the network, so they all fall through to
            // the error screen without touching the fail counter.
            case DOWNGRADE_NOT_ALLOWED:
                // downgrade is not supported
            case ALREADY_USING_LATEST_VERSION:

            case NO_ENTITY_ON_SERVER:
                startActivityAsUser(buildActivityIntent(this, NetworkErrorActivity.class), UserHandle.CURRENT);
                break;

            // Connection problems and unknown check errors go through the counted, delayed retry.
            case NO_INTERNET_CONNECTION:
                // request to enable network
            case CANT_REACH_UPDATE_SERVICE:
                // seems network problem
            case UNKNOWN_ERROR:
                startEnableNetworkActivity();
                break;

            default:
                Log.w(TAG, "handleCheckForUpdateFails: unknown status " + updateStatus.checkUpdateStatus);
            break;
        }
    }

    private void handleUpdateDownloadFails(UpdateStatus updateStatus) {
        if (DEBUG_FLOW) Log.d(TAG, "handleUpdateDownloadFails: " + updateStatus.downloadingStatus);

        switch (updateStatus.downloadingStatus) {
            case IDLE:
            case RUNNING:
                // these statuses cannot be in this method
                Log.w(TAG, "handleUpdateDownloadFails: unexpected status " + updateStatus.downloadingStatus);
                break;

            case NO_INTERNET_CONNECTION:
                // request to enable network
            case CANT_REACH_UPDATE_SERVICE:
                // seems network problem
            case WAIT_FOR_CONNECTION:
                startEnableNetworkActivity();
                break;

            // Storage, file and unknown download errors open the error screen at once, with no
            // retry.
            case INSUFFICIENT_SPACE:
            case FILE_ERROR:
            case UNKNOWN_ERROR:
                startActivityAsUser(buildActivityIntent(this, NetworkErrorActivity.class), UserHandle.CURRENT);
                break;

            default:
                Log.w(TAG, "handleUpdateDownloadFails: unknown status " + updateStatus.downloadingStatus);
                break;
        }
    }

    /**
     * Each call bumps the fail counter only when the delay ends. If the incremented count is below
     * 5, for example 4, the enable-network screen opens; at 5 or more the network error screen
     * opens instead.
     */
    private void startEnableNetworkActivity() {
        // Posted on mHandler, so onPause, the failure receiver or the next status update can
        // cancel it before the counter changes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean keepTrying = UpdatingActivity.this.increaseAndGetFailCount() < RETRY_FAILS_COUNT;
                if (keepTrying) {
                    UpdatingActivity.this.startActivityAsUser(
                            buildActivityIntent(UpdatingActivity.this, EnableNetworkActivity.class),
                            UserHandle.CURRENT);
                } else {
                    UpdatingActivity.this.startActivityAsUser(
                            buildActivityIntent(UpdatingActivity.this, NetworkErrorActivity.class),
                            UserHandle.CURRENT);
                }
            }
        }, WAIT_FOR_CONNECTION_DELAY);
    }
}
