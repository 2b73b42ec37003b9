/*
 * Stand-in for the client of the board's sysinfo option service (a host). Options are kept per
 * application and a run sets them with setOption, which tells the subscribers; the panel type is
 * the system property ro.com.norletor.panel_type ("N/A" until set).
 */
package com.norletor.commonframework;

import android.content.Context;
import android.os.SystemProperties;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SMARTBoardSettings {
    private static SMARTBoardSettings sInstance;
    private final Context mContext;
    private final Map<String, Object> mOptions = new ConcurrentHashMap<>();
    private final List<OnSettingChangedListener> mListeners = new CopyOnWriteArrayList<>();

    private SMARTBoardSettings(Context context) {
        mContext = context;
    }

    /** One per application. */
    public static synchronized SMARTBoardSettings create(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SMARTBoardSettings(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getDeviceType() {
        return SystemProperties.get("ro.com.norletor.panel_type", "N/A");
    }

    public Object getOption(String key) {
        return mOptions.get(key);
    }

    public void setOption(String key, Object value) {
        if (value != null) {
            mOptions.put(key, value);
        }
        for (OnSettingChangedListener listener : mListeners) {
            listener.onSettingChanged(key, value);
        }
    }

    public void subscribe(OnSettingChangedListener listener) {
        mListeners.add(listener);
    }

    public static abstract class OnSettingChangedListener {
        public void onSettingChanged(String key, Object value) {
        }
    }
}
