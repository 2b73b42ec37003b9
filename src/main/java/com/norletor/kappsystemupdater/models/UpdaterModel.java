/*
 * Persists the updater's state for IUpdaterModel callers, split across two stores. Channel
 * selection, updater state and status, system channel and hardware part number go through
 * UpdateSettings. Download bookkeeping, the reboot flag, install-delay values and the
 * initial-update flag live in a private preferences file named after TAG. Each preferences access
 * locks on mPrefs and writes with commit, which writes synchronously, so the value is stored when
 * a setter returns. Structured values are kept as JSON strings and rebuilt on read, and a parse
 * failure is logged and turned into an empty or null result.
 */
package com.norletor.kappsystemupdater.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.downloaders.task.DownloadFileInfo;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.InstallDelay;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterModel implements IUpdaterModel {
    private final static String TAG = "UpdaterModel";

    /**
     * These strings are the key names inside the preferences file; renaming one leaves values
     * stored under the old name unreachable.
     */
    private final static String KEY_DOWNLOAD_REQ_INFO = "Download req info";
    private final static String KEY_DOWNLOAD_TASK_INFO = "Download task info";
    private final static String KEY_DOWNLOAD_CHANNEL = "Download channel info";
    private final static String KEY_DOWNLOAD_START_TIME = "Download start time";
    private final static String KEY_DOWNLOAD_NETWORK_TYPE = "Download network type";
    private final static String KEY_REBOOT_REQUIRED = "Reboot required";
    private final static String KEY_UPDATE_DELAY_TYPE = "Update delay type";
    private final static String KEY_USER_UPDATE_START_TIME = "Update start time";
    private final static String KEY_AUTO_UPDATE_START_TIME = "Auto update start time";
    private final static String KEY_UPDATE_READY_TIME = "Update ready time";
    private final static String KEY_INITIAL_UPDATE_COUNTER = "Initial update counter";

    /**
     * Subclasses see mContext and mPrefs directly, and any preferences access they add should lock
     * on mPrefs like the methods here.
     */
    protected final Context mContext;
    protected final SharedPreferences mPrefs;

    public UpdaterModel(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Channels
    //////////////////////////////////////////////////////////////////////////
    @Override
    public Channel getSelectedChannel() {
        return UpdateSettings.getSelectedChannel(mContext);
    }

    @Override
    public String getSubdomain() {
        // The empty default makes an unset subdomain come back as "" rather than null. For a
        // subdomain "abc" the result is "abc-", usable as a prefix, while an empty one stays empty
        // with no dash added.
        String subdomain = AdvancedSettings.getWebserviceSubdomain(mContext, "");
        if (!subdomain.isEmpty())
            subdomain += "-";
        return subdomain;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Updater status
    //////////////////////////////////////////////////////////////////////////
    @Override
    @NonNull
    public UpdateState getUpdateState() {
        // IDLE is the fallback state handed to UpdateSettings.
        return UpdateSettings.getUpdaterState(mContext, UpdateState.IDLE);
    }

    @Override
    @NonNull
    public UpdateStatus getUpdateStatus() {
        return UpdateSettings.getUpdaterStatus(mContext);
    }

    @Override
    public boolean setUpdateStatus(@NonNull UpdateStatus newStatus) {
        // A status without a state is still passed on; only the log line is skipped. The return
        // value is whatever UpdateSettings reports for the write.
        if (newStatus.state != null)
            Log.d(TAG, "Change state to: " + newStatus.state);
        return UpdateSettings.setUpdaterStatus(mContext, newStatus);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Downloads
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void setChannelOfDownloadedVersion(Channel channel) {
        Log.d(TAG, "setChannelOfDownloadedVersion " + channel);
        synchronized (mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            // The channel is stored by its integer value; getChannelOfDownloadedVersion maps it
            // back with Channel.fromInteger.
            editor.putInt(KEY_DOWNLOAD_CHANNEL, channel.getIntegerValue());
            editor.commit();
        }
    }

    @Override
    public Channel getChannelOfDownloadedVersion() {
        synchronized (mPrefs) {
            // When nothing was ever stored, the default is UNKNOWN's integer, so the result is
            // Channel.UNKNOWN.
            return Channel.fromInteger(mPrefs.getInt(KEY_DOWNLOAD_CHANNEL, Channel.UNKNOWN.getIntegerValue()));
        }
    }

    @Override
    public void setDownloadFiles(Map<Long, DownloadFileInfo> downloadFiles) {
        try {
            // The stored form is an array of objects, each holding the task id under "task" and
            // the file info under "info"; getDownloadFiles reads exactly these two names.
            JSONArray json = new JSONArray();
            // A null map stores "[]", which reads back as an empty map.
            if (downloadFiles != null) {
                for (Map.Entry<Long, DownloadFileInfo> fileEntry : downloadFiles.entrySet()) {
                    JSONObject jsonTaskInfo = new JSONObject();
                    jsonTaskInfo.put("task", fileEntry.getKey());
                    jsonTaskInfo.put("info", fileEntry.getValue().toJSONObject());
                    json.put(jsonTaskInfo);
                }
            }

            Log.d(TAG, "setDownloadFiles: " + json.toString());

            synchronized (mPrefs) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(KEY_DOWNLOAD_TASK_INFO, json.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            // If any entry fails to serialize, nothing is written and the previously stored list
            // stays.
            Log.e(TAG, "Failed create download files json: ", e);
        }
    }

    @Override
    public Map<Long, DownloadFileInfo> getDownloadFiles() {
        Map<Long, DownloadFileInfo> result = new HashMap<>();
        try {
            String str;
            synchronized (mPrefs) {
                // With no stored list, the default "[]" gives an empty map.
                str = mPrefs.getString(KEY_DOWNLOAD_TASK_INFO, "[]");
            }
            Log.d(TAG, "getDownloadFiles: " + str);
            JSONArray json = new JSONArray(str);
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonTaskInfo = json.getJSONObject(i);
                // A repeated task id keeps the last entry, since put replaces the earlier value.
                Long taskId = jsonTaskInfo.getLong("task");
                JSONObject taskInfo = jsonTaskInfo.getJSONObject("info");
                result.put(taskId, new DownloadFileInfo(taskInfo));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed parse download files json: ", e);
            // One malformed entry discards the entries read so far, so callers get either the full
            // list or an empty map, never a partial one.
            result.clear();
        }

        return result;
    }

    @Override
    public void setDownloadReqInfo(UpdateInfo updateInfo) {
        try {
            // The false flag here pairs with the false passed to the UpdateInfo constructor in
            // getDownloadReqInfo. A JSONException leaves the earlier request info in place.
            JSONObject json = updateInfo.toJSONObject(false);

            Log.d(TAG, "setDownloadReqInfo: " + json.toString());

            synchronized (mPrefs) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(KEY_DOWNLOAD_REQ_INFO, json.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed create download req info json: ", e);
        }
    }

    @Override
    public UpdateInfo getDownloadReqInfo() {
        try {
            String jsonString;
            synchronized (mPrefs) {
                jsonString = mPrefs.getString(KEY_DOWNLOAD_REQ_INFO, null);
            }
            // A missing or empty value, or one that fails to parse, yields null.
            if (!TextUtils.isEmpty(jsonString)) {
                Log.d(TAG, "getDownloadReqInfo: " + jsonString);
                JSONObject json = new JSONObject(jsonString);
                return new UpdateInfo(json, false);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed parse download req info json: ", e);
        }
        return null;
    }

    @Override
    public long getDownloadStartTime(long defValue) {
        synchronized (mPrefs) {
            return mPrefs.getLong(KEY_DOWNLOAD_START_TIME, defValue);
        }
    }

    @Override
    public void setDownloadStartTime(long downloadStartTime) {
        synchronized (mPrefs) {
            mPrefs.edit()
                    .putLong(KEY_DOWNLOAD_START_TIME, downloadStartTime)
                    .commit();
        }
    }

    @Override
    public int getDownloadNetworkType(int defValue) {
        // defValue is returned until setDownloadNetworkType has stored a value.
        synchronized (mPrefs) {
            return mPrefs.getInt(KEY_DOWNLOAD_NETWORK_TYPE, defValue);
        }
    }

    @Override
    public void setDownloadNetworkType(int downloadNetworkType) {
        synchronized (mPrefs) {
            mPrefs.edit()
                    .putInt(KEY_DOWNLOAD_NETWORK_TYPE, downloadNetworkType)
                    .commit();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Installs
    //////////////////////////////////////////////////////////////////////////
    @Override
    public Channel getSystemChannel() {
        return UpdateSettings.getSystemChannel(mContext);
    }

    @Override
    public void registerSelectedChannelObserver(ContentObserver observer) {
        // Passing false for notifyForDescendants means the observer fires only for changes to
        // SELECTED_CHANNEL_URI itself, not to URIs below it.
        mContext.getContentResolver()
                .registerContentObserver(UpdateSettings.SELECTED_CHANNEL_URI, false, observer);
    }

    @Override
    public void unregisterSelectedChannelObserver(ContentObserver observer) {
        // This removes the observer from every URI it is registered for on this resolver, not only
        // the selected-channel one.
        mContext.getContentResolver()
                .unregisterContentObserver(observer);
    }

    @Override
    public int getPartNumberHwRevision() {
        return UpdateSettings.getPartNumberAndHwRev(mContext);
    }

    @Override
    public void setRebootRequired(boolean required) {
        synchronized (mPrefs) {
            mPrefs.edit()
                    .putBoolean(KEY_REBOOT_REQUIRED, required)
                    .commit();
        }
    }

    @Override
    public boolean isRebootRequired() {
        synchronized (mPrefs) {
            // Defaults to false when the flag has never been set.
            return mPrefs.getBoolean(KEY_REBOOT_REQUIRED, false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Delay manager
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void setUpdateDelayType(InstallDelay type) {
        synchronized (mPrefs) {
            mPrefs.edit()
                    .putInt(KEY_UPDATE_DELAY_TYPE, type.toInteger())
                    .commit();
        }
    }

    @Override
    public InstallDelay getUpdateDelayType(InstallDelay defaultType) {
        synchronized (mPrefs) {
            // defaultType applies only when no delay type was stored, and even then its integer
            // goes through fromInteger before being returned.
            return InstallDelay.fromInteger(mPrefs.getInt(KEY_UPDATE_DELAY_TYPE, defaultType.toInteger()));
        }
    }

    @Override
    public void setUserUpdateDelayStartTime(long timeMillis) {
        synchronized (mPrefs) {
            mPrefs.edit()
                    .putLong(KEY_USER_UPDATE_START_TIME, timeMillis)
                    .commit();
        }
    }

    @Override
    public long getUserUpdateDelayStartTime() {
        synchronized (mPrefs) {
            // 0 is returned when no user delay start time was stored, so callers can't tell "never
            // set" from an explicit 0.
            return mPrefs.getLong(KEY_USER_UPDATE_START_TIME, 0);
        }
    }

    @Override
    public void setAutoUpdateDelayStartTime(long timeMillis) {
        synchronized (mPrefs) {
            mPrefs.edit()
                    .putLong(KEY_AUTO_UPDATE_START_TIME, timeMillis)
                    .commit();
        }
    }

    @Override
    public long getAutoUpdateDelayStartTime() {
        synchronized (mPrefs) {
            // As with the user delay start time, 0 stands for no stored value.
            return mPrefs.getLong(KEY_AUTO_UPDATE_START_TIME, 0);
        }
    }

    @Override
    public void setLastUpdateReadyTime(long timeMillis) {
        synchronized (mPrefs) {
            mPrefs.edit()
                    .putLong(KEY_UPDATE_READY_TIME, timeMillis)
                    .commit();
        }
    }

    @Override
    public long getLastUpdateReadyTime() {
        synchronized (mPrefs) {
            // 0 stands for no stored ready time.
            return mPrefs.getLong(KEY_UPDATE_READY_TIME, 0);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initial update
    //////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isInitialUpdateApplied() {
        synchronized (mPrefs) {
            // Stored as an int counter rather than a boolean; any value of 1 or more counts as
            // applied, and the default 0 means not applied.
            return mPrefs.getInt(KEY_INITIAL_UPDATE_COUNTER, 0) >= 1;
        }
    }

    @Override
    public void setInitialUpdateApplied(boolean applied) {
        synchronized (mPrefs) {
            mPrefs.edit()
                    .putInt(KEY_INITIAL_UPDATE_COUNTER, (applied ? 1 : 0))
                    .commit();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Debug
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void dump() {
        // Both channels are read through their getters, so the log line shows the current stored
        // values.
        Log.d(TAG, "Selected channel " + getSelectedChannel() +
                ", channel of downloaded version" +
                getChannelOfDownloadedVersion());
    }
}
