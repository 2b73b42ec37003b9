package com.norletor.kappsystemupdater.interfaces;

public interface IUsbUpdateManager
{
    /**
     * Receives the drive path as a string; no nullability contract is given.
     */
    void onUsbDrivePlugged(String pathToUsbDrive);

    void shutDown();
}
