/*
 * Represents an AOSP build version as one 32-bit int: major in the top byte, minor in the next
 * byte, build number in the low 16 bits. Versions come from a decimal dotted string, from three
 * components, or straight from a packed int such as an OTA header field. The string and component
 * paths check ranges, and fromString and fromComponents turn a rejection into null. Comparing the
 * packed ints orders by major, then minor, then build.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public class AospVersion extends Version {
    private final int mVersion;

    @NonNull
    public static final AospVersion ZERO = fromPackedInt(0x00000000);

    protected AospVersion(int version) {
        mVersion = version;
    }

    protected AospVersion(int major, int minor, int buildNumber) throws IllegalArgumentException {
        mVersion = packComponents(major, minor, buildNumber);
    }

    @Nullable
    public static AospVersion fromString(@Nullable String version) {
        if (version != null) {
            try {
                return new AospVersion(version);
            } catch (IllegalArgumentException e) {
                Log.e("AospVersion", "AospVersion.fromString: ", e);
            }
        }
        return null;
    }

    @Nullable
    public static AospVersion fromComponents(int major, int minor, int buildNumber) {
        try {
            return new AospVersion(major, minor, buildNumber);
        } catch (IllegalArgumentException e) {
            Log.e("AospVersion", "AospVersion.fromComponents: ", e);
            return null;
        }
    }

    @NonNull
    public static AospVersion fromPackedInt(int version) {
        // No range check here: every int is a valid packed value, so this never fails.
        return new AospVersion(version);
    }

    @Override
    public int compareTo(@Nullable Version o) {
        if (o == null || !(o instanceof AospVersion)) {
            return 1;
        }

        AospVersion rhs = (AospVersion)o;
        // Unsigned, so a major of 128 or more still ranks above a smaller one.
        return Integer.compareUnsigned(this.mVersion, rhs.mVersion);
    }

    protected AospVersion(@NonNull String stringVersion) throws IllegalArgumentException {
        //stringVersion is xx.xx.xxxxx
        //stringVersion is like 1.2.3
        String[] components = stringVersion.split("[.]");
        if (components.length != 3) {
            throw new IllegalArgumentException("Invalid version format: " + stringVersion);
        }
        try {
            int major = Integer.parseInt(components[0]);
            int minor = Integer.parseInt(components[1]);
            int buildNumber = Integer.parseInt(components[2]);
            mVersion = packComponents(major, minor, buildNumber);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version format: " + stringVersion);
        }
    }

    public int getMajor() {
        // Masking after the shift drops the sign bits that an arithmetic shift copies in when
        // major is 128 or more.
        return (mVersion >> 24) & 0xFF;
    }

    public int getMinor() {
        return (mVersion >> 16) & 0xFF;
    }

    public int getBuildNumber() {
        return (mVersion) & 0xFFFF;
    }

    private static int packComponents(int major, int minor, int buildNumber) throws IllegalArgumentException {
        if ((major < 0) || (major > 0xFF)) {
            throw new IllegalArgumentException("Invalid version major: " + major);
        }
        if ((minor < 0) || (minor > 0xFF)) {
            throw new IllegalArgumentException("Invalid version minor: " + minor);
        }
        if ((buildNumber < 0) || (buildNumber > 0xFFFF)) {
            throw new IllegalArgumentException("Invalid version build number: " + buildNumber);
        }
        // Example: 1.2.3 packs to 0x01020003; the range checks above keep the fields from
        // overlapping.
        return ((major << 24) | (minor << 16) | buildNumber);
    }

    @Override
    public String toString() {
        // Decimal dotted form, which fromString parses back.
        return getMajor() + "." + getMinor() + "." + getBuildNumber();
    }
}
