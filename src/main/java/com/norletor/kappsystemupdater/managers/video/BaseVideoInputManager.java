/*
 * Tracks the selected video input of the device's IO control manager and tells the inactivity
 * manager when the selection crosses between the IQ input and any other input. registerListener
 * starts tracking and close stops it. Subclasses decide how inputs are switched, and they may
 * widen what counts as the IQ input by overriding isIqVideoInput.
 */
package com.norletor.kappsystemupdater.managers.video;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.commonframework.SMARTIOControlManager;
import com.norletor.commonframework.VideoInput;
import com.norletor.kappsystemupdater.enums.Action;
import com.norletor.kappsystemupdater.interfaces.IInactivityManager;
import com.norletor.kappsystemupdater.interfaces.IVideoInputManager;

public abstract class BaseVideoInputManager implements IVideoInputManager {
    @NonNull
    protected final SMARTIOControlManager mManager;

    @NonNull
    protected final IInactivityManager mInactivityManager;

    @NonNull
    protected final Handler mCallbackHandler;

    /**
     * Read once in the constructor; every later comparison uses this snapshot.
     */
    @NonNull
    protected final VideoInput mIqVideoInput;

    @Nullable
    private SMARTIOControlManager.EventListener mEventListener;

    /**
     * Last input this manager has seen, used to detect crossings of the IQ boundary. It is
     * refreshed when listening starts and on each selection event.
     */
    @NonNull
    private VideoInput mCurrentVideoInput;

    BaseVideoInputManager(@NonNull Context context,
                          @NonNull IInactivityManager engine,
                          @NonNull Handler callbackHandler) {
        mManager = new SMARTIOControlManager(context);
        mInactivityManager = engine;
        mCallbackHandler = callbackHandler;
        mIqVideoInput = mManager.getIqVideoInput();
        mCurrentVideoInput = mManager.getCurrentVideoInput();
    }

    @CallSuper
    @Override
    public void close() {
        // Calling close again, or before registering, does nothing.
        if (mEventListener != null) {
            mManager.unregisterListener(mEventListener);
            mEventListener = null;
        }
    }

    @Override
    public void registerListener() {
        // The refresh runs through the callback handler, the same one given to the event listener,
        // and resyncs the stored input in case it changed after construction.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentVideoInput = mManager.getCurrentVideoInput();
                if (!isIqVideoInput(mCurrentVideoInput)) {
                    // Not on the IQ video input when listening starts:
                    // treat like we changed from IQ video input to another one.
                    mInactivityManager.onAction(Action.LEAVE_IQ_VIDEO_INPUT);
                }
            }
        });

        mEventListener = new SMARTIOControlManager.EventListener(mCallbackHandler) {
            @Override
            public void onVideoInputSelected(@NonNull VideoInput videoInput) {
                handleVideoInputSelected(videoInput);
            }
        };
        mManager.registerListener(mEventListener);
    }

    @Override
    public boolean isOnIqVideoInput() {
        return isIqVideoInput(mManager.getCurrentVideoInput());
    }

    public boolean isIqVideoInput(@NonNull VideoInput videoInput) {
        return videoInput == mIqVideoInput;
    }

    private void handleVideoInputSelected(@NonNull VideoInput videoInput) {
        // Only crossings send an action. A move from one non-IQ input to another just updates the
        // stored input, while a move onto or off the IQ input sends ENTER or LEAVE. Because
        // isIqVideoInput is overridable, in a subclass that counts NONE as IQ a move from IQ to
        // NONE sends nothing.
        if (videoInput != mCurrentVideoInput) {
            boolean isIqVideoInput = isIqVideoInput(videoInput);
            if (isIqVideoInput != isIqVideoInput(mCurrentVideoInput)) {
                mInactivityManager.onAction(isIqVideoInput ?
                        Action.ENTER_IQ_VIDEO_INPUT :
                        Action.LEAVE_IQ_VIDEO_INPUT);
            }
            mCurrentVideoInput = videoInput;
        }
    }
}
