/*
 * Reads the device part number and hardware revision from a bound system service. When the service
 * is missing or returns bad data, it falls back to the defaults held by BaseHwPropsReader. The
 * constructor starts the bind, and onServiceConnected stores the binder in an atomic reference.
 * When caching is enabled, onServiceConnected also reads both values once into atomic fields. Each
 * getter checks its cached field first, then queries the service through getService, and finally
 * defers to the base class. close unbinds and makes getService return null from then on.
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
import com.wolo.service.IWoloAM40Service;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class AM40HwPropsReader extends BaseHwPropsReader {

    @NonNull
    private final Context mContext;
    private final AtomicReference<IWoloAM40Service> mWoloService = new AtomicReference<>();
    /**
     * Cached part number; 0 marks it unset, which no parsed value can equal since parsePartNumber
     * only accepts 1000000 to 1999999.
     */
    private final AtomicInteger mPartNumber = new AtomicInteger();
    /**
     * Cached hw revision; -1 marks it unset, outside the 0 to 99 range that parseHwRevision
     * allows.
     */
    private final AtomicInteger mHwRev = new AtomicInteger(-1);
    private final ServiceConnection mWoloServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IWoloAM40Service iWoloAM40Service = IWoloAM40Service.Stub.asInterface(service);
            mWoloService.set(iWoloAM40Service);

            // If the part number read or parse throws, the revision is not cached either, and both
            // getters fall back to live queries.
            if (mEnableCache && iWoloAM40Service != null) {
                cacheProperties(iWoloAM40Service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWoloService.set(null);
        }
    };
    private final boolean mEnableCache;
    private boolean mBounded;

    public AM40HwPropsReader(@NonNull Context context, int defaultPartNumber, int defaultHwRev, boolean enableCache) {
        super(defaultPartNumber, defaultHwRev);

        mContext = context;
        mEnableCache = enableCache;

        Intent intent = new Intent();
        intent.setClassName("com.wolo.service", "com.wolo.service.WoloAM40Service");
        // When this fails, getService always returns null, so the getters return the defaults.
        mBounded = context.bindServiceAsUser(intent, mWoloServiceConnection, Context.BIND_AUTO_CREATE, UserHandle.OWNER);
        if (!mBounded) {
            Log.e("AM40HwPropsReader", "Failed bound with service: com.wolo.service");
        }
    }

    @Override
    public void close() {
        if (mBounded) {
            mContext.unbindService(mWoloServiceConnection);
            mWoloService.set(null);
            mBounded = false;
        }
    }

    @Override
    public int getPartNumber() {
        int partNumber = mPartNumber.get();
        if (partNumber != 0) {
            return partNumber;
        }

        // A value read here is returned but not stored, so without caching each call makes a fresh
        // remote query.
        IWoloAM40Service am40Service = getService();
        if (am40Service != null) {
            try {
                return parsePartNumber(am40Service.ReadWoloDataForAM40(0x03));
            } catch (RemoteException e) {
                Log.e("AM40HwPropsReader", "Failed get part number: ", e);
            } catch (NumberFormatException e) {
                Log.w("AM40HwPropsReader", "Wrong part number: ", e);
            }
        } else {
            Log.w("AM40HwPropsReader", "AM40 wolo service is null");
        }

        return super.getPartNumber();
    }

    @Override
    public int getHwRevision() {
        int hwRev = mHwRev.get();
        if (hwRev != -1) {
            return hwRev;
        }

        IWoloAM40Service am40Service = getService();
        if (am40Service != null) {
            try {
                return parseHwRevision(am40Service.ReadWoloDataForAM40(0x04));
            } catch (RemoteException e) {
                Log.e("AM40HwPropsReader", "Failed get hw revision: ", e);
            } catch (NumberFormatException e) {
                Log.w("AM40HwPropsReader", "Wrong hw revision: ", e);
            }
        } else {
            Log.w("AM40HwPropsReader", "AM40 wolo service is null");
        }

        return super.getHwRevision();
    }

    @Nullable
    public IWoloAM40Service getService() {
        if (mBounded) {
            // Passes the shared reference and a 2000 limit to Utils.waitBindServiceRefNonNull,
            // since the binder arrives asynchronously after the constructor's bind; a null result
            // sends callers to the defaults.
            return Utils.waitBindServiceRefNonNull(mWoloService, 2000);
        }
        return null;
    }

    private void cacheProperties(@NonNull IWoloAM40Service am40Service) {
        try {
            mPartNumber.set(parsePartNumber(am40Service.ReadWoloDataForAM40(0x03)));
            mHwRev.set(parseHwRevision(am40Service.ReadWoloDataForAM40(0x04)));
        } catch (Exception e) {
            Log.e("AM40HwPropsReader", "Failed cache properties: " + e.getMessage());
        }
    }
}
