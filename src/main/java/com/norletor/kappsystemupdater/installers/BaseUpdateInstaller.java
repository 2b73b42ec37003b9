/*
 * Shared base for update installers: it holds a single-thread install executor, the report sender
 * and an optional result callback, and it forwards start, success and failure events to that
 * callback when one is set. UpdateTimeoutFlow posts a delayed runnable on a given Handler. Unless
 * stop is called first, that runnable fails the installer with code 17. The flow picks a shorter
 * delay for USB updates whose AOSP component is not yet the running build. Most IUpdateInstaller
 * methods get permissive defaults that subclasses may override.
 */
package com.norletor.kappsystemupdater.installers;

import android.content.Intent;
import android.os.Handler;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.concurrent.SMARTExecutors;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.Version;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

abstract class BaseUpdateInstaller implements IUpdateInstaller {

    /**
     * Uses the runtime class name, so each subclass logs under its own tag.
     */
    private final String TAG = getClass().getSimpleName();

    protected static class UpdateTimeoutFlow {

        private static final long LC_UPDATE_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
        private static final long USB_UPDATE_TIMEOUT = TimeUnit.SECONDS.toMillis(1);

        /**
         * Held weakly so a pending timeout does not keep the installer alive; if the installer has
         * been collected, the timeout does nothing.
         */
        final @NonNull WeakReference<BaseUpdateInstaller> mInstaller;
        final @Nullable UpdateInfo mUpdateInfo;
        private final @NonNull Handler mHandler;

        public UpdateTimeoutFlow(@NonNull BaseUpdateInstaller installer,
                @Nullable UpdateInfo updateInfo, @NonNull Handler handler) {
            mInstaller = new WeakReference<>(installer);
            mUpdateInfo = updateInfo;
            mHandler = handler;
        }

        public @Nullable UpdateInfo getUpdateInfo() {
            return mUpdateInfo;
        }

        public void start(long timeoutMillis) {

            // Short timeouts apply only when saved info exists and its AOSP version is not yet the
            // running build. For example, an LC_USB update that is not yet applied waits 10000 ms
            // instead of the caller's value. When the AOSP version already matches, the caller's
            // value is kept.
            if(null != mUpdateInfo && !isAospUpdateApplied(mUpdateInfo)) {
                if (UpdateRequester.LC_USB == mUpdateInfo.getUpdateRequester())
                    timeoutMillis = LC_UPDATE_TIMEOUT;
                else if (mUpdateInfo.isUsbUpdate())
                    timeoutMillis = USB_UPDATE_TIMEOUT;
            }

            Log.w("UpdateTimeoutFlow", "Update timeout is started: " + timeoutMillis);
            // Removing first means repeated starts leave one pending timeout, measured from the
            // latest call.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, timeoutMillis);
        }

        public void stop() {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }

        private static boolean isAospUpdateApplied(@NonNull UpdateInfo ui) {
            boolean result = false;
            // Component 0 holds the AOSP version; with no version the update counts as not
            // applied.
            Version version = ui.getComponentVersions().get(0);
            if(version != null) {
                result = version.equals(AospVersion.fromString(SMARTBuild.BUILD_VERSION_WITHOUT_PREFIX));
            }
            return result;
        }

        private final Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                BaseUpdateInstaller installer = mInstaller.get();
                if (installer != null) {
                    Log.w("UpdateTimeoutFlow", "Update cancelled by timeout");
                    installer.onUpdateFailed(mUpdateInfo, 17);
                }
            }
        };
    }

    /**
     * A single thread, so installs submitted by subclasses run one after another in submission
     * order.
     */
    @NonNull
    protected final ExecutorService mExecutor =
            SMARTExecutors.newSingleThreadExecutor("install", 10 * 1000L);

    @NonNull
    protected final IReportSender mReportSender;
    @Nullable
    private IUpdateInstallResult mUpdateResultCb;

    BaseUpdateInstaller(@NonNull IReportSender reportSender) {
        mReportSender = reportSender;
    }

    @Override
    public void shutDown() {
        mExecutor.shutdown();
    }

    @Override
    public void setResultCb(@Nullable IUpdateInstallResult updateResultCb) {
        mUpdateResultCb = updateResultCb;
    }

    @Override
    public void requestUpdate(@NonNull UpdateInfo info) {
        Log.d(TAG, "requestUpdate: " + info);
        // Only reports the start to the callback with request source 0; nothing is installed here.
        onUpdateStart(info, 0);
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public boolean updateReady(UpdateInfo info) {
        return true;
    }

    @Override
    public boolean isRequireUpdateFirmware() {
        return false;
    }

    @Override
    public void onAction(@NonNull Action action, @Nullable Object data) {
        // Skipped and delayed installs are both tracked as skipped; other actions are ignored.
        switch (action) {
            case INSTALL_SKIPPED:
            case INSTALL_DELAYED:
                mReportSender.trackUpdateSkipped();
                break;
        }
    }

    public void onUpdateStart(@NonNull UpdateInfo updateInfo, int requestSource){
        // Each event is dropped silently when no callback has been set.
        if (mUpdateResultCb != null)
            mUpdateResultCb.onUpdateStart(updateInfo, requestSource);
    }

    public void onUpdateSucceed(@Nullable UpdateInfo updateInfo) {
        if (mUpdateResultCb != null)
            mUpdateResultCb.onUpdateSucceed(updateInfo);
    }

    public void onUpdateFailed(@Nullable UpdateInfo updateInfo, int reason) {
        if (mUpdateResultCb != null)
            mUpdateResultCb.onUpdateFailed(updateInfo, reason);
    }
}
