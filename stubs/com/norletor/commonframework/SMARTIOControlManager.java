/*
 * Stand-in for the display's video input control (a host): the current input is kept in this
 * application, starts on the iQ input, and each selection tells the listeners on their handlers.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SMARTIOControlManager {
    private static Display sDisplay;
    private final Display mDisplay;

    /** The display's state, one per application. */
    private static final class Display {
        final Context mContext;
        volatile VideoInput mInput = VideoInput.IQ;
        final List<EventListener> mListeners = new CopyOnWriteArrayList<>();

        Display(Context context) {
            mContext = context;
        }
    }

    public SMARTIOControlManager(Context context) {
        synchronized (SMARTIOControlManager.class) {
            if (sDisplay == null || sDisplay.mContext != context.getApplicationContext()) {
                sDisplay = new Display(context.getApplicationContext());
            }
            mDisplay = sDisplay;
        }
    }

    public VideoInput getIqVideoInput() {
        return VideoInput.IQ;
    }

    public VideoInput getCurrentVideoInput() {
        return mDisplay.mInput;
    }

    public void selectVideoInput(final VideoInput input) {
        mDisplay.mInput = input;
        for (final EventListener listener : mDisplay.mListeners) {
            listener.mHandler.post(() -> listener.onVideoInputSelected(input));
        }
    }

    public void registerListener(EventListener listener) {
        mDisplay.mListeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        mDisplay.mListeners.remove(listener);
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
