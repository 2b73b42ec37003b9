/*
 * Keeps the updater status in a private SharedPreferences file and rebuilds it as UpdateState and
 * UpdateStatus objects. setStatus compares each non-null field with the stored one, stages only
 * the differences in one editor, applies them together and reports whether anything changed.
 * Changing the state also records the old one as prev_state. Enum fields are stored as their
 * toString text and parsed back with an IDLE fallback. Public methods lock on the instance, and
 * getStatus reads every field under one lock.
 */
package com.norletor.kappsystemupdater.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.norletor.lib.Updater.CheckUpdateStatus;
import com.norletor.lib.Updater.DownloadStatus;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

final class UpdateProviderData {
    private final SharedPreferences mPrefs;

    UpdateProviderData(Context context, String prefName) {
        mPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public boolean setStatus(UpdateStatus status) {
        // A null field in the incoming status means "leave unchanged", so partial updates are
        // possible.
        boolean fieldChanged = false;
        synchronized (this) {
            SharedPreferences.Editor editor = mPrefs.edit();

            if (status.state != null) {
                if (changeState(editor, status.state)) {
                    fieldChanged = true;
                }
            }

            if (status.progress != null) {
                // Float.compare treats NaN as equal to NaN, so re-sending NaN counts as no change.
                if (Float.compare(status.progress, getProgress()) != 0) {
                    editor.putFloat("progress", status.progress);
                    fieldChanged = true;
                }
            }

            if (status.systemVersion != null) {
                if (!status.systemVersion.equals(getSystemVersion())) {
                    editor.putString("system_version", status.systemVersion);
                    fieldChanged = true;
                }
            }

            if (status.firmwareVersions != null) {
                if (!status.firmwareVersions.equals(getFirmwareVersions())) {
                    // The key "firmware_version" is shared with getFirmwareVersions; changing one
                    // without the other would lose stored values.
                    editor.putString("firmware_version", status.firmwareVersions);
                    fieldChanged = true;
                }
            }

            if (status.checkUpdateStatus != null) {
                if (status.checkUpdateStatus != getCheckUpdateStatus()) {
                    editor.putString("check_update_status",
                            status.checkUpdateStatus.toString());
                    fieldChanged = true;
                }
            }

            if (status.downloadingStatus != null) {
                if (status.downloadingStatus != getDownloadStatus()) {
                    editor.putString("download_status",
                            status.downloadingStatus.toString());
                    fieldChanged = true;
                }
            }

            if (status.checkUpdateTime != null) {
                // Comparing a boxed field with the primitive getter unboxes it, so this compares
                // numeric values, not references.
                if (status.checkUpdateTime != getCheckUpdateTime()) {
                    editor.putLong("check_update_time",
                            status.checkUpdateTime);
                    fieldChanged = true;
                }
            }

            if (fieldChanged) {
                // Writes happen only when something changed, and apply() updates the in-memory
                // values at once, so the next read already sees them.
                editor.apply();
            }
        }
        return fieldChanged;
    }

    public UpdateState getState() {
        String strVal;
        synchronized (this) {
            strVal = mPrefs.getString("state", null);
        }
        return UpdateState.fromString(strVal, UpdateState.IDLE);
    }

    public UpdateStatus getStatus() {
        UpdateStatus.Builder builder = new UpdateStatus.Builder();
        synchronized (this) {
            // getState locks the same object again; Java locks are reentrant, so this does not
            // deadlock.
            builder.setState(getState());
            builder.setPrevState(getPrevState());
            builder.setProgress(getProgress());
            builder.setSystemVersion(getSystemVersion());
            builder.setFirmwareVersions(getFirmwareVersions());
            builder.setCheckUpdateStatus(getCheckUpdateStatus());
            builder.setDownloadingStatus(getDownloadStatus());
            builder.setCheckUpdateTime(getCheckUpdateTime());
        }
        return builder.build();
    }

    private UpdateState getPrevState() {
        String strVal = mPrefs.getString("prev_state", null);
        return UpdateState.fromString(strVal, UpdateState.IDLE);
    }

    private float getProgress() {
        return mPrefs.getFloat("progress", 0.0f);
    }

    private String getSystemVersion() {
        return mPrefs.getString("system_version", null);
    }

    private String getFirmwareVersions() {
        return mPrefs.getString("firmware_version", null);
    }

    private CheckUpdateStatus getCheckUpdateStatus() {
        String strVal = mPrefs.getString("check_update_status", null);
        return CheckUpdateStatus.fromString(strVal, CheckUpdateStatus.IDLE);
    }

    private DownloadStatus getDownloadStatus() {
        String strVal = mPrefs.getString("download_status", null);
        return DownloadStatus.fromString(strVal, DownloadStatus.IDLE);
    }

    private long getCheckUpdateTime() {
        return mPrefs.getLong("check_update_time", 0);
    }

    /**
     * With state A stored and B requested, state becomes B and prev_state A. Requesting A again
     * writes nothing, so prev_state keeps its older value. A missing stored state reads as IDLE
     * and is recorded as IDLE.
     */
    private boolean changeState(SharedPreferences.Editor editor, UpdateState state) {
        UpdateState currentState = getState();
        if (state != currentState) {
            editor.putString("state", state.toString());
            editor.putString("prev_state", currentState.toString());
            return true;
        }
        return false;
    }
}
