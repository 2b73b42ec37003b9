/*
 * Extends the AMX0 panel-based firmware reader with one extra firmware slot, id 7, whose version
 * comes from the firmware update service held by the AM50 hardware reader. Ids and versions for
 * every other id still come from the parent, and those depend on the detected panel type.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.utils.hw.AM50HwPropsReader;
import com.wolo.firmwareupdate.IWoloFirmwareUpdateService;

public final class AM50FwPropsReader extends AMX0FwPropsReader {
    private static final String TAG = "AM50FwPropsReader";

    @NonNull
    private final AM50HwPropsReader mAM50HwPropsReader;

    public AM50FwPropsReader(@NonNull Context context,
                      @NonNull AM50HwPropsReader am50HwPropsReader,
                      @Nullable IFwChangeNotifier notifier) {
        // The super constructor runs first and already registers for panel detection and picks a
        // panel reader, so the hardware reader field is assigned only after that setup.
        super(context, notifier);
        mAM50HwPropsReader = am50HwPropsReader;
    }

    @NonNull
    @Override
    public int[] getFirmwareIds() {
        // Appends id 7 after the parent's list; for example {4, 3, 5, 6} becomes {4, 3, 5, 6, 7},
        // and an empty list becomes {7}.
        int[] superIds = super.getFirmwareIds();
        int[] ids = new int[superIds.length + 1];
        System.arraycopy(superIds, 0, ids, 0, superIds.length);
        // EC slot firmware
        ids[superIds.length] = 7;
        return ids;
    }

    @Nullable
    @Override
    public String getFirmwareVersion(int firmwareId) {
        switch (firmwareId) {
            case 7: {
                return getECSlotVersion();
            }
            default:
                return super.getFirmwareVersion(firmwareId);
        }
    }

    @NonNull
    private String getECSlotVersion() {
        // Null survives a missing service, a RemoteException or a null reply, and the final return
        // turns each of those cases, plus the string "unknown", into an empty string.
        String fwVersion = null;
        final IWoloFirmwareUpdateService updateService = mAM50HwPropsReader.getService();
        if (updateService != null) {
            try {
                fwVersion = updateService.getECVersion();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed get EC slot version: ", e);
            }
        }

        if (fwVersion != null && fwVersion.equals("unknown")) {
            fwVersion = "";
        }

        return fwVersion != null ? fwVersion : "";
    }
}
