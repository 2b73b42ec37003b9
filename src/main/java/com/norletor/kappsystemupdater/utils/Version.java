/*
 * Base class for comparable component versions; isSame, isNewest, isNewestOrSame and equals all
 * reduce to compareTo, so each subclass defines equality through its ordering.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.Nullable;

import java.io.Serializable;

abstract public class Version implements  Comparable<Version>, Serializable {
    public boolean isSame(Version version) { return this.compareTo(version) == 0; }
    public boolean isNewest(Version version) { return this.compareTo(version) > 0; }
    public boolean isNewestOrSame(Version version) { return this.compareTo(version) >= 0; }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Null and objects that are not Version are never equal.
        if (obj instanceof Version) {
            return isSame((Version) obj);
        }
        return false;
    }
}
