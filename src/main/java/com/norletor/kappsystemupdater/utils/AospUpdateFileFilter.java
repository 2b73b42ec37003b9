/*
 * Classifies update archives by file name, behind a configurable prefix, into full OTA packages
 * carrying one version and incremental packages carrying a source and a target version.
 * getNewestUpdateFile parses every name with getUpdateFileInfo and keeps OTA packages plus those
 * incrementals that start from the running build and lead elsewhere. It returns the highest
 * version among them. The prefix is inserted into both regular expressions as is, so characters
 * with regex meaning in it act as pattern syntax.
 */
package com.norletor.kappsystemupdater.utils;

import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AospUpdateFileFilter implements IUpdateFileFilter {
    private final String mUpdateFilenamePrefix;
    private final Pattern mFullUpdateFilePattern;
    private final Pattern mIncrementalUpdateFilePattern;

    public AospUpdateFileFilter(@NonNull String updateFilenamePrefix) {
        mUpdateFilenamePrefix = updateFilenamePrefix;
        // Example with prefix "os-": "os-1.2.3.zip" matches here. The group widths allow values
        // that AospVersion later rejects, such as a major of 300.
        mFullUpdateFilePattern = Pattern.compile(String.format("^%1$s(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,5})\\.(zip|bin)$",
                updateFilenamePrefix));
        // Groups 1 to 3 hold the source version and groups 4 to 6 the target, so
        // "os-1.2.3-1.3.0.bin" goes from 1.2.3 to 1.3.0.
        mIncrementalUpdateFilePattern = Pattern.compile(String.format(
                "^%1$s(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,5})-(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,5})\\.(zip|bin)$",
                updateFilenamePrefix));
    }

    @Override
    public @Nullable File getNewestUpdateFile(@NonNull File[] files) {
        Version newestVersion = null;
        File newestUpdateFile = null;

        // The running build's version; both the same-version check and the source check for
        // incrementals are made against it.
        AospVersion currentBoardVersion = AospVersion.fromString(SMARTBuild.BUILD_VERSION_WITHOUT_PREFIX);

        for (File updateFile : files) {
            // Trace with current 1.2.3: "os-1.2.3-1.3.0.zip" is kept as 1.3.0, while
            // "os-1.2.0-1.3.0.zip" is skipped because its source differs.
            AospUpdateInfo updateInfo = getUpdateFileInfo(updateFile.getName());
            // An incremental update applies only to the version it was built from.
            if (updateInfo == null || (updateInfo.version == null) ||
                    !(updateInfo.type == UpdateType.OTA ||
                            (updateInfo.type == UpdateType.INCREMENTAL && !updateInfo.version.isSame(currentBoardVersion)
                                    && isIncrementalFrom(updateFile.getName(), currentBoardVersion)))) {
                continue;
            }
            // Running maximum over the accepted files, using isNewest against the best so far.
            if ((newestVersion == null) || (updateInfo.version.isNewest(newestVersion))) {
                newestVersion = updateInfo.version;
                newestUpdateFile = updateFile;
            }
        }
        return newestUpdateFile;
    }

    private boolean isIncrementalFrom(@NonNull String fileName, @Nullable AospVersion version) {
        Matcher matcher = mIncrementalUpdateFilePattern.matcher(fileName);
        // find() with this anchored pattern still needs the whole name to match, so a full OTA
        // name returns false here.
        if (!matcher.find()) {
            return false;
        }
        AospVersion sourceVersion = AospVersion.fromComponents(Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        // A source outside AospVersion's ranges yields null and counts as no match.
        return sourceVersion != null && sourceVersion.isSame(version);
    }

    @Override
    public @Nullable AospUpdateInfo getUpdateFileInfo(@NonNull String fileName) {
        if (!fileName.startsWith(mUpdateFilenamePrefix)) {
            return null;
        }

        try {
            Matcher fullUpdateMatcher = mFullUpdateFilePattern.matcher(fileName);
            if (fullUpdateMatcher.find()) {
                int major = Integer.parseInt(fullUpdateMatcher.group(1));
                int minor = Integer.parseInt(fullUpdateMatcher.group(2));
                int buildNumber = Integer.parseInt(fullUpdateMatcher.group(3));
                // An out-of-range component gives a null version but still returns an info object;
                // callers treat that as not an update.
                return new AospUpdateInfo(UpdateType.OTA, AospVersion.fromComponents(major, minor, buildNumber));
            } else {
                Matcher incrementalUpdateMatcher = mIncrementalUpdateFilePattern.matcher(fileName);
                if (incrementalUpdateMatcher.find()) {
                    // For incrementals the reported version is the target, not the source.
                    int major = Integer.parseInt(incrementalUpdateMatcher.group(4));
                    int minor = Integer.parseInt(incrementalUpdateMatcher.group(5));
                    int buildNumber = Integer.parseInt(incrementalUpdateMatcher.group(6));
                    return new AospUpdateInfo(UpdateType.INCREMENTAL, AospVersion.fromComponents(major, minor, buildNumber));
                }
            }
        } catch (NumberFormatException e) {
            Log.w("UpdateFileFilter", "Failed parse version number: " + fileName, e);
        } catch (IndexOutOfBoundsException e) {
            Log.w("UpdateFileFilter", "Failed parse version: " + fileName, e);
        }
        return null;
    }

    @Override
    public boolean isUpdateFile(@NonNull File file) {
        UpdateInfo info = getUpdateFileInfo(file.getName());
        return info != null && info.version != null;
    }

    public enum UpdateType {
        OTA,
        INCREMENTAL,
        NOT_AN_UPDATE,
    }

    public static final class AospUpdateInfo extends UpdateInfo {
        public final @NonNull UpdateType type;

        AospUpdateInfo(@NonNull UpdateType type, @Nullable Version version) {
            super(version);
            this.type = type;
        }

        @Override
        public String toString() {
            return version != null ? type.toString() + " " + version.toString() : "null";
        }
    }
}
