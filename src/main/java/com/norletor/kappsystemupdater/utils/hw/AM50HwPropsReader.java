/*
 * Gets the device part number and hardware revision from a bound firmware-update service, which
 * offers a getter for each as a string. The constructor binds, and the connection callback
 * publishes the binder through an atomic reference. With caching enabled, the callback also stores
 * both parsed values in atomic fields. Each getter returns its cached value if set, otherwise asks
 * the service live, and on a remote error, bad string or absent binder returns the base-class
 * default. close unbinds and clears the reference, after which getService returns null.
 */
package com.norletor.kappsystemupdater.utils.hw;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.utils.Utils;
import com.wolo.firmwareupdate.IWoloFirmwareUpdateService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class AM50HwPropsReader extends BaseHwPropsReader {

    @NonNull
    private final Context mContext;
    private final AtomicReference<IWoloFirmwareUpdateService> mECSlotUpdateService = new AtomicReference<>();
    /**
     * Cached part number; 0 means unset, a value parsePartNumber never produces since it only
     * accepts 1000000 to 1999999.
     */
    private final AtomicInteger mPartNumber = new AtomicInteger();
    /**
     * Cached hw revision; -1 means unset, outside the 0 to 99 that parseHwRevision accepts.
     */
    private final AtomicInteger mHwRev = new AtomicInteger(-1);
    private final ServiceConnection mWoloFirmwareUpdateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IWoloFirmwareUpdateService iWoloFirmwareUpdateService = IWoloFirmwareUpdateService.Stub.asInterface(service);
            mECSlotUpdateService.set(iWoloFirmwareUpdateService);

            // A failure on the part number skips the revision as well, leaving both getters to
            // query the service on each call.
            if (mEnableCache && iWoloFirmwareUpdateService != null) {
                cacheProperties(iWoloFirmwareUpdateService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mECSlotUpdateService.set(null);
        }
    };
    private final boolean mEnableCache;
    private boolean mBounded;

    public AM50HwPropsReader(@NonNull Context context, int defaultPartNumber, int defaultHwRev, boolean enableCache) {
        super(defaultPartNumber, defaultHwRev);

        mContext = context;
        mEnableCache = enableCache;

        Intent intent = new Intent();
        intent.setClassName("com.wolo.firmwareupdate", "com.wolo.firmwareupdate.WoloFirmwareUpdateService");
        // If binding fails, getService always returns null and every getter returns the
        // constructor defaults.
        mBounded = context.bindServiceAsUser(intent, mWoloFirmwareUpdateServiceConnection, Context.BIND_AUTO_CREATE, UserHandle.OWNER);
        if (!mBounded) {
            Log.e("AM50HwPropsReader", "Failed bound with service: com.wolo.firmwareupdate");
        }
    }

    @Override
    public void close() {
        // Guarded, so a second close does not unbind again.
        if (mBounded) {
            mContext.unbindService(mWoloFirmwareUpdateServiceConnection);
            mECSlotUpdateService.set(null);
            mBounded = false;
        }
    }

    @Override
    public int getPartNumber() {
        int partNumber = mPartNumber.get();
        if (partNumber != 0) {
            return partNumber;
        }

        IWoloFirmwareUpdateService updateService = getService();
        if (updateService != null) {
            try {
                // The live result is returned without being cached, so repeated calls without
                // caching each cost a remote call.
                String partNumberStr = updateService.getPartNumber();
                return parsePartNumber(partNumberStr);
            } catch (RemoteException e) {
                Log.e("AM50HwPropsReader", "Failed get part number: ", e);
            } catch (NumberFormatException e) {
                Log.w("AM50HwPropsReader", "Wrong part number: ", e);
            }
        } else {
            Log.w("AM50HwPropsReader", "EC slot update service is null");
        }

        return super.getPartNumber();
    }

    @Override
    public int getHwRevision() {
        int hwRev = mHwRev.get();
        if (hwRev != -1) {
            return hwRev;
        }

        IWoloFirmwareUpdateService updateService = getService();
        if (updateService != null) {
            try {
                // A RemoteException or a string failing parseHwRevision falls through to the
                // default below.
                String hwRevisionStr = updateService.getHardwareReversion();
                return parseHwRevision(hwRevisionStr);
            } catch (RemoteException e) {
                Log.e("AM50HwPropsReader", "Failed get hw revision: ", e);
            } catch (NumberFormatException e) {
                Log.w("AM50HwPropsReader", "Wrong hw revision: ", e);
            }
        } else {
            Log.w("AM50HwPropsReader", "EC slot update service is null");
        }

        return super.getHwRevision();
    }

    @Nullable
    public IWoloFirmwareUpdateService getService() {
        if (mBounded) {
            // The binder is delivered asynchronously after binding, so the reference and a 2000
            // limit go to Utils.waitBindServiceRefNonNull; a null result sends callers to the
            // defaults.
            return Utils.waitBindServiceRefNonNull(mECSlotUpdateService, 2000);
        }
        return null;
    }

    private void cacheProperties(@NonNull IWoloFirmwareUpdateService updateService) {
        try {
            mPartNumber.set(parsePartNumber(updateService.getPartNumber()));
            mHwRev.set(parseHwRevision(updateService.getHardwareReversion()));
        } catch (Exception e) {
            Log.e("AM50HwPropsReader", "Failed cache properties: " + e.getMessage());
        }
    }
}
