/*
 * Static helpers read and write updater settings. Most values are single rows from a content
 * provider whose URIs share one authority. The selected channel comes from AdvancedSettings, and
 * two flags come from system properties and system settings. Each provider reader queries a URI,
 * takes a value from the first row and closes the cursor in finally; a null cursor or empty result
 * yields a default. Channel choice falls back in order: the selected channel, then the provider's
 * system channel, then STABLE.
 */
package com.norletor.lib.Updater;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SysProperties;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.provider.AdvancedSettings;

public class UpdateSettings {
    public static final Uri UPDATER_PROVIDER_URI = Uri.parse("content://com.norletor.kappsystemupdater.updater_provider");
    public static final Uri SELECTED_CHANNEL_URI = AdvancedSettings.buildFieldUri("Channel");
    public static final Uri AUTO_UPDATE_ENABLED_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "AutoUpdateEnabled");
    public static final Uri AUTO_UPDATE_DELAY_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "AutoUpdateDelay");
    public static final Uri SYSTEM_CHANNEL_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "SystemUpdateChannel");
    public static final Uri PART_NUMBER_HW_REV_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "PartNumberHwKey");
    public static final Uri UPDATER_STATE_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "UpdaterState");
    public static final Uri UPDATER_STATUS_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "UpdaterStatus");
    public static final Uri DAY_ONE_STATUS_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "DayOneUpdateStatus");
    public static final Uri FIRMWARE_LIST_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "FirmwareList");
    public static final Uri FIRMWARE_VERSIONS_URI = Uri.withAppendedPath(UPDATER_PROVIDER_URI, "FirmwareVersions");

    /**
     * Protected rather than private: every member is static and holds no instance state, yet the
     * class can still be subclassed.
     */
    protected UpdateSettings() {
    }

    /**
     * Example: if AdvancedSettings holds a value with no Channel, fromInteger gives UNKNOWN and
     * the answer comes from getSystemChannel, which replaces UNKNOWN with STABLE.
     */
    public static Channel getSelectedChannel(Context context) {
        int channelValue = AdvancedSettings.getSelectedUpdateChannel(context, Channel.UNKNOWN.getIntegerValue());
        Channel selectedChannel = Channel.fromInteger(channelValue);
        if (selectedChannel == Channel.UNKNOWN) {
            Log.d("UpdateSettings", "Selected channel is UNKNOWN. Use system channel");
            selectedChannel = getSystemChannel(context);
        }
        Log.d("UpdateSettings", "selectedChannel " + selectedChannel);
        return selectedChannel;
    }

    /**
     * Reads column 0 of the first row as an int. A null cursor, an empty result or a value mapping
     * to UNKNOWN all end as STABLE.
     */
    public static Channel getSystemChannel(Context context) {
        Channel systemChannel = Channel.UNKNOWN;
        Cursor cursor = context.getContentResolver().query(SYSTEM_CHANNEL_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    systemChannel = Channel.fromInteger(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (systemChannel == Channel.UNKNOWN) {
            systemChannel = Channel.STABLE;
            Log.d("UpdateSettings", "System channel is UNKNOWN. Using STABLE");
        }
        Log.d("UpdateSettings", "systemChannel " + systemChannel);
        return systemChannel;
    }

    /**
     * The return inside try still closes the cursor through finally. The fallback 0 can't be told
     * apart from a stored 0.
     */
    public static int getPartNumberAndHwRev(Context context) {
        Cursor cursor = context.getContentResolver().query(PART_NUMBER_HW_REV_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Unlike the plain readers, the query itself sits inside the try, so an
     * IllegalArgumentException thrown by the provider is logged and defaultDelay is returned.
     */
    public static int getAutoUpdateDelay(Context context, int defaultDelay) {
        int delayDays = defaultDelay;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AUTO_UPDATE_DELAY_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                delayDays = cursor.getInt(0);
            }
        } catch (IllegalArgumentException e) {
            Log.e("UpdateSettings", "Failed read auto update delay: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return delayDays;
    }

    /**
     * Returns true once update() returns without IllegalArgumentException, whatever row count it
     * reports. Other exceptions propagate to the caller.
     */
    public static boolean setAutoUpdateDelay(Context context, int delayDays) {
        try {
            ContentValues values = new ContentValues(1);
            values.put("AutoUpdateDelay", delayDays);
            context.getContentResolver().update(AUTO_UPDATE_DELAY_URI, values, null, null);
            return true;
        } catch (IllegalArgumentException e) {
            Log.e("UpdateSettings", "Failed set enable auto update: ", e);
            return false;
        }
    }

    /**
     * Defaults to true, so auto-update counts as enabled when there is no row or the read fails.
     * The stored text goes through Boolean.parseBoolean, so anything but a case-insensitive "true"
     * reads as false.
     */
    public static boolean isEnableAutoUpdate(Context context) {
        boolean enabled = true;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AUTO_UPDATE_ENABLED_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                enabled = Boolean.parseBoolean(cursor.getString(0));
            }
        } catch (IllegalArgumentException e) {
            Log.e("UpdateSettings", "Failed read enable auto update: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return enabled;
    }

    /**
     * The boolean is stored under the same key as the URI's last segment. As with
     * setAutoUpdateDelay, true means no IllegalArgumentException was thrown, not that a row
     * changed.
     */
    public static boolean setEnableAutoUpdate(Context context, boolean enabled) {
        try {
            ContentValues values = new ContentValues(1);
            values.put("AutoUpdateEnabled", enabled);
            context.getContentResolver().update(AUTO_UPDATE_ENABLED_URI, values, null, null);
            return true;
        } catch (IllegalArgumentException e) {
            Log.e("UpdateSettings", "Failed set enable auto update: ", e);
            return false;
        }
    }

    /**
     * With a null cursor or empty result the caller's defaultState comes straight back. Otherwise
     * defaultState is also handed to UpdateState.fromString along with the stored string.
     */
    public static UpdateState getUpdaterState(Context context, UpdateState defaultState) {
        Cursor cursor = context.getContentResolver().query(UPDATER_STATE_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return UpdateState.fromString(cursor.getString(0), defaultState);
                }
            } finally {
                cursor.close();
            }
        }
        return defaultState;
    }

    /**
     * When a row exists, the Builder reads from the cursor before finally closes it. Otherwise a
     * Builder built without a cursor supplies the status.
     */
    public static UpdateStatus getUpdaterStatus(Context context) {
        Cursor cursor = context.getContentResolver().query(UPDATER_STATUS_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    UpdateStatus.Builder builder = new UpdateStatus.Builder(cursor);
                    return builder.build();
                }
            } finally {
                cursor.close();
            }
        }
        return new UpdateStatus.Builder().build();
    }

    public static boolean setUpdaterStatus(Context context, UpdateStatus status) {
        ContentValues values = new ContentValues();
        status.writeContentValues(values);
        // Success means the provider reported at least one updated row. No exceptions are caught
        // here.
        return context.getContentResolver().update(UPDATER_STATUS_URI, values, null, null) != 0;
    }

    public static boolean isDayOneUpdateRequired(Context context) {
        Cursor cursor = context.getContentResolver().query(DAY_ONE_STATUS_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex("required");
                    // Requires a column named required that holds exactly the text "true". A
                    // missing column, other text, no row or a null cursor all give false.
                    return idx != -1 && "true".equals(cursor.getString(idx));
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public static String getFirmwareVersion(Context context, int firmwareId) {
        // The firmware id goes in as the only selection argument with a null selection string, so
        // how it is applied is up to the provider. Returns null when there is no row or no
        // firmware_version column.
        Cursor cursor = context.getContentResolver().query(FIRMWARE_VERSIONS_URI, null, null, new String[]{String.valueOf(firmwareId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex("firmware_version");
                    if (idx != -1) {
                        return cursor.getString(idx);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public static boolean isEnableAutoFirmwareRecovery(Context context) {
        // Enabled unless the persist.auto.fw.recovery system property reads false; this value
        // comes from system properties, not the provider.
        return SysProperties.getBoolean("persist.auto.fw.recovery", true);
    }

    public static boolean isUpdateDisabled(Context context) {
        // Only a stored value of exactly 1 disables updates; a missing setting counts as 0.
        return Settings.System.getInt(context.getContentResolver(), "disable.update.and.welcome", 0) == 1;
    }
}
