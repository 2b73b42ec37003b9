/*
 * Recognises the EC slot firmware image purely by its file name; since matches() is used, the
 * whole name must match the pattern. No version is read from the name, so no update info is ever
 * produced.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AM50ECSlotFwUpdateFileFilter implements IUpdateFileFilter {
    private static final Pattern EC_SLOT_FW_PATTERN = Pattern.compile("docking_b.bin$");

    @Override
    @Nullable
    public File getNewestUpdateFile(@NonNull File[] files) {
        // Returns the first matching file in array order; when there are several candidates, none
        // is ranked by version.
        for (File file : files) {
            if (isUpdateFile(file)) {
                return file;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public UpdateInfo getUpdateFileInfo(@NonNull String fileName) {
        return null;
    }

    @Override
    public boolean isUpdateFile(@NonNull File file) {
        Matcher matcher = EC_SLOT_FW_PATTERN.matcher(file.getName());
        return matcher.matches();
    }
}
