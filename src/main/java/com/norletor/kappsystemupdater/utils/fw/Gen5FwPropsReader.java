/*
 * Reads touch and scaler firmware versions for the Gen5 panel from a system binder service looked
 * up by name. The constructor fails when the service is missing, so every instance holds a service
 * reference. Both reads turn a null reply, the string "N/A" or a remote failure into an empty
 * string, and ids other than 1 and 2 return null.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.content.Context;
import android.os.IBinder;
import android.os.ISMARTSettingsGen5Service;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public final class Gen5FwPropsReader implements IFwPropsReader {
    private static final String TAG = "Gen5FwPropsReader";

    // touch, scaler
    private static final int[] SUPPORT_FIRMWARE_IDS = {1, 2};

    @NonNull
    private final ISMARTSettingsGen5Service mService;

    public Gen5FwPropsReader(@NonNull Context context) {
        // getSystemService returns an Object that is cast to IBinder and wrapped by the AIDL stub;
        // a null binder gives a null interface, which the check below turns into an exception.
        mService = ISMARTSettingsGen5Service.Stub.asInterface((IBinder) context.getSystemService("SMARTSettingsGen5Service"));
        if (mService == null) {
            throw new UnsupportedOperationException("Smart settings gen5 service is unavailable for this platform");
        }
    }

    @NonNull
    @Override
    public int[] getFirmwareIds() {
        return SUPPORT_FIRMWARE_IDS;
    }

    @Nullable
    @Override
    public String getFirmwareVersion(int firmwareId) {
        switch (firmwareId) {
            case 1:
                return getTouchVersion();
            case 2:
                return getScalarVersion();
            default:
                return null;
        }
    }

    @NonNull
    private String getTouchVersion() {
        String touchVersion = "";
        // If the call throws, the assignment never happens and the empty-string default is
        // returned after logging.
        try {
            touchVersion = mService.getTouchControllerFirmwareVersion();
            if (touchVersion == null || touchVersion.equals("N/A")) {
                touchVersion = "";
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed read touch version: ", e);
        }
        return touchVersion;
    }

    @NonNull
    private String getScalarVersion() {
        String scalerVersion = "";
        try {
            scalerVersion = mService.getScalarFirmwareVersion();
            if (scalerVersion == null || scalerVersion.equals("N/A")) {
                scalerVersion = "";
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed read scalar version: ", e);
        }
        return scalerVersion;
    }
}
