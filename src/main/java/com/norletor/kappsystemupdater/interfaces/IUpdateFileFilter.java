/*
 * Recognizes update files: parses a file name into UpdateInfo, tests a File, and picks the newest
 * file from an array; both the parse and the pick may return null.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.utils.Version;

import java.io.File;

public interface IUpdateFileFilter
{
    @Nullable
    UpdateInfo getUpdateFileInfo(@NonNull String fileName);

    boolean isUpdateFile(@NonNull File file);

    @Nullable
    File getNewestUpdateFile(@NonNull File[] files);

    class UpdateInfo
    {
        @Nullable
        public final Version version;

        public UpdateInfo(@Nullable Version version)
        {
            this.version = version;
        }

        /**
         * Prints "null" when there is no version, so logging an UpdateInfo that has no version
         * avoids a NullPointerException.
         */
        public String toString()
        {
            return null == version ? "null" : version.toString();
        }
    }
}
