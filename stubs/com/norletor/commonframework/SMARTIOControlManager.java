/*
 * Stand-in for the display's video input control (a host): the current input is kept in this
 * process, starts on the iQ input, and each selection tells the listeners on their handlers.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SMARTIOControlManager {
    private static volatile VideoInput sCurrentInput = VideoInput.IQ;
    private static final List<EventListener> sListeners = new CopyOnWriteArrayList<>();

    public SMARTIOControlManager(Context context) {
    }

    public VideoInput getIqVideoInput() {
        return VideoInput.IQ;
    }

    public VideoInput getCurrentVideoInput() {
        return sCurrentInput;
    }

    public void selectVideoInput(final VideoInput input) {
        sCurrentInput = input;
        for (final EventListener listener : sListeners) {
            listener.mHandler.post(() -> listener.onVideoInputSelected(input));
        }
    }

    public void registerListener(EventListener listener) {
        sListeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        sListeners.remove(listener);
    }

    public static class EventListener {
        private final Handler mHandler;

        public EventListener(Handler handler) {
            mHandler = handler;
        }

        public void onVideoInputSelected(VideoInput videoInput) {
        }
    }
}
