/*
 * Reads IQV811 firmware versions through static FWVersionApi calls and keeps no state of its own,
 * so each request goes straight to the API. The listed ids cover EMR, touch, MCU, home touch and
 * the PS186 Type-C small board; small boards are read by passing a board type to one shared call.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.model.SmallBoardType;

public final class IQV811FwPropsReader implements IFwPropsReader {
    // EMR, touch, MCU, home touch, PS186 Type-C
    private static final int[] SUPPORT_FIRMWARE_IDS = {
            11,
            12,
            13,
            14,
            20
    };

    @NonNull
    @Override
    public int[] getFirmwareIds() {
        return SUPPORT_FIRMWARE_IDS;
    }

    @Nullable
    @Override
    public String getFirmwareVersion(int firmwareId) {
        // Every branch assigns version before its break, so the single return below sees a value
        // for each id.
        String version;

        switch (firmwareId) {
            case 11: {
                version = FWVersionApi.getEmrVersion();
                break;
            }
            case 12: {
                version = FWVersionApi.getTouchVersion();
                break;
            }
            case 13: {
                version = FWVersionApi.getMcuVersion();
                break;
            }
            case 14: {
                version = FWVersionApi.getHomeTouchVersion();
                break;
            }
            case 17: {
                version = FWVersionApi.getSmallBoardVersion(SmallBoardType.FL7102_TYPE_C1);
                break;
            }
            case 18: {
                version = FWVersionApi.getSmallBoardVersion(SmallBoardType.EP9461_USB1);
                break;
            }
            case 19: {
                version = FWVersionApi.getSmallBoardVersion(SmallBoardType.EP9461_USB2);
                break;
            }
            case 20: {
                version = FWVersionApi.getSmallBoardVersion(SmallBoardType.PS186_TYPE_C);
                break;
            }
            default: {
                // Unknown ids are logged as a warning and answered with null, matching the null
                // that the other readers return for unhandled ids.
                Log.w("IQV811FwPropsReader", "Unknown firmware id: " + firmwareId);
                version = null;
                break;
            }
        }

        return version;
    }
}
