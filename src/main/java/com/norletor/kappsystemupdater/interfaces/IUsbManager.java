package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;

public interface IUsbManager {
    /**
     * Get if the specified disk path refers to a USB disk
     *
     * @param diskPath
     *         The disk path
     *
     * @return {@code true} if the specified disk path is not null
     * and the path refers to USB otherwise {@code false}
     */
    boolean isUSBPath(@NonNull String diskPath);
}
