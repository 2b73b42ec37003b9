/*
 * Holds the eraser thickness, 30 by default, and lets it travel as a Parcel. writeToParcel writes
 * the single float, and CREATOR rebuilds an instance by reading that float back through the
 * protected Parcel constructor. Equality and hashing both depend only on that thickness value.
 */
package com.norletor.bindings.whiteboard.tools;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Eraser properties
 */
public class EraserProperties implements Parcelable {

    /**
     * Thickness is the only state, so it is the only value that is parceled, compared and hashed.
     */
    private float _thickness = 30;

    public EraserProperties() {

    }

    @Override
    public String toString() {
        return String.format("EraserProperties{thickness=%f", _thickness);
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + ((Float) _thickness).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EraserProperties that = (EraserProperties) o;

        return _thickness == that._thickness;
    }

    protected EraserProperties(Parcel in) {
        // Must read exactly the one float that writeToParcel writes, in the same order.
        _thickness = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(_thickness);
    }

    public static final Creator<EraserProperties> CREATOR = new Creator<EraserProperties>() {
        @Override
        public EraserProperties createFromParcel(Parcel in) {
            return new EraserProperties(in);
        }

        @Override
        public EraserProperties[] newArray(int size) {
            return new EraserProperties[size];
        }
    };
}
