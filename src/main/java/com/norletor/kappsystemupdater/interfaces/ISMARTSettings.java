/*
 * Gathers device system information: a refresh request, per-component and AOSP versions, the
 * version of an EC slot binary file, the EC slot update service, the board model as a string and
 * as a BoardModel id, and the panel type with a subscription.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.utils.AM50ECSlotVersion;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.PanelGraphic.BoardModel;
import com.wolo.firmwareupdate.IWoloFirmwareUpdateService;

import java.io.File;

/**
 * Extends AutoCloseable without overriding close(), so callers of close() must handle Exception.
 */
public interface ISMARTSettings extends AutoCloseable
{
    boolean requestUpdateSystemInfo();
    /**
     * Nullable: callers must handle an absent version for the given component id.
     */
    @Nullable
    Version getComponentVersion(int component);
    @NonNull
    AospVersion getAospVersion();
    @Nullable
    AM50ECSlotVersion getECSlotBinaryVersion(@NonNull File file);
    @Nullable
    IWoloFirmwareUpdateService getECSlotUpdateService();
    @NonNull
    String getBoardModel();
    @NonNull
    BoardModel getBoardModelId();
    @NonNull
    String getPanelType();
    void subscribeForPanelType(@NonNull IPanelDetection.Callback callback);
}
