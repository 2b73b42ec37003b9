/*
 * Every member, the constructor included, throws UnsupportedOperationException, so creating this
 * reader always fails and any caller that picks it must be ready to handle that exception.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class IQM995FwPropsReader implements IFwPropsReader {
    public IQM995FwPropsReader(@NonNull Context context, @Nullable IFwChangeNotifier fwChangeNotifier) {
        throw new UnsupportedOperationException("IQM995FwPropsReader - not implemented on this platform");
    }

    @NonNull
    @Override
    public int[] getFirmwareIds() {
        throw new UnsupportedOperationException("IQM995FwPropsReader - not implemented on this platform");
    }

    @Nullable
    @Override
    public String getFirmwareVersion(int firmwareId) {
        throw new UnsupportedOperationException("IQM995FwPropsReader - not implemented on this platform");
    }
}
