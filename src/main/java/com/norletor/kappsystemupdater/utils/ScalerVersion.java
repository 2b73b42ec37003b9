package com.norletor.kappsystemupdater.utils;

import android.util.Log;

public class ScalerVersion extends Version {
    private static final String TAG = "ScalerVersion";

    private final int mMajor;
    private final int mMinor;
    private final int mRevision;
    private final int mBuildNumber;


    /**
     * Parameter order is build number before revision, which differs from the field declaration
     * order.
     */
    protected ScalerVersion(int major, int minor, int buildNum, int revision) {
        mMajor = major;
        mMinor = minor;
        mBuildNumber = buildNum;
        mRevision = revision;
    }

    protected ScalerVersion(String strVersion) throws IllegalArgumentException {
        String[] strArray = strVersion.split("[.]");
        if (strArray.length < 3 || strArray.length > 4) throw new IllegalArgumentException("Invalid version format: " + strVersion);
        try {
            mMajor = Integer.parseInt(strArray[0]);
            mMinor = Integer.parseInt(strArray[1]);
            mBuildNumber = Integer.parseInt(strArray[2]);
            mRevision = (strArray.length == 4) ? Integer.parseInt(strArray[3]) : 0;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version format: " + strVersion);
        }
    }


    /**
     * Returns null for a null string or a malformed one, logging only the malformed case.
     */
    public static ScalerVersion fromString(String strVer) {
        try {
            if (strVer != null) return new ScalerVersion(strVer);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ScalerVersion.fromString: ", e);
        }
        return null;
    }


    public static ScalerVersion fromComponents(int major, int minor, int buildNum, int revision) {
        return new ScalerVersion(major, minor, buildNum, revision);
    }

    @Override
    public int compareTo(Version version) {
        // Null or a different Version subclass ranks below this one, so 1 is returned.
        if (version == null || !(version instanceof ScalerVersion)) return 1;

        final ScalerVersion lhs = this;
        final ScalerVersion rhs = (ScalerVersion)version;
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
        String version = "" + mMajor + "." + mMinor + "." +  mBuildNumber;
        // Revision is printed only when positive.
        if (mRevision > 0) version += "." + mRevision;
        return version;
    }
}
