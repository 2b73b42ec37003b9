/*
 * Drives the first-boot update flow. It reads whether the flow is required from UpdateSettings,
 * launches a full-screen activity for it and tracks whether a run is in progress.
 * startDayOneUpdate sets the running flag and resets a leftover idle status once per run.
 * finishDayOneUpdate clears the flag, so the next start resets again. Which activity opens depends
 * on the network state at call time: the updating screen when a network is connected or
 * connecting, otherwise the screen for enabling a network.
 */
package com.norletor.kappsystemupdater.managers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.dayoneupdate.BaseActivityDOU;
import com.norletor.dayoneupdate.EnableNetworkActivity;
import com.norletor.dayoneupdate.UpdatingActivity;
import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.interfaces.IDayOneUpdateManager;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.utils.Utils;
import com.norletor.lib.Updater.CheckUpdateStatus;
import com.norletor.lib.Updater.DownloadStatus;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

public class DayOneUpdateManager implements IDayOneUpdateManager {
    private static final String TAG = "DayOneUpdateManager";
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_DAY_ONE_UPDATE;
    private final Context mContext;
    private final IUpdaterModel mModel;
    /**
     * True from the first startDayOneUpdate until finishDayOneUpdate. Repeated starts in between
     * relaunch the activity but do not clear the status again.
     */
    private boolean mRunning;

    public DayOneUpdateManager(@NonNull Context context,
                               @NonNull IUpdaterModel model) {
        mContext = context;
        mModel = model;
    }

    void startDayOneUpdate(@NonNull ISMARTSettings settings) {
        if (DEBUG) {
            Log.d(TAG, "Start day one update");
        }

        if (!mRunning) {
            mRunning = true;
            clearPreviousErrorStatus();
        }

        // Example: with no active network, getActiveNetworkInfo gives null, hasNetwork is false
        // and EnableNetworkActivity is chosen.
        Class<?> updateClass = isNetworkAvailable()
                ? UpdatingActivity.class
                : EnableNetworkActivity.class;

        Intent launch = BaseActivityDOU.buildStartIntent(mContext,
                updateClass,
                settings.getBoardModelId(),
                settings.getPanelType(),
                0);
        // The new-task flag is needed because mContext need not be an Activity. The launch targets
        // the current foreground user.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivityAsUser(launch, UserHandle.CURRENT);
    }

    void finishDayOneUpdate() {
        mRunning = false;
    }

    /**
     * Reports only the persisted requirement flag. It does not look at network or setup wizard
     * state.
     */
    boolean shouldUseFirstDayUpdate() {
        if (DEBUG) {
            Log.d(TAG, "Check day one update should be run");
        }

        boolean dayOneMode = UpdateSettings.isDayOneUpdateRequired(mContext);
        if (!dayOneMode) {
            if (DEBUG) {
                Log.d(TAG, "Day one update is not needed");
            }
            return false;
        }

        return true;
    }

    public boolean isDayOneRunning() {
        return mRunning;
    }

    @Override
    public boolean isSetupWizardDisabled() {
        // True when Utils.isComponentDisabled reports that the setup wizard's welcome screen
        // component is disabled.
        boolean disabled = Utils.isComponentDisabled(mContext,
                "com.norletor.smartsetupwizard",
                "com.norletor.smartsetupwizard.pages.welcomescreen.WelcomeScreenActivity");
        if (DEBUG) {
            Log.d(TAG, "Setup wizard is disabled: " + disabled);
        }
        return disabled;
    }

    /**
     * Acts only in the IDLE state. There the status is rebuilt with the check and download
     * statuses also IDLE, through buildNoDefaults, so sub-statuses left from an earlier attempt go
     * away. Any other state is left alone.
     */
    private void clearPreviousErrorStatus() {
        UpdateState updateState = mModel.getUpdateState();
        if (DEBUG) {
            Log.d(TAG, "clearPreviousErrorStatus: in state " + updateState);
        }

        if (updateState == UpdateState.IDLE) {
            UpdateStatus.Builder builder = new UpdateStatus.Builder(UpdateState.IDLE);
            builder.setCheckUpdateStatus(CheckUpdateStatus.IDLE);
            builder.setDownloadingStatus(DownloadStatus.IDLE);
            mModel.setUpdateStatus(builder.buildNoDefaults());
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so the updating screen may open
        // before the connection is fully up.
        boolean hasNetwork = ni != null && ni.isConnectedOrConnecting();
        if (DEBUG) {
            Log.d(TAG, "has network: " + hasNetwork);
        }
        return hasNetwork;
    }

}
