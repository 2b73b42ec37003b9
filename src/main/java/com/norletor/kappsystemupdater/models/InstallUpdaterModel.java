/*
 * Keeps one UpdateInfo in a private preferences file named after TAG, stored as a JSON string
 * under one key. setUpdateInfo serializes it, getUpdateInfo parses it back, clearUpdateInfo drops
 * it, and removeComponentFromUpdateInfo chains a read, a per-type clear and a write. Each
 * preferences access locks on mPrefs, so calls on one instance don't interleave their reads and
 * writes.
 */
package com.norletor.kappsystemupdater.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallUpdaterModel {
    private final static String TAG = "InstallUpdaterModel";

    private final static String KEY_UPDATE_INFO = "UpdateInfo";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public InstallUpdaterModel(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public void clearUpdateInfo() {
        synchronized (mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            // Writing null under the key removes it, so a later getUpdateInfo finds no string and
            // returns null.
            editor.putString(KEY_UPDATE_INFO, null);
            editor.commit();
        }
    }

    public void setUpdateInfo(@NonNull UpdateInfo updateInfo) {
        try {
            // The true flag here pairs with the true that getUpdateInfo passes to the UpdateInfo
            // constructor, so the stored form reads back the same way. On JSONException nothing is
            // written and the previous value stays.
            JSONObject json = updateInfo.toJSONObject(true);
            synchronized (mPrefs) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(KEY_UPDATE_INFO, json.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed create update info json: ", e);
        }
    }

    public void removeComponentFromUpdateInfo(int... types) {
        // The lock is held across the read, the clears and the write, and the nested locks in
        // getUpdateInfo and setUpdateInfo reenter it. With no stored info nothing is written.
        synchronized (mPrefs) {
            UpdateInfo updateInfo = getUpdateInfo();
            if (updateInfo != null) {
                for (int type : types)
                    updateInfo.clearComponentInfo(type);
                setUpdateInfo(updateInfo);
            }
        }
    }

    @Nullable
    public UpdateInfo getUpdateInfo() {
        try {
            String jsonString;
            synchronized (mPrefs) {
                jsonString = mPrefs.getString(KEY_UPDATE_INFO, null);
            }
            // A missing key and an empty string both fall through to null, as does a string that
            // fails to parse.
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject json = new JSONObject(jsonString);
                return new UpdateInfo(json, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed parse update info json: ", e);
        }
        return null;
    }
}
