/*
 * Recognises scaler update archives named prefix, then three dot-separated decimal numbers, then
 * ".zip", e.g. "bsq-update-1.4.20.zip" with the prefix the scaler validator uses.
 * getUpdateFileInfo turns the three numbers into a scaler version with a fourth component of 0.
 * isUpdateFile requires a parsed non-null version, and getNewestUpdateFile keeps the file whose
 * version wins the isNewest comparisons.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BSqUpdateFileFilter implements IUpdateFileFilter {
    private final String mUpdateFilenamePrefix;
    private final Pattern mUpdateFilePattern;

    public BSqUpdateFileFilter(@NonNull String updateFilenamePrefix) {
        mUpdateFilenamePrefix = updateFilenamePrefix;
        // The prefix is placed into the regex as is, so characters with regex meaning in it are
        // not matched literally.
        mUpdateFilePattern = Pattern.compile(String.format("^%1$s(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,5})\\.zip$",
                updateFilenamePrefix));
    }

    @Override
    public @Nullable File getNewestUpdateFile(@NonNull File[] files) {
        Version newestVersion = null;
        File newestUpdateFile = null;
        for (File updateFile : files) {
            // Names that don't parse or give no version are skipped, so an array with no such file
            // yields null.
            UpdateInfo updateInfo = getUpdateFileInfo(updateFile.getName());
            if (updateInfo == null || (updateInfo.version == null)) {
                continue;
            }
            if ((newestVersion == null) || (updateInfo.version.isNewest(newestVersion))) {
                newestVersion = updateInfo.version;
                newestUpdateFile = updateFile;
            }
        }
        return newestUpdateFile;
    }

    @Override
    public @Nullable UpdateInfo getUpdateFileInfo(@NonNull String fileName) {
        if (!fileName.startsWith(mUpdateFilenamePrefix)) {
            return null;
        }

        try {
            Matcher fullUpdateMatcher = mUpdateFilePattern.matcher(fileName);
            if (fullUpdateMatcher.find()) {
                int major = Integer.parseInt(fullUpdateMatcher.group(1));
                int minor = Integer.parseInt(fullUpdateMatcher.group(2));
                int buildNumber = Integer.parseInt(fullUpdateMatcher.group(3));
                // Only three components come from the name; the fourth is always 0.
                return new UpdateInfo(ScalerVersion.fromComponents(major, minor, buildNumber, 0));
            }
        } catch (NumberFormatException e) {
            Log.w("BSqUpdateFileFilter", "Failed parse version number: " + fileName, e);
        } catch (IndexOutOfBoundsException e) {
            Log.w("BSqUpdateFileFilter", "Failed parse version: " + fileName, e);
        }
        return null;
    }

    @Override
    public boolean isUpdateFile(@NonNull File file) {
        UpdateInfo info = getUpdateFileInfo(file.getName());
        return info != null && info.version != null;
    }
}
