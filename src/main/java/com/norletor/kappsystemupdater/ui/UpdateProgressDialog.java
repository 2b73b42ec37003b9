/*
 * Shows a full-screen overlay, added directly to the WindowManager, with an animated progress bar
 * and a fixed message. start inflates the layout, starts the animator on the bar, sets the text
 * and adds the view; stop removes the view. Debug text is ignored.
 */
package com.norletor.kappsystemupdater.ui;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.R;
import com.norletor.kappsystemupdater.interfaces.IDlgFinishHandler;

public class UpdateProgressDialog implements IUpdateDialog {
    private static final String TAG = "UpdateProgressDialog";

    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_DIALOGS;

    private @Nullable View mDialog;
    private @NonNull final Context mContext;
    private @NonNull final WindowManager mWindowManager;
    /**
     * String resource id of the message, fixed at construction.
     */
    private int mTextStrId;

    UpdateProgressDialog(@NonNull Context context, int textStrId) {
        mContext = context;
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mTextStrId = textStrId;
    }

    @Override
    public void start(IDlgFinishHandler dlgHandler) {
        if (DEBUG) Log.d(TAG, "start");

        // Each start inflates a new view and overwrites mDialog, so a stop is expected before any
        // further start.
        mDialog = View.inflate(mContext, R.layout.progress_dialog_layout, null);

        ProgressBar progressBar = (ProgressBar)mDialog.findViewById(R.id.progressBar);
        AnimatorSet animations = (AnimatorSet)AnimatorInflater
                .loadAnimator(mContext, R.animator.progress_animator);
        animations.setTarget(progressBar);
        animations.start();

        TextView textView = (TextView)mDialog.findViewById(R.id.text);
        textView.setText(mTextStrId);

        mWindowManager.addView(mDialog, Utils.buildDialogLayoutParams(mContext));
    }

    @Override
    public void stop() {
        if (DEBUG) Log.d(TAG, "stop");
        // The null check makes stop a no-op before start or after an earlier stop.
        if (null != mDialog) {
            mWindowManager.removeView(mDialog);
            mDialog = null;
        }
    }

    @Override
    public void setDebugText(String text) {
    }
}
