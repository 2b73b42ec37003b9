/*
 * Performs one update check on the thread that runs it and reports the outcome through a Callback
 * posted to a Handler. run holds a partial wake lock from the start of the check until the
 * completion callback has run, or until a failure is caught. This keeps the device awake while the
 * result is delivered. Subclasses change how the result is obtained by overriding
 * fetchDownloadInfo, as the automatic variant does to retry.
 */
package com.norletor.kappsystemupdater.managers.task;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.downloaders.IUpdateDownloader;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.UpdateState;

public class CheckForUpdateRunnable implements Runnable {
    private static final String TAG = "CheckForUpdateRunnable";

    /**
     * Its methods are invoked through the callback handler, never directly on the thread running
     * the check.
     */
    public interface Callback {
        void onCheckForUpdateStarted(@NonNull CheckForUpdateRunnable runnable);

        void onCheckForUpdateCompleted(@NonNull CheckForUpdateRunnable runnable,
                                       @NonNull Channel channel,
                                       @NonNull IUpdateDownloader.Result downloadResult);

        void onCheckForUpdateFailed(@NonNull CheckForUpdateRunnable runnable);
    }

    @NonNull
    private final IUpdateDownloader mDownloader;

    @NonNull
    private final UpdateInfo mInfo;

    @NonNull
    private final UpdateState mPrevUpdateState;

    @NonNull
    private final Handler mHandler;

    @NonNull
    private final Callback mCallback;

    /**
     * Partial wake lock, created for each runnable and tagged with this class's tag.
     */
    @NonNull
    private final SMARTUpdateService.WakeLock mWakeLock;

    public CheckForUpdateRunnable(@NonNull Context context,
                                  @NonNull IUpdateDownloader downloader,
                                  @NonNull UpdateInfo updateInfo,
                                  @NonNull UpdateState prevUpdateState,
                                  @NonNull Handler callbackHandler,
                                  @NonNull Callback callback) {
        mDownloader = downloader;
        mInfo = updateInfo;
        mPrevUpdateState = prevUpdateState;
        mHandler = callbackHandler;
        mCallback = callback;
        mWakeLock = SMARTUpdateService.create(context).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    @NonNull
    public UpdateInfo getUpdateInfo() {
        return mInfo;
    }

    @NonNull
    public UpdateState getPrevUpdateState() {
        return mPrevUpdateState;
    }

    @Override
    public void run() {
        Log.d(TAG, "run , updateRequester: " + mInfo.getUpdateRequester() + " , acceptDowngrade: " + mDownloader.isAcceptDowngrade());

        try {
            mWakeLock.acquire();
            // Posted before the fetch, so on the same handler the started callback is queued ahead
            // of completed or failed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCheckForUpdateStarted(CheckForUpdateRunnable.this);
                }
            });
            final Channel channel = mDownloader.getChannel();
            // May block for the whole network request, or longer in subclasses. Any exception here
            // lands in the catch below.
            final IUpdateDownloader.Result downloadInfo = fetchDownloadInfo();

            Log.d(TAG, "pending download update " + downloadInfo);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The wake lock is released only after the completion callback returns, even
                    // if that callback throws, so the device stays awake until the result is
                    // handled.
                    try {
                        mCallback.onCheckForUpdateCompleted(CheckForUpdateRunnable.this, channel, downloadInfo);
                    } finally {
                        mWakeLock.release();
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Failed check for update: ", e);
            // On failure the lock is released at once on this thread, before the failed callback
            // is posted.
            mWakeLock.release();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCheckForUpdateFailed(CheckForUpdateRunnable.this);
                }
            });
        }
    }

    /**
     * Hook for subclasses; the base version makes a single request through the downloader.
     */
    @NonNull
    protected IUpdateDownloader.Result fetchDownloadInfo() throws Exception {
        return mDownloader.fetchDownloadInfo();
    }
}
