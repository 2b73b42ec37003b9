/*
 * Reports touch, MCU, pen tray and pen firmware versions on IQH811 boards, choosing the id set
 * from SMARTBuild flags: Route56 first, then PhantomTrain, otherwise the Casper set. Versions come
 * from board settings or, for some ids, system properties, and each read rechecks the same flags
 * so ids from another variant return null. The reader subscribes to board settings in its
 * constructor and forwards changes of the touch, MCU and pen tray keys as version-change
 * notifications, filtered by variant the same way reads are.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.content.Context;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.kappsystemupdater.utils.Utils;

public final class IQH811FwPropsReader extends SMARTBoardSettings.OnSettingChangedListener implements IFwPropsReader {

    // touch, MCU, pen tray
    private static final int[] SUPPORT_CASPER_FIRMWARE_IDS = {
            8,
            9,
            10
    };

    // touch, MCU, pen
    private static final int[] SUPPORT_ROUTE56_FIRMWARE_IDS = {
            8,
            9,
            15
    };

    // touch (system property), MCU
    private static final int[] SUPPORT_PHANTOM_TRAIN_FIRMWARE_IDS = {
            16,
            9
    };

    @NonNull
    private final SMARTBoardSettings mBoardSettings;

    @Nullable
    private final IFwChangeNotifier mFwChangeNotifier;

    public IQH811FwPropsReader(@NonNull Context context,
                               @Nullable IFwChangeNotifier notifier) {
        final SMARTBoardSettings boardSettings = SMARTBoardSettings.create(context);
        if (boardSettings != null) {
            mBoardSettings = boardSettings;
        } else {
            throw new UnsupportedOperationException("Smart BSq settings service is unavailable for this platform");
        }
        mFwChangeNotifier = notifier;
        registerListener();
    }

    @NonNull
    @Override
    public int[] getFirmwareIds() {
        // Route56 is tested first, so if both Route56 and PhantomTrain were reported, the Route56
        // list would win.
        return SMARTBuild.isRoute56()
                ? SUPPORT_ROUTE56_FIRMWARE_IDS
                : SMARTBuild.isPhantomTrain()
                ? SUPPORT_PHANTOM_TRAIN_FIRMWARE_IDS
                : SUPPORT_CASPER_FIRMWARE_IDS;
    }

    @Nullable
    @Override
    public String getFirmwareVersion(int firmwareId) {
        switch (firmwareId) {
            case 8: {
                // On PhantomTrain, touch is reported under id 16 from a system property, so id 8
                // yields null there.
                return SMARTBuild.isPhantomTrain()
                        ? null
                        : getOption("SMART_SYSINFO_TOUCH_CONTROLLER_VERSION", "");
            }
            case 9: {
                String fwVersion = getOption("SMART_SYSINFO_MCU_VERSION", "");
                // Covers both an absent setting and one set to an empty string, since getOption
                // maps absence to the empty default.
                if (fwVersion.isEmpty()) {
                    // fall back to the system property when the setting is empty
                    fwVersion = getMcuVersionFromSystemProperty();
                }
                return fwVersion;
            }
            case 10: {
                // Pen tray is only read on PhantomSquirrel builds; on any other build id 10 yields
                // null.
                return SMARTBuild.isPhantomSquirrel()
                        ? getOption("SMART_SYSINFO_PENTRAY_VERSION", "")
                        : null;
            }
            case 15: {
                return SMARTBuild.isRoute56()
                        ? Utils.getSystemProperty("persist.product.fw.pen")
                        : null;
            }
            case 16: {
                return SMARTBuild.isPhantomTrain()
                        ? Utils.getSystemProperty("persist.product.fw.touch")
                        : null;
            }
            default:
                return null;
        }
    }

    @NonNull
    private String getOption(@NonNull String option, @NonNull String defVal) {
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
        if ("SMART_SYSINFO_TOUCH_CONTROLLER_VERSION".equals(option)) {
            // Mirrors the read side: on PhantomTrain touch comes from id 16, which is read from a
            // system property rather than this setting, so no id 8 event is sent.
            if (!SMARTBuild.isPhantomTrain()) {
                notifyFirmwareVersionChanged(8);
            }
        } else if ("SMART_SYSINFO_MCU_VERSION".equals(option)) {
            notifyFirmwareVersionChanged(9);
        } else if ("SMART_SYSINFO_PENTRAY_VERSION".equals(option) && SMARTBuild.isPhantomSquirrel()) {
            notifyFirmwareVersionChanged(10);
        }
    }

    @NonNull
    private static String getMcuVersionFromSystemProperty() {
        String version = Utils.getSystemProperty("persist.product.fw.mcu");
        // Strips the marker, so "1.2.3 - last boot" becomes "1.2.3"; replace removes every
        // occurrence, but it only runs when the value ends with the marker.
        if (version.endsWith(" - last boot")) {
            version = version.replace(" - last boot", "");
        }

        // "unknown" is mapped to empty so callers see the same empty result as for a missing
        // setting.
        if (version.equals("unknown")) {
            version = "";
        }

        return version;
    }
}
