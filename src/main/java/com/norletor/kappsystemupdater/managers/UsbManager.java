package com.norletor.kappsystemupdater.managers;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.interfaces.IStorageManager;
import com.norletor.kappsystemupdater.interfaces.IUsbManager;
import com.norletor.kappsystemupdater.manager.StorageManager;

import java.io.File;

public final class UsbManager implements IUsbManager {

    private final IStorageManager mStorageManager;

    public UsbManager() {
        mStorageManager = new StorageManager();
    }

    /**
     * Get if the specified disk path refers to a USB disk
     *
     * @param diskPath
     *         The disk path
     *
     * @return {@code true} if the specified disk path is not null
     * and the path refers to USB otherwise {@code false}
     */
    @Override
    public boolean isUSBPath(@NonNull final String diskPath) {
        final File file = new File(diskPath);

        return mStorageManager.isExternalStorageRemovable(file);
    }

    /**
     * Get the path of USB disk from the specified intent
     *
     * @param intent
     *         The intent to get the USB disk path from
     *
     * @return The path of the USB disk if the intent has it otherwise {@code null}
     */
    public static @Nullable String getUdiskPath(@NonNull final Intent intent) {
        final Uri uri = intent.getData();

        if (uri != null) {
            return uri.getPath();
        }

        return null;
    }
}
