/*
 * Holds a pen's type, colour and thickness and carries them between processes as a Parcelable.
 * writeToParcel writes an int type, an int colour and a float thickness, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.norletor.bindings.whiteboard.tools;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pen properties: its type, colour and thickness.
 */
public class PenProperties implements Parcelable {
    private int _type;
    /**
     * A pen made with the no-argument constructor is black, with thickness 30 and type 0.
     */
    private int _color = Color.BLACK;
    private float _thickness = 30;

    public PenProperties() {
    }

    public PenProperties(int type, int color, float thickness) {
        _type = type;
        _color = color;
        _thickness = thickness;
    }

    /**
     * The reads must keep the order of writeToParcel, or each field would take another field's
     * bytes.
     */
    protected PenProperties(Parcel in) {
        _type = in.readInt();
        _color = in.readInt();
        _thickness = in.readFloat();
    }

    @Override
    public String toString() {
        // %08x prints the colour as eight hex digits, so opaque black shows as ff000000.
        return String.format("PenProperties{type=%d, color=%08x, thickness=%f}", _type, _color, _thickness);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_type);
        dest.writeInt(_color);
        dest.writeFloat(_thickness);
    }

    public static final Creator<PenProperties> CREATOR = new Creator<PenProperties>() {
        @Override
        public PenProperties createFromParcel(Parcel in) {
            return new PenProperties(in);
        }

        @Override
        public PenProperties[] newArray(int size) {
            return new PenProperties[size];
        }
    };
}
