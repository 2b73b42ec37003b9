/*
 * Video input manager that only listens and reports IQ input changes through the base class; it
 * never switches inputs itself.
 */
package com.norletor.kappsystemupdater.managers.video;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.interfaces.IInactivityManager;

/**
 * Video input manager for IQx811.
 */

public final class IQx811VideoInputManager extends BaseVideoInputManager {
    public IQx811VideoInputManager(@NonNull Context context,
                                   @NonNull IInactivityManager engine,
                                   @NonNull Handler callbackHandler) {
        super(context, engine, callbackHandler);
    }

    /**
     * Since there is no switch, there is nothing to restore, and both calls leave the current
     * input as it is.
     */
    @Override
    public void switchToIqVideoInput() {
        // no-op
    }

    @Override
    public void restoreVideoInput() {
        // no-op
    }
}
