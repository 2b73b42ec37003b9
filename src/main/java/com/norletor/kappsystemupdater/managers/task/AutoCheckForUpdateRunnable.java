/*
 * Checks for updates like its parent, but keeps retrying the fetch while it fails with a network
 * or unknown error, for a limited time.
 */
package com.norletor.kappsystemupdater.managers.task;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.downloaders.IUpdateDownloader;
import com.norletor.lib.Updater.UpdateState;

/**
 * Automatic check for update with added logic for retrying on network error
 */

public final class AutoCheckForUpdateRunnable extends CheckForUpdateRunnable {
    private static final String TAG = "AutoCheckForUpdateRunnable";

    public AutoCheckForUpdateRunnable(@NonNull Context context,
                                      @NonNull IUpdateDownloader downloader,
                                      @NonNull UpdateInfo updateInfo,
                                      @NonNull UpdateState prevUpdateState,
                                      @NonNull Handler callbackHandler,
                                      @NonNull Callback callback) {
        super(context, downloader, updateInfo, prevUpdateState, callbackHandler, callback);
    }

    @NonNull
    @Override
    protected IUpdateDownloader.Result fetchDownloadInfo() throws Exception {
        IUpdateDownloader.Result downloadInfo;
        // The 30000 ms window starts at the first attempt and is measured on the monotonic clock.
        // If fetches are instant and keep failing, attempts run at 0, 5, 10, 15, 20, 25 and 30 s,
        // seven in all, because at 30 s the elapsed time is no longer below the limit. Slow
        // fetches give fewer attempts.
        long retryBeginTime = SystemClock.elapsedRealtime();
        downloadInfo = super.fetchDownloadInfo();
        while (CheckUpdateHelper.isNetworkOrUnknownError(downloadInfo)
                && SystemClock.elapsedRealtime() - retryBeginTime < 30000) {
            Log.i(TAG, "Auto retry failed check for update with status: " + downloadInfo.status);
            // An InterruptedException from the sleep propagates to run, which reports the check as
            // failed.
            Thread.sleep(5000);
            downloadInfo = super.fetchDownloadInfo();
        }
        return downloadInfo;
    }
}
