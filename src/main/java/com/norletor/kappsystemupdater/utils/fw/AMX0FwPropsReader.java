/*
 * Picks a firmware reader from the board's device type and forwards id and version queries to it.
 * The constructor creates the board settings, subscribes a product-id listener with this object as
 * its callback, then picks the reader for the current type. When the product id changes,
 * onPanelDetected reruns the selection, fires the one-shot panel callback if one is waiting, and
 * tells the change notifier that the firmware list changed. Until a "Gen5" or "BSq" type is seen,
 * no reader exists and queries return an empty id list and null versions.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.kappsystemupdater.interfaces.IPanelDetection;

import java.util.concurrent.atomic.AtomicReference;

public class AMX0FwPropsReader implements IFwPropsReader, IPanelDetection, IPanelDetection.Callback {
    private static final String TAG = "AMX0FwPropsReader";

    private static final int[] EMPTY_FIRMWARE_IDS = new int[0];

    @NonNull
    private final AtomicReference<Callback> mCallback = new AtomicReference<>();

    @NonNull
    private final Context mContext;

    @NonNull
    private final SMARTBoardSettings mBoardSettings;

    @Nullable
    private final IFwChangeNotifier mFwChangeNotifier;

    @NonNull
    private final AMX0BoardPIDListener mBoardPIDListener;

    @Nullable
    private IFwPropsReader mPanelPropsReader;

    public AMX0FwPropsReader(@NonNull Context context, @Nullable IFwChangeNotifier notifier) {
        mContext = context;
        // Construction fails with UnsupportedOperationException when board settings cannot be
        // created, so an instance always has settings.
        final SMARTBoardSettings boardSettings = SMARTBoardSettings.create(context);
        if (boardSettings != null) {
            mBoardSettings = boardSettings;
        } else {
            throw new UnsupportedOperationException("Smart BSq settings service is unavailable for this platform");
        }
        mFwChangeNotifier = notifier;
        mBoardPIDListener = new AMX0BoardPIDListener(mBoardSettings, this);
        mBoardPIDListener.registerListener();
        initWithPanelType(getPanelType());
    }

    @NonNull
    @Override
    public int[] getFirmwareIds() {
        return mPanelPropsReader != null
                ? mPanelPropsReader.getFirmwareIds()
                : EMPTY_FIRMWARE_IDS;
    }

    @Nullable
    @Override
    public String getFirmwareVersion(int firmwareId) {
        return mPanelPropsReader != null
                ? mPanelPropsReader.getFirmwareVersion(firmwareId)
                : null;
    }

    @Override
    public void onPanelDetected() {
        final String panelType = getPanelType();
        Log.d(TAG, "onPanelDetected: " + panelType);
        initWithPanelType(panelType);
        notifyPanelDetected();
        notifyFirmwareListChanged();
    }

    @Override
    public void subscribeForPanelType(@NonNull Callback callback) {
        mCallback.set(callback);
        // A type of "N/A" means no panel is known yet, so the callback stays stored until
        // onPanelDetected; otherwise it fires at once and is cleared.
        if (!getPanelType().equals("N/A")) {
            notifyPanelDetected();
        }
    }

    private void initWithPanelType(@NonNull String panelType) {
        // Any other type leaves the previous reader in place, which on the first call is null.
        // Gen5FwPropsReader throws when its service is missing, and that exception propagates out
        // of the constructor or onPanelDetected.
        if ("Gen5".equals(panelType)) {
            mPanelPropsReader = new Gen5FwPropsReader(mContext);
        } else if ("BSq".equals(panelType)) {
            mPanelPropsReader = new BSqFwPropsReader(mBoardSettings, mFwChangeNotifier);
        }
    }

    @NonNull
    @Override
    public String getPanelType() {
        return mBoardSettings.getDeviceType();
    }

    private void notifyFirmwareListChanged() {
        if (mFwChangeNotifier != null) {
            mFwChangeNotifier.onFwListChanged();
        }
    }

    private void notifyPanelDetected() {
        final Callback callback = mCallback.getAndSet(null);
        if (callback != null) {
            callback.onPanelDetected();
        }
    }
}
