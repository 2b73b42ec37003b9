/*
 * Declares the contract for auto-update timing: the install delay, delays for the download trigger
 * and update timer, delay type and retry time, an enabled flag and a default download timer
 * length.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.enums.DownloadTimerLength;
import com.norletor.lib.Updater.InstallDelay;

import java.io.Closeable;

public interface IAutoUpdateManager extends Closeable
{
    int getAutoUpdateInstallDelay();
    long calcDownloadTriggerDelay(@NonNull DownloadTimerLength timer_delay);
    long calcUpdateTimerDelay();
    void clearDelayInstallUpdate();
    @NonNull
    InstallDelay getUpdateDelayType();
    long getUpdateDelayRetryTime();
    boolean isAutoUpdateEnabled();
    @NonNull
    DownloadTimerLength getDefaultDownloadTimerLength();
    /**
     * Narrows Closeable's close() so that callers need not handle an IOException.
     */
    @Override
    void close();
}
