package com.norletor.commoncommandbar.ipc;

import android.os.Bundle;
import android.os.Message;

/**
 * The bar's state from the service's message 204: whether it is sticky, and its height.
 */
public class StateChangeEvent {
    public final boolean sticky;
    public final float heightInPixels;

    private StateChangeEvent(boolean sticky, float heightInPixels) {
        this.sticky = sticky;
        this.heightInPixels = heightInPixels;
    }

    /** Null for a message without data. */
    public static StateChangeEvent parseButtonChangeMessage(Message msg) {
        Bundle data = msg.peekData();
        return data == null ? null : new StateChangeEvent(data.getBoolean("sticky"), data.getFloat("height"));
    }

    @Override
    public String toString() {
        return "StateChangeEvent{sticky=" + sticky + ", height=" + heightInPixels + '}';
    }
}
