/*
 * Reads a small version file and extracts a version string whose format depends on the upgrade
 * type. readString loads the whole file as trimmed text, and readVersion passes it to one per-type
 * parser. A missing or empty path, a missing file, a read error, an unhandled type or text with no
 * matching marker all end in an empty string.
 */
package com.obvenia.upgrade.utils;

import android.text.TextUtils;

import com.obvenia.upgrade.model.UpgradeType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.PatternSyntaxException;

public class VersionUtils {
    private VersionUtils() {

    }

    /**
     * EMR takes the bracketed text and then its third dash-separated field. MCU drops the "0x"
     * prefix, HOME_TOUCH keeps it, and TOUCH returns the bracketed text unchanged.
     */
    public static String readVersion(String versionPath, UpgradeType type) {
        String versionInfo = readString(versionPath);
        CommonLog.i("[" + type + "] versionInfo = " + versionInfo);
        if (!TextUtils.isEmpty(versionInfo)) {
            switch (type) {
                case EMR:
                    return splitEmrVersion(getVersion(versionInfo));
                case MCU:
                    return getMcuVersion(versionInfo);
                case HOME_TOUCH:
                    return getHomeTouchVersion(versionInfo);
                case TOUCH:
                    return getVersion(versionInfo);
                default:
                    return "";
            }
        }
        return "";
    }

    /**
     * For "A-B-C-D" this returns "C". Text with fewer than three dash parts is returned unchanged,
     * and empty input gives "".
     */
    public static String splitEmrVersion(String version) {
        if (!TextUtils.isEmpty(version)) {
            String[] args = null;
            try {
                args = version.split("-");
            } catch (PatternSyntaxException e) {
                CommonLog.e(e);
            }
            if (null == args || args.length < 3) {
                return version;
            }
            return args[2];
        }
        return "";
    }

    /**
     * Returns the text after the first "0x" (or, if none, "0X"): "ver 0x1A2B" gives "1A2B".
     */
    private static String getMcuVersion(String versionInfo) {
        int pos = versionInfo.indexOf("0x");
        if (-1 == pos) {
            pos = versionInfo.indexOf("0X");
        }
        int len = versionInfo.length();
        if (-1 != pos && len >= pos + 2) {
            pos = pos + 2;
        }
        if (-1 != pos) {
            return versionInfo.substring(pos);
        } else {
            return "";
        }
    }

    /**
     * Unlike the MCU parser, this keeps the prefix: "ver 0x1A2B" gives "0x1A2B".
     */
    private static String getHomeTouchVersion(String versionInfo) {
        int pos = versionInfo.indexOf("0x");
        if (-1 == pos) {
            pos = versionInfo.indexOf("0X");
        }
        if (-1 != pos) {
            return versionInfo.substring(pos);
        } else {
            return "";
        }
    }

    /**
     * Uses the first '[' and the first ']': "fw [1-2-3] ok" gives "1-2-3". If the first ']' comes
     * before the first '[', the result is "".
     */
    private static String getVersion(String versionInfo) {
        int startIndex = versionInfo.indexOf('[');
        int endIndex = versionInfo.indexOf(']');
        if (-1 != startIndex && -1 != endIndex && endIndex > startIndex) {
            return versionInfo.substring(startIndex + 1, endIndex);
        }
        return "";
    }

    /**
     * The buffer is sized from the file length, and a single read fills it. A short read is only
     * logged, and trim then drops the unfilled trailing zero bytes along with any whitespace.
     */
    private static String readString(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                byte[] buffer = new byte[(int) file.length()];
                FileInputStream inputStream = null;
                try {
                    try {
                        inputStream = new FileInputStream(file);
                    } catch (IOException e) {
                        CommonLog.e(e);
                        return "";
                    }
                    int size = inputStream.read(buffer);
                    if (size != buffer.length) {
                        CommonLog.e("Error reading file(" + path + "), wrong buffer length.");
                    }
                    // The bytes are decoded with the platform default charset.
                    return new String(buffer).trim();
                } catch (IOException e) {
                    CommonLog.e(e);
                    return "";
                } finally {
                    // Runs on every path after the open attempt, including the early returns, so
                    // the stream is always released.
                    closeQuietly(inputStream);
                }
            }
            return "";
        } else {
            return "";
        }
    }

    /**
     * Close failures are logged rather than thrown, so they cannot replace the value already being
     * returned.
     */
    private static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                CommonLog.e(e);
            }
        }
    }
}
