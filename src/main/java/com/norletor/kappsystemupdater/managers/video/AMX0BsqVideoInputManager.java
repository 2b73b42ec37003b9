/*
 * Video input manager that counts the NONE input as the IQ input and can switch to the IQ input
 * and later switch back. The input it leaves is remembered between the two calls, so they work in
 * pairs.
 */
package com.norletor.kappsystemupdater.managers.video;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.commonframework.VideoInput;
import com.norletor.kappsystemupdater.interfaces.IInactivityManager;

/**
 * Video input manager for AMX0BSQ
 */

@SuppressWarnings("WeakerAccess")
public final class AMX0BsqVideoInputManager extends BaseVideoInputManager {
    @Nullable
    private VideoInput mPreviousVideoInput;

    public AMX0BsqVideoInputManager(@NonNull Context context,
                                    @NonNull IInactivityManager inactivityManager,
                                    @NonNull Handler callbackHandler) {
        super(context, inactivityManager, callbackHandler);
    }

    @Override
    public boolean isIqVideoInput(@NonNull VideoInput videoInput) {
        // the "none" video input also counts as the IQ video input
        return super.isIqVideoInput(videoInput) || videoInput == VideoInput.NONE;
    }

    @Override
    public void switchToIqVideoInput() {
        // Only the first call remembers an input, and repeat calls before restore leave it
        // unchanged. If the IQ input is already selected, nothing is remembered and restore does
        // nothing. NONE does not count as IQ in this comparison.
        if (mPreviousVideoInput == null) {
            VideoInput currentVideoInput = mManager.getCurrentVideoInput();
            if (currentVideoInput != mIqVideoInput) {
                mPreviousVideoInput = currentVideoInput;
                mManager.selectVideoInput(mIqVideoInput);
            }
        }
    }

    @Override
    public void restoreVideoInput() {
        if (mPreviousVideoInput != null) {
            // If the input was changed away from IQ in the meantime, that choice is kept and only
            // the memory is cleared.
            if (mManager.getCurrentVideoInput() == mIqVideoInput) {
                mManager.selectVideoInput(mPreviousVideoInput);
            }
            mPreviousVideoInput = null;
        }
    }
}
