/*
 * Picks a hardware-properties reader for the running board from SMARTBuild.MODEL, giving each one
 * a fixed board part number and a hardware revision of 0. A caller builds the factory with a
 * Context, may call setEnableCache, then calls create. Only the AM40 and AM50 readers receive the
 * Context and the cache flag. An unlisted model logs a warning and gets a BaseHwPropsReader with
 * the AM40 part number.
 */
package com.norletor.kappsystemupdater.factories;

import android.content.Context;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.kappsystemupdater.utils.hw.AM40HwPropsReader;
import com.norletor.kappsystemupdater.utils.hw.AM50HwPropsReader;
import com.norletor.kappsystemupdater.utils.hw.BaseHwPropsReader;
import com.norletor.kappsystemupdater.utils.hw.IHwPropsReader;
import com.norletor.kappsystemupdater.utils.hw.IQ811HwPropsReader;
import com.norletor.kappsystemupdater.utils.hw.IQM995HwPropsReader;

public final class HwPropsReaderFactory {
    @NonNull
    private final Context mContext;
    /**
     * Starts false and is read on each create call, so setEnableCache affects only readers created
     * after it.
     */
    private boolean mEnableCache;

    public HwPropsReaderFactory(@NonNull final Context context) {
        mContext = context;
    }

    public void setEnableCache(boolean enableCache) {
        mEnableCache = enableCache;
    }

    @NonNull
    public IHwPropsReader create() {
        IHwPropsReader reader;
        // Readers get the board part number and hw revision
        switch (SMARTBuild.MODEL) {
            case AM40:
                reader = new AM40HwPropsReader(
                        mContext,
                        1029788,
                        0,
                        mEnableCache
                );
                break;
            case AM50:
                reader = new AM50HwPropsReader(
                        mContext,
                        1030624,
                        0,
                        mEnableCache
                );
                break;
            case iQH811:
                reader = new IQ811HwPropsReader(
                        1032045,
                        0
                );
                break;
            case iQM995:
                reader = new IQM995HwPropsReader(
                        1035382,
                        0
                );
                break;
            // iQV811 reuses the IQ811 reader class but passes its own part number, not the iQH811
            // one.
            case iQV811:
                reader = new IQ811HwPropsReader(
                        1032810,
                        0
                );
                break;
            // New board models land here without failing, so they silently report AM40 hardware
            // until a case is added.
            default:
                Log.w("HwPropsReaderFactory", "Unknown board type: " + SMARTBuild.MODEL + ". Use AM40 part number and hw revision");
                reader = new BaseHwPropsReader(
                        1029788,
                        0
                );
                break;
        }
        return reader;
    }
}
