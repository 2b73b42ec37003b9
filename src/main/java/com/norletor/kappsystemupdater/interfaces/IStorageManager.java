/*
 * Abstracts the check of whether a given file's storage is removable.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;

import java.io.File;

public interface IStorageManager {
    boolean isExternalStorageRemovable(@NonNull File file);
}
