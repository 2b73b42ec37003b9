/*
 * Declares resets for the update and download timers, a hook fed each Action, a query for the
 * current DownloadTimerLength, and shutdown.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.enums.Action;
import com.norletor.kappsystemupdater.enums.DownloadTimerLength;

public interface IInactivityManager
{
    void resetUpdateTimer();
    void resetDownloadTimer();
    void onAction(@NonNull Action action);
    @NonNull
    DownloadTimerLength getDownloadTimerLength();
    void shutdown();
}
