/*
 * Pairs a tool id with its pen properties and carries both between processes as a Parcelable.
 * writeToParcel writes the tool id and then the pen properties as nested parcelables, and the
 * Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;

/**
 * A tool the user chose on the bar, with its pen properties.
 */
public class ToolEvent implements Parcelable {
    private final ToolID toolID;
    private final PenProperties penProperties;

    public ToolEvent(ToolID toolID, PenProperties penProperties) {
        this.toolID = toolID;
        this.penProperties = penProperties;
    }

    protected ToolEvent(Parcel in) {
        // Each nested read passes the class loader of its own type, so the platform can find the
        // ToolID and PenProperties classes while unparcelling.
        toolID = in.readParcelable(ToolID.class.getClassLoader());
        penProperties = in.readParcelable(PenProperties.class.getClassLoader());
    }

    public ToolID getToolID() {
        return toolID;
    }

    public PenProperties getPenProperties() {
        return penProperties;
    }

    @Override
    public String toString() {
        return "ToolEvent{" + toolID + ", " + penProperties + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(toolID, flags);
        dest.writeParcelable(penProperties, flags);
    }

    public static final Creator<ToolEvent> CREATOR = new Creator<ToolEvent>() {
        @Override
        public ToolEvent createFromParcel(Parcel in) {
            return new ToolEvent(in);
        }

        @Override
        public ToolEvent[] newArray(int size) {
            return new ToolEvent[size];
        }
    };
}
