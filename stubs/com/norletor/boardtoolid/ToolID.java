/*
 * Stand-in for the board's tool id: a tool type with its preferred colour.
 */
package com.norletor.boardtoolid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class ToolID implements Parcelable {
    private final ToolType mToolType;
    private final PreferredToolColorIndex mColorIndex;

    public ToolID(ToolType toolType, PreferredToolColorIndex colorIndex) {
        mToolType = toolType;
        mColorIndex = colorIndex;
    }

    public ToolType getToolType() {
        return mToolType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ToolID && ((ToolID) o).mToolType == mToolType && ((ToolID) o).mColorIndex == mColorIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mToolType, mColorIndex);
    }

    @Override
    public String toString() {
        return "ToolID{" + mToolType + ", " + mColorIndex + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToolType.name());
        dest.writeString(mColorIndex.name());
    }

    public static final Creator<ToolID> CREATOR = new Creator<ToolID>() {
        @Override
        public ToolID createFromParcel(Parcel in) {
            return new ToolID(ToolType.valueOf(in.readString()), PreferredToolColorIndex.valueOf(in.readString()));
        }

        @Override
        public ToolID[] newArray(int size) {
            return new ToolID[size];
        }
    };
}
