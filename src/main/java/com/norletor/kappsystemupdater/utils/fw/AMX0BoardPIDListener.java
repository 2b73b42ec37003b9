/*
 * Bridges board setting changes to panel detection: once subscribed, a change of the board product
 * id setting triggers the callback's onPanelDetected, and all other keys are ignored.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.kappsystemupdater.interfaces.IPanelDetection;

public final class AMX0BoardPIDListener extends SMARTBoardSettings.OnSettingChangedListener {
    private static final String TAG = "AMX0BoardPIDListener";

    @NonNull
    private final SMARTBoardSettings mBoardSettings;

    @NonNull
    private final IPanelDetection.Callback mCallback;

    public AMX0BoardPIDListener(@NonNull SMARTBoardSettings boardSettings,
                                @NonNull IPanelDetection.Callback callback) {
        mBoardSettings = boardSettings;
        mCallback = callback;
    }

    /**
     * No events arrive until this runs; AMX0FwPropsReader calls it in its constructor.
     */
    public void registerListener() {
        mBoardSettings.subscribe(this);
    }

    public void onSettingChanged(@NonNull String key, @Nullable Object value) {
        if ("SMART_SYSINFO_BOARD_PRODUCT_ID".equals(key)) {
            // The new value is only logged; the callback rereads whatever it needs itself.
            Log.d(TAG, "onChanged: " + key + "=" + value);
            mCallback.onPanelDetected();
        }
    }
}
