/*
 * Chooses the firmware-properties reader for the board model in SMARTBuild.MODEL and returns a new
 * instance on each create call. The readers for iQH811, iQM995, AM50 and AM40 receive the context
 * and the change notifier; the iQV811 reader takes neither. The notifier is read when create runs,
 * so setFwChangeNotifier must be called first for a reader to get it. Readers created earlier keep
 * the value they were given.
 */
package com.norletor.kappsystemupdater.factories;

import android.content.Context;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.utils.fw.AM50FwPropsReader;
import com.norletor.kappsystemupdater.utils.fw.AMX0FwPropsReader;
import com.norletor.kappsystemupdater.utils.fw.IFwChangeNotifier;
import com.norletor.kappsystemupdater.utils.fw.IFwPropsReader;
import com.norletor.kappsystemupdater.utils.fw.IQH811FwPropsReader;
import com.norletor.kappsystemupdater.utils.fw.IQM995FwPropsReader;
import com.norletor.kappsystemupdater.utils.fw.IQV811FwPropsReader;
import com.norletor.kappsystemupdater.utils.hw.AM50HwPropsReader;
import com.norletor.kappsystemupdater.utils.hw.IHwPropsReader;

public final class FwPropsReaderFactory {
    @NonNull
    private final Context mContext;
    @NonNull
    private final IHwPropsReader mHwPropsReader;
    @Nullable
    private IFwChangeNotifier mFwChangeNotifier;

    public FwPropsReaderFactory(@NonNull Context context, @NonNull IHwPropsReader hwPropsReader) {
        mContext = context;
        mHwPropsReader = hwPropsReader;
    }

    public void setFwChangeNotifier(@Nullable IFwChangeNotifier fwChangeNotifier) {
        mFwChangeNotifier = fwChangeNotifier;
    }

    @Nullable
    public IFwPropsReader create() {
        IFwPropsReader fwPropsReader;
        switch (SMARTBuild.MODEL) {
            case iQH811:
                fwPropsReader = new IQH811FwPropsReader(mContext, mFwChangeNotifier);
                break;
            case iQM995:
                fwPropsReader = new IQM995FwPropsReader(mContext, mFwChangeNotifier);
                break;
            case iQV811:
                fwPropsReader = new IQV811FwPropsReader();
                break;
            case AM50:
                // On AM50 the hardware reader given to the constructor must be an
                // AM50HwPropsReader, or this cast throws ClassCastException.
                fwPropsReader = new AM50FwPropsReader(mContext, (AM50HwPropsReader) mHwPropsReader, mFwChangeNotifier);
                break;
            case AM40:
                fwPropsReader = new AMX0FwPropsReader(mContext, mFwChangeNotifier);
                break;
            // An unrecognised model logs a warning and yields null, so callers must cope with
            // having no reader.
            default:
                fwPropsReader = null;
                Log.w(FwPropsReaderFactory.class.getSimpleName(), "Unknown board type: " + SMARTBuild.MODEL);
                break;
        }
        return fwPropsReader;
    }
}
