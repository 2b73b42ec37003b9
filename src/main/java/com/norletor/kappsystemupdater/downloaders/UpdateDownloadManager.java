/*
 * Fetches a set of update components through the Android DownloadManager and reports the outcome
 * as broadcasts to all users. The map of download ids to file info, the channel, the start time
 * and the network type are all persisted through IUpdaterModel, so after init() reloads them,
 * restoreDownload() can resume tracking downloads that are already running. downloadComponents
 * reconciles the requested components with the tracked downloads, enqueues only new ones, then
 * holds a partial wake lock and polls status every second on the handler, with a receiver for
 * ACTION_DOWNLOAD_COMPLETE forcing an immediate poll. Polling ends in onDownloadComplete or
 * onDownloadError, which stop the receiver and the polling and release the wake lock. Every
 * DownloadManager query is filtered to the ids in mDownloadFiles, so that map decides what is
 * checked, counted and removed.
 */
package com.norletor.kappsystemupdater.downloaders;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.Constants;
import com.norletor.kappsystemupdater.downloaders.task.DownloadComponent;
import com.norletor.kappsystemupdater.downloaders.task.DownloadFileInfo;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.manager.NetworkManager;
import com.norletor.kappsystemupdater.utils.AospUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.BSqUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.FileUtils;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.CheckUpdateStatus;
import com.norletor.lib.Updater.DownloadStatus;
import com.norletor.lib.Updater.UpdateStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AutoCloseable so close() can stop polling, release the download wake lock and
 * unregister the receiver; it leaves queued downloads in DownloadManager, so they can be resumed
 * later.
 */
public class UpdateDownloadManager implements AutoCloseable {

    /**
     * Verbose logging is on only when both build flags are set.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_DOWNLOAD;
    private static final String TAG = "UpdateDownloadManager";

    /**
     * STARTED means nothing was tracked before enqueueing. EXTENDED means downloads were already
     * tracked, whether or not new ones were added. COMPLETED means nothing new was needed and
     * every tracked download succeeded. NO_DOWNLOAD_FILES means the map ended up empty.
     * INVALID_URL means a request could not be built. CRASHED means an exception was caught.
     */
    public enum DownloadResult {
        STARTED,
        EXTENDED,
        COMPLETED,
        NO_DOWNLOAD_FILES,
        INVALID_URL,
        CRASHED
    }

    /**
     * Compile-time switch for the running/waiting progress logs in handleCheckDownloadStatus.
     */
    private static final boolean PROGRESS_DEBUG = false;

    /**
     * Called from the status check on the handler's looper. The percent covers all tracked
     * downloads together (0–100), and the flag is true when at least one of them is in the running
     * state.
     */
    public interface IProgressCallback {

        void onDownloadProgress(float downloadedPercent, boolean isDownloading);
    }


    private final Context mContext;
    private final DownloadManager mDownloadManager;
    private final SMARTUpdateService mUpdateService;
    private final IUpdaterModel mModel;
    /**
     * Runs the status polling; every removeCallbacksAndMessages(null) in this class drops any
     * pending check.
     */
    private final Handler mHandler;
    /**
     * Kept so the short after-download wake lock gets its own handler on the same looper.
     */
    private final Looper mLooper;
    /**
     * Held from enqueue until completion, error or stopAndCleanDownloads; acquire and release are
     * guarded by isHeld, so repeated calls are harmless.
     */
    private final SMARTUpdateService.WakeLock mDownloadWakeLock;

    /**
     * Keys are DownloadManager ids; values describe the file each id writes. Entries are removed
     * through entrySet iterators while looping, which ConcurrentHashMap allows.
     */
    private final Map<Long, DownloadFileInfo> mDownloadFiles = new ConcurrentHashMap<>();
    /**
     * A request for a different channel in downloadComponentsInternal wipes every tracked
     * download.
     */
    private Channel mDownloadChannel = Channel.UNKNOWN;
    /**
     * -1 until onDownloadStarted records the active network.
     */
    private int mNetworkType = -1;
    /**
     * Set only when a download starts from an empty map, so adding to an existing download keeps
     * the first start time.
     */
    private long mStartTime;
    /**
     * Null until init() runs; file paths in verifyAndCleanMissingDownloads and cleanup are
     * resolved against it.
     */
    private File mDownloadDirectory;

    /**
     * Non-null exactly while a download is being tracked; downloadComponents reads this as its
     * "download running" flag.
     */
    @Nullable
    private BroadcastReceiver mCompleteDownloadReceiver;

    @Nullable
    private IProgressCallback mProgressCallback;


    public UpdateDownloadManager(@NonNull Context context, @NonNull SMARTUpdateService service,
                                 @NonNull IUpdaterModel model, @NonNull Looper looper) {
        mContext = context;
        // The DownloadManager system service that every enqueue, query and remove goes through.
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mUpdateService = service;
        mModel = model;
        mHandler = new Handler(looper);
        mLooper = looper;
        // 1 = partial wake lock
        mDownloadWakeLock = service.newWakeLock(1, TAG);
    }

    /**
     * Must run before restoreDownload or downloadComponents. It sets the download directory and
     * replaces the in-memory state with the persisted one, passing the current time and -1 as
     * fallbacks for start time and network type.
     */
    public void init() {
        final String method = "init";
        if (DEBUG) Log.d(TAG, method);
        mDownloadDirectory = createDownloadDirectory();
        // Clear before putAll, so ids left from an earlier session are dropped rather than merged.
        mDownloadFiles.clear();
        mDownloadFiles.putAll(mModel.getDownloadFiles());
        mStartTime = mModel.getDownloadStartTime(System.currentTimeMillis());
        mNetworkType = mModel.getDownloadNetworkType(-1);
        mDownloadChannel = mModel.getChannelOfDownloadedVersion();
    }

    @Override
    public void close() {
        mHandler.removeCallbacksAndMessages(null);
        releaseDownloadWakeLock();
        unregisterCompleteReceiver();
    }

    public void setProgressCallback(@Nullable IProgressCallback callback) {
        mProgressCallback = callback;
    }

    /**
     * Runs one status check at once. It returns true only when downloads are tracked and none has
     * failed and not all have completed; in that case the wake lock, receiver and one-second
     * polling are resumed. A failure or completion found here is broadcast by the check itself
     * before false is returned.
     */
    public boolean restoreDownload() {
        if (handleCheckDownloadStatus()) {
            acquireDownloadWakeLock();
            registerCompleteReceiver();
            postCheckStatusRunnable(1000);
            return true;
        }
        return false;
    }

    @NonNull
    public DownloadResult downloadComponents(@NonNull Channel channel, @NonNull List<DownloadComponent> components) {
        final String method = "downloadComponents";
        if (DEBUG) Log.d(TAG,
                method + ": channel = " + channel + ", count = " + components.size());
        boolean isDownloadRunning = mCompleteDownloadReceiver != null;
        DownloadResult result = downloadComponentsInternal(channel, components, isDownloadRunning);
        switch (result) {
            case COMPLETED:
                // In this case onDownloadStarted not called. Notify about download completed.
                Log.i(TAG, method + ": notify completed");
                if (isDownloadRunning) {
                    onDownloadComplete(getDownloadFiles());
                }
                break;

            case NO_DOWNLOAD_FILES:
            case CRASHED:
            case INVALID_URL:
                Log.w(TAG, method + ": error, download result " + result);
                if (isDownloadRunning) {
                    onDownloadError(getDownloadFiles(), DownloadManager.ERROR_UNKNOWN);
                }
                break;

            case STARTED:
                // Called only for a new download
                Log.i(TAG, method + ": notify started");
                onDownloadStarted();
                break;

            default:
                // Nothing to do
                break;
        }

        return result;
    }

    public File getDownloadDirectory() {
        return mDownloadDirectory;
    }

    /**
     * A snapshot array in the map's iteration order; later changes to the map do not affect it.
     */
    public DownloadFileInfo[] getDownloadFiles() {
        return mDownloadFiles.values().toArray(new DownloadFileInfo[mDownloadFiles.size()]);
    }

    /**
     * False when nothing is tracked, because the cursor is null. For example, three tracked files
     * with two successful rows gives 2 != 3, so the result is false.
     */
    public boolean isDownloadCompleted() {
        int completeCount = 0;
        Cursor cursor = queryDownloadInfo(DownloadManager.STATUS_SUCCESSFUL);
        if (cursor != null) {
            try {
                completeCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return completeCount != 0 && completeCount == mDownloadFiles.size();
    }

    /**
     * Component 0 supplies the system version and every other component is added as a firmware
     * version. With no component 0 the system version stays empty, and if several entries have
     * component 0, the last one iterated wins.
     */
    public void buildUpdateStatusVersions(@NonNull UpdateStatus.Builder builder) {
        String systemVersion = "";
        UpdateStatus.FirmwareVersionsBuilder firmwareVersionsBuilder = new UpdateStatus.FirmwareVersionsBuilder();
        for (DownloadFileInfo downloadFileInfo : mDownloadFiles.values()) {
            if (downloadFileInfo.component == 0) {
                systemVersion = downloadFileInfo.version.toString();
            } else {
                firmwareVersionsBuilder.addVersion(downloadFileInfo.component, downloadFileInfo.version.toString());
            }
        }
        builder.setSystemVersion(systemVersion);
        builder.setFirmwareVersions(firmwareVersionsBuilder.build());
    }

    /**
     * Queries every tracked download regardless of status (mask -1) and returns 0 when nothing is
     * tracked.
     */
    public float getDownloadedPercent() {
        float percent = 0F;
        Cursor cursor = queryDownloadInfo(-1);
        if (cursor != null) {
            try {
                percent = getDownloadedPercent(cursor);
            } finally {
                cursor.close();
            }
        }
        return percent;
    }

    /**
     * Unlike close(), this removes the downloads from DownloadManager, clears the persisted state
     * and deletes matching update files.
     */
    public void stopAndCleanDownloads() {
        final String method = "stopAndCleanDownloads";
        if (DEBUG) Log.d(TAG, method);
        cleanup();
        releaseDownloadWakeLock();
    }

    @NonNull
    private DownloadResult downloadComponentsInternal(@NonNull Channel channel, @NonNull List<DownloadComponent> components, boolean isDownloadRunning) {
        final String method = "downloadComponents";
        try {
            boolean isNewDownload;

            // Starting with UNKNOWN after a cleanup, any real channel differs, so the first
            // download always takes this branch.
            if (mDownloadChannel != channel) {
                Log.d(TAG, method + ": cleanup by change channel");
                cleanup();
            } else {
                // Cancels pending status checks; polling is reposted only if downloads remain
                // after reconciling.
                mHandler.removeCallbacksAndMessages(null);
                // Cleanup failed downloads first
                int failedCount = cleanupDownloadsWithStatus(DownloadManager.STATUS_FAILED);
                if (failedCount != 0) {
                    Log.d(TAG, method + ": cleanup failed downloads: " + failedCount);
                }
                // Filter status: while running (8 COMPLETED, 2 RUNNING & 4 PAUSED) or only completed (8 COMPLETED)
                int availDownloadsMask = DownloadManager.STATUS_SUCCESSFUL;
                if (isDownloadRunning) {
                    availDownloadsMask |= DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED;
                }
                // Removes tracked downloads whose status is outside the mask or whose file is
                // gone. For example, with no running download, a PAUSED entry is dropped and its
                // file deleted.
                int missingCount = verifyAndCleanMissingDownloads(availDownloadsMask);
                if (missingCount != 0) {
                    Log.d(TAG, method + ": cleanup missing downloads: " + missingCount);
                }
            }

            // Returns only the components not already tracked, and stops tracked downloads that
            // are no longer requested.
            List<DownloadFileInfo> newDownloadTasks = mergeDownloadTasks(components);
            // If no tasks are new but some tracked downloads are still running, control falls
            // through and returns EXTENDED. If nothing is tracked, isDownloadCompleted is false,
            // the loop does nothing and the method ends with NO_DOWNLOAD_FILES.
            if (newDownloadTasks.isEmpty() && isDownloadCompleted()) {
                // Nothing to do. All downloaded
                return DownloadResult.COMPLETED;
            }

            // Read before enqueueing, so it tells whether anything survived the reconciliation.
            isNewDownload = mDownloadFiles.isEmpty();

            for (DownloadFileInfo info : newDownloadTasks) {
                if (DEBUG) Log.d(TAG, "enqueue download url: " + info.url +
                        " version: " + info.version);

                DownloadManager.Request request = buildDownloadRequest(info);
                // One unusable URL abandons the whole set: cleanup also removes the tasks already
                // enqueued by earlier passes of this loop.
                if (request == null) {
                    cleanup();
                    return DownloadResult.INVALID_URL;
                }
                long downloadId = mDownloadManager.enqueue(request);
                mDownloadFiles.put(downloadId, info);
            }

            if (!mDownloadFiles.isEmpty()) {
                // Only a download that begins from an empty map resets the start time.
                if (isNewDownload) {
                    mStartTime = System.currentTimeMillis();
                    mModel.setDownloadStartTime(mStartTime);
                }
                mDownloadChannel = channel;
                // State is persisted before tracking starts, so a restart can pick it up through
                // init() and restoreDownload().
                mModel.setDownloadFiles(mDownloadFiles);
                mModel.setChannelOfDownloadedVersion(mDownloadChannel);
                acquireDownloadWakeLock();
                registerCompleteReceiver();
                postCheckStatusRunnable(1000);
                return isNewDownload ? DownloadResult.STARTED : DownloadResult.EXTENDED;
            }

        } catch (Exception e) {
            Log.e(TAG, method + ": crashed.", e);
            return DownloadResult.CRASHED;
        }

        return DownloadResult.NO_DOWNLOAD_FILES;
    }

    /**
     * Stops the receiver and polling, clears the persisted channel and files, removes every
     * tracked download and deletes matching update files from the directory. Returns whether any
     * download was tracked. The wake lock is left as it is.
     */
    private boolean cleanup() {
        final String method = "cleanup";
        if (DEBUG) Log.d(TAG, method);
        unregisterCompleteReceiver();

        mModel.setChannelOfDownloadedVersion(Channel.UNKNOWN);
        mModel.setDownloadFiles(null);

        mHandler.removeCallbacksAndMessages(null);

        long[] downloadIds = getDownloadIds();
        // The map is cleared only when it held ids; the directory cleanup below runs either way.
        if (downloadIds.length != 0) {
            // Cleanup downloads
            mDownloadFiles.clear();
            mDownloadManager.remove(downloadIds);
        }

        cleanupDirectory(mDownloadDirectory);

        return downloadIds.length != 0;
    }

    /**
     * The mask is a bitwise OR of DownloadManager statuses. Each matching row is removed from both
     * the map and DownloadManager, and the map is persisted only if at least one row matched.
     * Returns the number of rows removed.
     */
    private int cleanupDownloadsWithStatus(int mask) {
        final String method = "cleanupDownloadsWithStatus";
        if (DEBUG) Log.d(TAG, method + ": mask = " + mask);

        int cleanupCount = 0;

        Cursor cursor = queryDownloadInfo(mask);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int downloadIdIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    long downloadId;
                    do {
                        downloadId = cursor.getLong(downloadIdIndex);
                        DownloadFileInfo removedDownload = mDownloadFiles.remove(downloadId);
                        if (DEBUG && removedDownload != null) {
                            Log.d(TAG, "remove download with url: " + removedDownload.url +
                                    " version: " + removedDownload.version);
                        }
                        mDownloadManager.remove(downloadId);
                        cleanupCount++;
                    } while (cursor.moveToNext());

                    mModel.setDownloadFiles(mDownloadFiles);
                }
            } finally {
                cursor.close();
            }
        }
        return cleanupCount;
    }

    /**
     * The first pass keeps ids whose status is in the mask and whose file exists, and removes the
     * others. The second pass removes every map entry not kept by the first pass, so rows filtered
     * out by status are removed there along with their files. Returns the total removed.
     */
    private int verifyAndCleanMissingDownloads(int mask) {
        final String method = "verifyAndCleanDownloads";
        if (DEBUG) Log.d(TAG, method + ": mask = " + mask);

        int cleanupCount = 0;
        final Set<Long> availDownloadIds = new HashSet<>();

        Cursor cursor = queryDownloadInfo(mask);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int downloadIdIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    long downloadId;
                    DownloadFileInfo downloadFileInfo;
                    do {
                        downloadId = cursor.getLong(downloadIdIndex);
                        downloadFileInfo = mDownloadFiles.get(downloadId);
                        if (downloadFileInfo == null) {
                            if (DEBUG) Log.d(TAG, "remove unknown download id: " + downloadId);
                            mDownloadManager.remove(downloadId);
                            cleanupCount++;
                        } else {
                            // Uses the same directory and filename that buildDownloadRequest gave
                            // as the destination.
                            File downloadFile = new File(mDownloadDirectory, downloadFileInfo.filename);
                            if (!downloadFile.exists()) {
                                if (DEBUG) Log.d(TAG, "remove missing download for file: " +
                                        downloadFileInfo.filename);
                                mDownloadFiles.remove(downloadId);
                                mDownloadManager.remove(downloadId);
                                cleanupCount++;
                            } else {
                                availDownloadIds.add(downloadId);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // Find and remove unlisted files
        Iterator<Map.Entry<Long, DownloadFileInfo>> entryIter = mDownloadFiles.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<Long, DownloadFileInfo> entry = entryIter.next();
            if (!availDownloadIds.contains(entry.getKey())) {
                File downloadFile = new File(mDownloadDirectory, entry.getValue().filename);
                if (DEBUG) Log.d(TAG, "remove unregistered download file: " + downloadFile);
                //noinspection ResultOfMethodCallIgnored
                downloadFile.delete();
                mDownloadManager.remove(entry.getKey());
                entryIter.remove();
                cleanupCount++;
            }
        }

        return cleanupCount;
    }

    /**
     * Keeps only non-null components with SUCCESS status and names each file after the URL text
     * after its last '/': "a/b/update.zip" gives "update.zip", and a URL with no '/' is used
     * whole. A null URL throws, which the caller reports as CRASHED.
     */
    private List<DownloadFileInfo> mergeDownloadTasks(List<DownloadComponent> components) {

        List<DownloadFileInfo> newTasks = new ArrayList<>();
        for (DownloadComponent component : components) {
            if (component != null && component.status == CheckUpdateStatus.SUCCESS) {
                String filename = component.url.substring(component.url.lastIndexOf('/') + 1);
                newTasks.add(new DownloadFileInfo(component, filename));
            }
        }

        // With no ready component, every tracked download is removed from DownloadManager and from
        // the map. The persisted copy is not changed here.
        if (newTasks.isEmpty()) {
            Log.w(TAG, "mergeDownloadTasks: no ready components");
            if (!mDownloadFiles.isEmpty()) {
                mDownloadManager.remove(getDownloadIds());
            }
            mDownloadFiles.clear();
            return newTasks;
        }


        // Matching uses DownloadFileInfo.equals. Each tracked entry consumes at most one equal new
        // task, and a tracked entry with no match is stopped and dropped. What is left in newTasks
        // is what still has to be enqueued.
        if (!mDownloadFiles.isEmpty()) {
            boolean isExistInNewTasks;
            Iterator<Map.Entry<Long, DownloadFileInfo>> it = mDownloadFiles.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, DownloadFileInfo> entry = it.next();
                isExistInNewTasks = false;
                // Remove from new tasks downloads that exist in current downloads.
                // Delete from current download if not in new tasks.
                for (int i = 0; i < newTasks.size(); i++) {
                    if (entry.getValue().equals(newTasks.get(i))) {
                        newTasks.remove(i);
                        isExistInNewTasks = true;
                        break;
                    }
                }

                if (!isExistInNewTasks) {
                    mDownloadManager.remove(entry.getKey());
                    it.remove();
                }
            }
        }

        return newTasks;
    }

    /**
     * Records the active network type and persists it, so it can be restored by init(), then
     * announces the start with that network type to all users.
     */
    private void onDownloadStarted() {
        final INetworkManager networkManager = new NetworkManager(mContext);
        mNetworkType = networkManager.getActiveNetworkType();
        mModel.setDownloadNetworkType(mNetworkType);

        Intent intent = new Intent("com.norletor.kappsystemupdater.download_started");
        intent.putExtra("network", mNetworkType);
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Completion is broadcast with the file list, start time and network type.
     */
    private void onDownloadComplete(@NonNull DownloadFileInfo[] filesInfo) {
        final String method = "onDownloadComplete";
        Log.d(TAG, method + ": files count = " + filesInfo.length);

        unregisterCompleteReceiver();
        mHandler.removeCallbacksAndMessages(null);

        // Acquire a short partial wake lock for processing downloaded components.
        SMARTUpdateService.WakeLock completeDownloadWakeLock = mUpdateService.newWakeLock(1,
                "UpdateDownloadManager.AfterDownload");
        // Acquired before the download wake lock is released, so there is no gap with neither lock
        // held.
        completeDownloadWakeLock.acquire(new Handler(mLooper), 10000);
        releaseDownloadWakeLock();

        Intent intent = new Intent("com.norletor.kappsystemupdater.download_complete");
        intent.putExtra("files", filesInfo);
        intent.putExtra("startTime", mStartTime);
        intent.putExtra("network", mNetworkType);
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Successful downloads stay tracked, and every unfinished or failed one is removed. The
     * broadcast still lists every file, because filesInfo was taken before that removal.
     */
    private void onDownloadError(@NonNull DownloadFileInfo[] filesInfo, int downloadErrorReason) {
        final String method = "onDownloadError";
        Log.d(TAG, method + ": reason = " + downloadErrorReason);

        unregisterCompleteReceiver();
        mHandler.removeCallbacksAndMessages(null);
        cleanupDownloadsWithStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED);
        releaseDownloadWakeLock();

        Intent intent = new Intent("com.norletor.kappsystemupdater.download_failed");
        intent.putExtra("reason", downloadErrorReason);
        intent.putExtra("files", filesInfo);
        intent.putExtra("startTime", mStartTime);
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Returns true while polling should continue. The first FAILED row ends tracking with that
     * row's reason, and all rows successful ends it as complete; both return false. Otherwise
     * progress is reported. For example, with three tracked ids in SUCCESSFUL, RUNNING and PAUSED,
     * the counts are 1 and 1, so progress is sent with isDownloading true and true is returned. A
     * null cursor with a non-empty map also returns true.
     */
    private boolean handleCheckDownloadStatus() {
        if (!mDownloadFiles.isEmpty()) {
            Cursor cursor = queryDownloadInfo(-1);
            if (cursor != null) {
                try {
                    int downloadCount = 0;
                    int downloadingCount = 0;
                    if (cursor.moveToFirst()) {
                        do {
                            final int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            switch (cursor.getInt(statusIndex)) {
                                case DownloadManager.STATUS_FAILED:
                                    final int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                                    onDownloadError(getDownloadFiles(), cursor.getInt(reasonIndex));
                                    return false;

                                case DownloadManager.STATUS_RUNNING:
                                    downloadingCount++;
                                    break;

                                case DownloadManager.STATUS_SUCCESSFUL:
                                    downloadCount++;
                                    break;

                                default:
                                    // Pending or paused
                                    break;
                            }
                        } while (cursor.moveToNext());
                    }

                    if (downloadCount != 0 && downloadCount == mDownloadFiles.size()) {
                        onDownloadComplete(getDownloadFiles());
                        return false;
                    }

                    if (mProgressCallback != null) {
                        // The cursor is reused after the status loop; getDownloadedPercent moves
                        // it back to the first row itself.
                        float downloadedPercent = getDownloadedPercent(cursor);
                        if (PROGRESS_DEBUG) {
                            if (downloadingCount > 0) {
                                Log.d(TAG, "onDownloadRunning: " + downloadedPercent + "%");
                            } else {
                                Log.d(TAG, "onDownloadWaiting: " + downloadedPercent + "%");
                            }
                        }
                        mProgressCallback.onDownloadProgress(downloadedPercent, downloadingCount > 0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A mask of -1 means no status filter. Returns null when nothing is tracked, so callers
     * null-check the cursor and close it.
     */
    private Cursor queryDownloadInfo(int statusMask) {
        final long[] downloadIds = getDownloadIds();
        if (downloadIds.length == 0) {
            return null;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadIds);
        if (statusMask != -1) {
            query.setFilterByStatus(statusMask);
        }
        return mDownloadManager.query(query);
    }

    private long[] getDownloadIds() {
        long[] ids = new long[mDownloadFiles.size()];
        int index = 0;
        for (Long id : mDownloadFiles.keySet()) {
            ids[index++] = id;
        }
        return ids;
    }

    /**
     * Sums bytes over every row before dividing, so large files weigh more. For example, 50 of 200
     * bytes and 100 of 100 bytes gives 150/300, which is 50.0. A total of zero or less gives 0.
     */
    private float getDownloadedPercent(@NonNull Cursor cursor) {
        long downloadedBytes = 0;
        long totalBytes = 0;
        if (cursor.moveToFirst()) {
            final int downloadedBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            final int totalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            do {
                downloadedBytes += cursor.getLong(downloadedBytesIndex);
                totalBytes += cursor.getLong(totalBytesIndex);
            } while (cursor.moveToNext());
        }

        if (totalBytes > 0) {
            return (float) (((double) downloadedBytes / (double) totalBytes) * 100D);
        } else {
            return 0F;
        }
    }

    /**
     * Dropping all pending messages first keeps at most one status check queued.
     */
    private void postCheckStatusRunnable(long delayMs) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(mCheckStatusRunnable, delayMs);
    }

    /**
     * Reschedules itself every second until handleCheckDownloadStatus reports completion, failure
     * or an empty map.
     */
    private final Runnable mCheckStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (handleCheckDownloadStatus()) {
                postCheckStatusRunnable(1000);
            }
        }
    };

    private void acquireDownloadWakeLock() {
        if (DEBUG) Log.d(TAG, "acquireDownloadWakeLock");
        if (!mDownloadWakeLock.isHeld()) {
            mDownloadWakeLock.acquire();
        }
    }

    private void releaseDownloadWakeLock() {
        if (DEBUG) Log.d(TAG, "releaseDownloadWakeLock");
        if (mDownloadWakeLock.isHeld()) {
            mDownloadWakeLock.release();
        }
    }

    /**
     * Created at most once. Broadcasts for ids not in the map are ignored, and tracked ones
     * trigger an immediate check. Because the receiver is registered without a handler, onReceive
     * runs on the main thread, and posting moves the check onto mLooper.
     */
    private void registerCompleteReceiver() {
        if (mCompleteDownloadReceiver == null) {
            mCompleteDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id != -1 && mDownloadFiles.containsKey(id)) {
                        postCheckStatusRunnable(0);
                    }
                }
            };
            final IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            mContext.registerReceiver(mCompleteDownloadReceiver, intentFilter);
        }
    }

    /**
     * Clearing the field also marks the download as no longer running for downloadComponents.
     */
    private void unregisterCompleteReceiver() {
        if (mCompleteDownloadReceiver != null) {
            mContext.unregisterReceiver(mCompleteDownloadReceiver);
            mCompleteDownloadReceiver = null;
        }
    }

    /**
     * The destination follows the same SDK split as createDownloadDirectory: the app's external
     * files directory on Q and later, otherwise the public Downloads directory. The notification
     * is hidden, and metered and roaming networks are allowed. Returns null when the platform
     * rejects the URI or destination.
     */
    private DownloadManager.Request buildDownloadRequest(DownloadFileInfo info) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalFilesDir(mContext, null, info.filename);
            } else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, info.filename);
                request.setVisibleInDownloadsUi(false);
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            return request;
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Failed build download request: ", e);
            return null;
        }
    }

    /**
     * Maps a DownloadManager COLUMN_REASON error code to an updater status. Storage errors map to
     * FILE_ERROR, HTTP and resume errors to NO_INTERNET_CONNECTION, and too many redirects to
     * CANT_REACH_UPDATE_SERVICE. Any other code, including ERROR_UNKNOWN sent by
     * downloadComponents, maps to UNKNOWN_ERROR.
     */
    public static DownloadStatus errorReasonToDownloadStatus(int errorReason) {
        switch (errorReason) {
            case DownloadManager.ERROR_FILE_ERROR:
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return DownloadStatus.FILE_ERROR;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
            case DownloadManager.ERROR_CANNOT_RESUME:
                return DownloadStatus.NO_INTERNET_CONNECTION;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return DownloadStatus.CANT_REACH_UPDATE_SERVICE;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return DownloadStatus.INSUFFICIENT_SPACE;
            default:
                return DownloadStatus.UNKNOWN_ERROR;
        }
    }

    @NonNull
    private File createDownloadDirectory() {
        File downloadDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadDir = mContext.getExternalFilesDir(null);
        } else {
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            Log.e(TAG, "Failed create download directory: " + downloadDir.getAbsolutePath());
        }

        return downloadDir;
    }

    private static void cleanupDirectory(File dir) {
        // Remove AOSP and BSQ update files from the directory if exist.

        AospUpdateFileFilter aospUpdateFileFilter = new AospUpdateFileFilter(Constants.getAospUpdateFilenamePrefix());
        // Only files matched by one of the two filters are deleted; other files in the directory
        // are kept.
        FileUtils.cleanupDir(dir, null, aospUpdateFileFilter);

        BSqUpdateFileFilter bSqUpdateFileFilter = new BSqUpdateFileFilter("bsq-update-");
        FileUtils.cleanupDir(dir, null, bSqUpdateFileFilter);
    }
}
