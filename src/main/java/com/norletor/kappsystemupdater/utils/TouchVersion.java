/*
 * Holds a four-number version whose parts may be separated by dots or hyphens, compared field by
 * field from major to revision. Unlike ScalerVersion, all four parts are required and toString
 * prints all of them.
 */
package com.norletor.kappsystemupdater.utils;

import android.util.Log;

public class TouchVersion extends Version {
    private static final String TAG = "TouchVersion";

    private final int mMajor;
    private final int mMinor;
    private final int mRevision;
    private final int mBuildNumber;

    protected TouchVersion(String strVersion) throws IllegalArgumentException {
        // Example: "3.1-20-4" splits into 3, 1, 20, 4; "3.1.20" has three parts and throws.
        String[] strArray = strVersion.split("\\.|-"); /* Split by [.] and [-]*/
        if (strArray.length != 4) throw new IllegalArgumentException("Invalid version format: " + strVersion);
        try {
            mMajor = Integer.parseInt(strArray[0]);
            mMinor = Integer.parseInt(strArray[1]);
            mBuildNumber = Integer.parseInt(strArray[2]);
            mRevision = Integer.parseInt(strArray[3]);
        } catch (NumberFormatException e) {
            // Non-numeric parts are rethrown as IllegalArgumentException, matching the length
            // check above.
            throw new IllegalArgumentException("Invalid version format: " + strVersion);
        }
    }

    /**
     * Returns null for a null or malformed string, logging only the malformed case.
     */
    public static TouchVersion fromString(String strVer) {
        try {
            if (strVer != null) return new TouchVersion(strVer);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "TouchVersion.fromString: ", e);
        }
        return null;
    }

    @Override
    public int compareTo(Version version) {
        // Null or a non-TouchVersion ranks below this one.
        if (version == null || !(version instanceof TouchVersion)) return 1;

        final TouchVersion lhs = this;
        final TouchVersion rhs = (TouchVersion)version;
        if (lhs.mMajor > rhs.mMajor) return 1;
        else if (lhs.mMajor == rhs.mMajor) {
            if (lhs.mMinor > rhs.mMinor) return 1;
            else if (lhs.mMinor == rhs.mMinor) {
                if (lhs.mBuildNumber > rhs.mBuildNumber) return 1;
                else if (lhs.mBuildNumber == rhs.mBuildNumber) {
                    if (lhs.mRevision > rhs.mRevision) return 1;
                    else if (lhs.mRevision == rhs.mRevision) return 0;
                }
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return  "" + mMajor + "." + mMinor + "." + mBuildNumber + "." + mRevision;
    }
}
