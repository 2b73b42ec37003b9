/*
 * Decides whether the Aosp image (component 0) should be downloaded. checkForUpdate posts message
 * code 3 to the handler, fetches the update JSON through the main info task and may trigger
 * beta-feature info. It then picks either the entry for the required version or the latest entry
 * and compares that entry's version with the device's current Aosp version from settings. When the
 * outcome is SUCCESS or ALREADY_USING_LATEST_VERSION, the JSON is posted with message code 2
 * together with the chosen version. The setters store state that the next checkForUpdate reads, so
 * they must be called before it.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.Constants;
import com.norletor.kappsystemupdater.PlatformConfig;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.UpdateJson;
import com.norletor.kappsystemupdater.utils.UpdateUrlParser;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.CheckUpdateStatus;

public class AospUpdateChecker implements IUpdateChecker {

    private final @NonNull IDownloadUpdateInfoTask mDownloadInfoTask;
    private final @NonNull IDownloadUpdateInfoTask mDownloadBetaFeatureTask;
    private final @NonNull ISMARTSettings mSettings;
    private final @NonNull Handler mHandler;

    private @Nullable Version mReqVersion;
    private boolean mAcceptDowngrade;
    private boolean mUpdateBetaFeatures;

    @SuppressWarnings("WeakerAccess")
    public AospUpdateChecker(@NonNull IDownloadUpdateInfoTask downloadUpdateTask,
                             @NonNull IDownloadUpdateInfoTask downloadBetaFeatureTask,
                             @NonNull ISMARTSettings settings,
                             @NonNull Handler handler) {
        mDownloadInfoTask = downloadUpdateTask;
        mDownloadBetaFeatureTask = downloadBetaFeatureTask;
        mSettings = settings;
        mHandler = handler;
    }

    @Override
    public void setReqVersion(@Nullable Version reqVersion) {
        mReqVersion = reqVersion;
    }

    @Override
    public void setAcceptDowngrade(boolean acceptDowngrade) {
        mAcceptDowngrade = acceptDowngrade;
    }

    @Override
    public void setUpdateBetaFeatures(boolean updateBetaFeatures) {
        mUpdateBetaFeatures = updateBetaFeatures;
    }

    @Override
    public DownloadComponent checkForUpdate() {

        mHandler.sendMessage(mHandler.obtainMessage(3));

        // Check for AOSP update
        RequestInfo aospResult = mDownloadInfoTask.requestForUpdateInfo();

        // A failed request or a null body ends the check at once; the DownloadComponent
        // constructor maps the request status to a CheckUpdateStatus.
        if (aospResult.status != DownloadUpdateInfoStatus.SUCCESS || aospResult.json == null) {
            Log.w("AospUpdateChecker", "Failed request Aosp update info: " + aospResult.status);
            return new DownloadComponent(0, aospResult.status);
        }

        if (mUpdateBetaFeatures) {
            // When both tasks share a client type, the main response already serves as the
            // beta-feature info and is posted with code 1 without a second request; otherwise the
            // beta task makes its own request, and its result is discarded here.
            if (mDownloadInfoTask.getClientType() == mDownloadBetaFeatureTask.getClientType()) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        1,
                        new UpdateJson(mDownloadBetaFeatureTask.getChannel(), null, aospResult.json)));
            } else {
                mDownloadBetaFeatureTask.requestForUpdateInfo();
            }
        }

        UpdateUrlParser.UpdateInfo info = getReqUpdateInfo(aospResult.json);

        CheckUpdateStatus checkStatus;
        AospVersion aospVersion = null;
        String aospUrl = null;

        if (info == null) {
            Log.w("AospUpdateChecker", "No entity on server. Req version: " + mReqVersion);
            checkStatus = CheckUpdateStatus.NO_ENTITY_ON_SERVER;
        } else {
            aospVersion = info.getVersion();
            aospUrl = info.getUrl();
            // An entry with no URL or no version is treated like a missing entry.
            if (TextUtils.isEmpty(aospUrl) || aospVersion == null) {
                Log.w("AospUpdateChecker", "Main update json entry not valid");
                checkStatus = CheckUpdateStatus.NO_ENTITY_ON_SERVER;
            } else {
                AospVersion currentVersion = mSettings.getAospVersion();
                // A newer server version gives SUCCESS, and so does an older one if downgrades
                // were accepted and PlatformConfig allows that pair; otherwise an equal version
                // gives ALREADY_USING_LATEST_VERSION, and anything else gives
                // DOWNGRADE_NOT_ALLOWED, whose JSON is not saved.
                if (aospVersion.isNewest(currentVersion)
                        || (mAcceptDowngrade && PlatformConfig.isAospDowngradeAllowed(currentVersion, aospVersion))) {
                    checkStatus = CheckUpdateStatus.SUCCESS;
                    updateJsonSave(aospVersion, aospResult.json);
                } else if (aospVersion.isSame(currentVersion)) {
                    checkStatus = CheckUpdateStatus.ALREADY_USING_LATEST_VERSION;
                    updateJsonSave(aospVersion, aospResult.json);
                } else {
                    checkStatus = CheckUpdateStatus.DOWNGRADE_NOT_ALLOWED;
                }
            }
        }

        // Version and URL stay null when no valid entry exists; the required-components map is
        // passed on whenever an entry was found, even an invalid one.
        return new DownloadComponent(0, checkStatus, aospVersion, aospUrl, info == null ? null : info.getReqComponents());
    }

    private void updateJsonSave(@NonNull Version version, @NonNull String json) {
        mHandler.sendMessage(mHandler.obtainMessage(
                2,
                new UpdateJson(mDownloadInfoTask.getChannel(), version, json)));
    }

    /**
     * A pinned version selects that exact entry and must be an AospVersion, or the cast throws
     * ClassCastException; with no pin the latest entry is used.
     */
    private @Nullable UpdateUrlParser.UpdateInfo getReqUpdateInfo(@NonNull String json) {

        UpdateUrlParser parser = new UpdateUrlParser(json, Constants.getAospUpdateFilenamePrefix());

        if (mReqVersion != null) {
            return parser.getUpdateInfoForVersion((AospVersion) mReqVersion);
        } else {
            return parser.getLatestUpdateInfo();
        }
    }
}
