/*
 * Answers whether a file's storage is removable by asking Android's Environment, and treats a path
 * that Environment rejects as not removable.
 */
package com.norletor.kappsystemupdater.manager;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.IStorageManager;

import java.io.File;

public final class StorageManager implements IStorageManager {

    private static final String TAG = "StorageManager";

    /**
     * Indicates whether storage is removable or not
     *
     * @return true if storage is removable
     */
    @Override
    public boolean isExternalStorageRemovable(@NonNull final File file) {
        boolean removable = false;

        try {
            removable = Environment.isExternalStorageRemovable(file);
        } catch(final IllegalArgumentException iae) {
            // Environment throws IllegalArgumentException when the path is on no known storage
            // volume; the method logs it and returns false.
            Log.w(TAG, "Ignore mounted storage: " + file);
        }

        return removable;
    }
}
