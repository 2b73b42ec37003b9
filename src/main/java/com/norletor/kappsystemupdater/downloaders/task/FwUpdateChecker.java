/*
 * Decides whether a firmware component needs an update by comparing its installed version, read
 * from settings, with the version the server offers. checkForUpdate reads the required version and
 * the downgrade flag, so setReqVersion and setAcceptDowngrade must be called before it. With a
 * required version set, that version is passed to the url factory for the request; otherwise the
 * server is asked for whatever it offers. Every path returns a DownloadComponent with the
 * component id and a status.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.factories.ComponentVersionFactory;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.kappsystemupdater.utils.FWResponseParser;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.CheckUpdateStatus;

public class FwUpdateChecker implements IUpdateChecker {
    private final IDownloadUpdateInfoTask mDownloadInfoTask;
    private final ISMARTSettings mSettings;
    private final int mComponentId;
    private boolean mAcceptDowngrade;
    private Version mReqVersion;

    public FwUpdateChecker(IDownloadUpdateInfoTask downloadInfoTask, ISMARTSettings settings, int componentId) {
        mDownloadInfoTask = downloadInfoTask;
        mSettings = settings;
        mComponentId = componentId;
    }

    @Override
    public void setReqVersion(Version reqVersion) {
        mReqVersion = reqVersion;
    }

    @Override
    public void setAcceptDowngrade(boolean acceptDowngrade) {
        mAcceptDowngrade = acceptDowngrade;
    }

    /**
     * The beta flag has no effect on firmware checks.
     */
    @Override
    public void setUpdateBetaFeatures(boolean updateBetaFeatures) {
        //ignore
    }

    @Override
    public DownloadComponent checkForUpdate() {
        Log.d(FwUpdateChecker.class.getSimpleName(), "checkForUpdate: component id = " + mComponentId);

        String url = null;
        Version version;
        CheckUpdateStatus status;

        Version currentVersion = mSettings.getComponentVersion(mComponentId);
        // A missing installed version ends the check without a network request and reports
        // ALREADY_USING_LATEST_VERSION.
        if (currentVersion == null) {
            Log.w(FwUpdateChecker.class.getSimpleName(), "Failed get current component version. Assume no update available");
            return new DownloadComponent(mComponentId, CheckUpdateStatus.ALREADY_USING_LATEST_VERSION);
        }

        Log.d(FwUpdateChecker.class.getSimpleName(), "Require version: " + mReqVersion);
        Log.d(FwUpdateChecker.class.getSimpleName(), "Current version: " + currentVersion);
        // The server is skipped only when a required version is set and is already installed; with
        // no required version it is always queried.
        if (mReqVersion == null || !mReqVersion.isSame(currentVersion)) {
            IUpdateUrlFactory fwUrlFactory = mDownloadInfoTask.getUrlFactory();
            // Overwrites any version left on the factory by an earlier check. This must happen
            // before requestForUpdateInfo, because the task builds its URL from this same factory.
            fwUrlFactory.setVersion(mReqVersion);
            RequestInfo info = mDownloadInfoTask.requestForUpdateInfo();
            // Any download status other than SUCCESS is passed straight into the result, with no
            // version or url.
            if (info.status != DownloadUpdateInfoStatus.SUCCESS) {
                Log.w(FwUpdateChecker.class.getSimpleName(), "Failed request update info: " + info.status);
                return new DownloadComponent(mComponentId, info.status);
            }

            FWResponseParser parser = new FWResponseParser(new ComponentVersionFactory(mComponentId), info.json);
            version = parser.getVersion();
            url = parser.getDownloadUrl();
            // All three must hold; otherwise the result is NO_ENTITY_ON_SERVER, still carrying
            // whatever version and url the parser produced.
            if (parser.isValidJson() && !TextUtils.isEmpty(url) && version != null) {
                Log.d(FwUpdateChecker.class.getSimpleName(), "Available version: " + version);
                // An equal offer counts as already installed only when no version was required.
                if (mReqVersion == null && version.isSame(currentVersion)) {
                    status = CheckUpdateStatus.ALREADY_USING_LATEST_VERSION;
                } else if (!mAcceptDowngrade && !version.isNewest(currentVersion)) {
                    status = CheckUpdateStatus.DOWNGRADE_NOT_ALLOWED;
                } else {
                    status = CheckUpdateStatus.SUCCESS;
                }
            } else {
                Log.d(FwUpdateChecker.class.getSimpleName(), "update json entry not found");
                status = CheckUpdateStatus.NO_ENTITY_ON_SERVER;
            }
        } else {
            Log.d(FwUpdateChecker.class.getSimpleName(), "Already using require version");
            status = CheckUpdateStatus.ALREADY_USING_LATEST_VERSION;
            version = currentVersion;
        }
        return new DownloadComponent(mComponentId, status, version, url, null);
    }
}
