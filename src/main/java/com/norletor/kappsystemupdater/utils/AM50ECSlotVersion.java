/*
 * Holds an EC slot firmware version as three integers read as hexadecimal, built from either a
 * compact seven-character form or a dotted form. fromString wraps the throwing constructor and
 * yields null on any rejected input. compareTo orders versions field by field, major first.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public class AM50ECSlotVersion extends Version {
    private final int mMajor;
    private final int mMinor;
    private final int mBuildNumber;

    protected AM50ECSlotVersion(@NonNull String stringVersion) throws IllegalArgumentException {
        //stringVersion is 7 chars: one leading char followed by three hex bytes
        //stringVersion is like 01.04.02

        String[] components = stringVersion.split("[.]");
        try {
            // With no dot, the string must be exactly seven characters. The first is skipped and
            // the rest is split into three two-digit hex pairs, so "v0A0310" gives 10, 3, 16.
            if (components.length == 1) {
                if (stringVersion.length() == 7) {
                    mMajor = Integer.parseInt(stringVersion.substring(1, 3), 16);
                    mMinor = Integer.parseInt(stringVersion.substring(3, 5), 16);
                    mBuildNumber = Integer.parseInt(stringVersion.substring(5, 7), 16);

                } else {
                    throw new IllegalArgumentException("Invalid version format: " + stringVersion);
                }
            }
            else if (components.length == 3) {
                // Dotted parts are also read as hex, so "10.0A.FF" gives 16, 10, 255; the width of
                // each part is not checked here.
                mMajor = Integer.parseInt(components[0], 16);
                mMinor = Integer.parseInt(components[1], 16);
                mBuildNumber = Integer.parseInt(components[2], 16);

            } else {
                throw new IllegalArgumentException("Invalid version format: " + stringVersion);
            }
        }
        catch (NumberFormatException e) {
            // Parse failures are rethrown as IllegalArgumentException, the one exception type
            // fromString catches.
            throw new IllegalArgumentException("Invalid version format: " + stringVersion);
        }
    }

    @Nullable
    public static AM50ECSlotVersion fromString(@Nullable String version) {
        if (version != null) {
            try {
                return new AM50ECSlotVersion(version);
            } catch (IllegalArgumentException e) {
                Log.e("AM50ECSlotVersion", "AM50ECSlotVersion.fromString: ", e);
            }
        }
        return null;
    }

    @Override
    public int compareTo(@Nullable Version o) {
        // A null argument, or a different Version subclass, always ranks below this one.
        if (o == null || !(o instanceof AM50ECSlotVersion)) {
            return 1;
        }

        AM50ECSlotVersion rhs = (AM50ECSlotVersion)o;
        if (this.mMajor > rhs.mMajor){
            return +1;
        }
        if (this.mMajor == rhs.mMajor){
            if (this.mMinor > rhs.mMinor) {
                return +1;
            }
            if (this.mMinor == rhs.mMinor){
                if(this.mBuildNumber > rhs.mBuildNumber){
                    return +1;
                }
                if(this.mBuildNumber == rhs.mBuildNumber){
                    return 0;
                }
            }
        }
        // Reached whenever the first differing field is smaller here.
        return -1;
    }

    @Override
    public String toString() {
        // Prints each field as two uppercase hex digits, which is the dotted form the constructor
        // accepts back.
        return String.format("%02X.%02X.%02X", mMajor, mMinor, mBuildNumber);
    }
}
