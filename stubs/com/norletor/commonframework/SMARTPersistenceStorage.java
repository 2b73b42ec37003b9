/*
 * Stand-in for the board's persistent storage that outlives a factory reset: the system update
 * channel id is kept in a file of the app's.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.content.SharedPreferences;

public final class SMARTPersistenceStorage {
    private final SharedPreferences mPrefs;

    private SMARTPersistenceStorage(Context context) {
        mPrefs = context.getSharedPreferences("SMARTPersistenceStorage", Context.MODE_PRIVATE);
    }

    public static SMARTPersistenceStorage create(Context context) {
        return new SMARTPersistenceStorage(context);
    }

    public int getSystemUpdateChannelId() {
        return mPrefs.getInt("system_update_channel_id", 0);
    }

    public boolean setSystemUpdateChannelId(int channelId) {
        return mPrefs.edit().putInt("system_update_channel_id", channelId).commit();
    }
}
