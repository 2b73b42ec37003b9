/*
 * Returns a panel detector only on AMx boards, where an AMX0FwPropsReader built with the context
 * and a null second argument serves as the IPanelDetection. Other models get null, so callers must
 * check the result.
 */
package com.norletor.kappsystemupdater.factories;

import android.content.Context;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.interfaces.IPanelDetection;
import com.norletor.kappsystemupdater.utils.fw.AMX0FwPropsReader;

public final class PanelDetectionFactory {
    @NonNull
    private final Context mContext;

    public PanelDetectionFactory(@NonNull final Context context) {
        mContext = context;
    }

    @Nullable
    public IPanelDetection create() {
        if (SMARTBuild.MODEL.isAMx()) {
            return new AMX0FwPropsReader(mContext, null);
        } else {
            return null;
        }
    }
}
