/*
 * Exposes the panel type string and lets a Callback subscribe to panel-detected notifications.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;

public interface IPanelDetection
{
    @NonNull
    String getPanelType();
    void subscribeForPanelType(@NonNull Callback callback);

    interface Callback
    {
        void onPanelDetected();
    }
}
