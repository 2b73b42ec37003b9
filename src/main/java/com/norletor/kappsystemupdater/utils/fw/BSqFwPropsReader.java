/*
 * Reports scaler, touch, pen tray and MCU firmware versions for the BSq panel by reading board
 * settings, and turns changes to those settings into version-change notifications. Each firmware
 * id maps to one setting key, and the same mapping appears in getFirmwareVersion and
 * onSettingChanged, so adding an id means changing both methods and the id list. The reader
 * subscribes itself to board settings in its constructor.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.commonframework.SMARTBoardSettings;

public final class BSqFwPropsReader extends SMARTBoardSettings.OnSettingChangedListener
        implements IFwPropsReader {
    // scaler, touch, pen tray, MCU
    private static final int[] SUPPORT_FIRMWARE_IDS = {
            4,
            3,
            5,
            6
    };

    @NonNull
    private final SMARTBoardSettings mBoardSettings;

    @Nullable
    private final IFwChangeNotifier mFwChangeNotifier;

    public BSqFwPropsReader(@NonNull SMARTBoardSettings boardSettings,
                     @Nullable IFwChangeNotifier notifier) {
        mBoardSettings = boardSettings;
        mFwChangeNotifier = notifier;
        registerListener();
    }

    @Override
    @NonNull
    public int[] getFirmwareIds() {
        return SUPPORT_FIRMWARE_IDS;
    }

    @Nullable
    @Override
    public String getFirmwareVersion(int firmwareId) {
        // Ids outside 3 to 6 return null rather than an empty string, which tells the caller the
        // id is not handled here.
        switch (firmwareId) {
            case 3: {
                return getOption("SMART_SYSINFO_TOUCH_CONTROLLER_VERSION", "");
            }
            case 4: {
                return getOption("SMART_SYSINFO_SCALER_VERSION", "");
            }
            case 5: {
                return getOption("SMART_SYSINFO_PENTRAY_VERSION", "");
            }
            case 6: {
                return getOption("SMART_SYSINFO_MCU_VERSION", "");
            }
            default:
                return null;
        }
    }

    @NonNull
    private String getOption(@NonNull String option, @NonNull String defVal) {
        // A missing value (null) or a value of another type fails the instanceof test, so the
        // caller gets the default.
        final Object value = mBoardSettings.getOption(option);
        return value instanceof String ? (String) value : defVal;
    }

    private void registerListener() {
        mBoardSettings.subscribe(this);
    }

    private void notifyFirmwareVersionChanged(int firmwareId) {
        if (mFwChangeNotifier != null) {
            mFwChangeNotifier.onFwVersionChanged(firmwareId);
        }
    }

    public void onSettingChanged(@NonNull String option, @Nullable Object value) {
        // Keys not listed here are ignored, so no notification fires for other settings.
        if ("SMART_SYSINFO_TOUCH_CONTROLLER_VERSION".equals(option)) {
            notifyFirmwareVersionChanged(3);
        } else if ("SMART_SYSINFO_SCALER_VERSION".equals(option)) {
            notifyFirmwareVersionChanged(4);
        } else if ("SMART_SYSINFO_MCU_VERSION".equals(option)) {
            notifyFirmwareVersionChanged(6);
        } else if ("SMART_SYSINFO_PENTRAY_VERSION".equals(option)) {
            notifyFirmwareVersionChanged(5);
        }
    }
}
