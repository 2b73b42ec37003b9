/*
 * Shows an update confirmation as a view added straight to the window manager, with a restart
 * button, a cancel button and an optional two-minute countdown. Each finishing path (restart
 * click, cancel click, or the countdown running out) first calls stop, which removes the view and
 * cancels the timer, and then reports to the handler. Restart and timeout both report acceptance
 * with DELAY_NONE. setDebugText has an effect only between start and stop, and stop can run
 * repeatedly because it nulls what it releases.
 */
package com.norletor.kappsystemupdater.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.R;
import com.norletor.kappsystemupdater.interfaces.IDlgFinishHandler;
import com.norletor.lib.Updater.InstallDelay;

public class UpdateConfirmDialog implements IUpdateDialog {
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_DIALOGS;

    @NonNull private final Context mContext;
    @NonNull private final WindowManager mWindowManager;
    private final boolean mShowCountdown;

    /**
     * Non-null only while the view is added; guards removeView in stop.
     */
    @Nullable private View mDialog;
    /**
     * Created only when mShowCountdown is true.
     */
    @Nullable private CountDownTimer mTimer;

    UpdateConfirmDialog(@NonNull Context context, boolean showCountdown) {
        if (DEBUG) { Log.d("UpdateConfirmDialog", "UpdateConfirmDialog"); }
        mContext = context;
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mShowCountdown = showCountdown;
    }

    @Override
    public void start(final IDlgFinishHandler dlgHandler) {
        if (DEBUG) { Log.d("UpdateConfirmDialog", "start"); }
        mDialog = View.inflate(mContext, R.layout.update_confirm_dialog_layout, null);
        final Button restartBtn = (Button)mDialog.findViewById(R.id.restart);
        final Button cancelBtn = (Button)mDialog.findViewById(R.id.cancel);
        restartBtn.requestFocus();
        restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DEBUG) { Log.d("UpdateConfirmDialog", "restart pressed"); }
                // Stopping before the callback removes the view first; the activity's onPause
                // calling stop again then finds both fields null and does nothing.
                stop();

                Bundle params = new Bundle();
                params.putInt("update_delay", InstallDelay.DELAY_NONE.toInteger());

                dlgHandler.onAccepted(params);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DEBUG) { Log.d("UpdateConfirmDialog", "cancel pressed"); }
                stop();
                dlgHandler.onCanceled();
            }
        });

        if (mShowCountdown) {
            // The dialog's main text view is reused as the countdown display.
            TextView countdownText = (TextView)mDialog.findViewById(R.id.text);
            initCountdownTimer(countdownText, dlgHandler);
        }

        // The view is added last, after the listeners and timer are in place.
        mWindowManager.addView(mDialog, Utils.buildDialogLayoutParams(mContext));
    }

    @Override
    public void stop() {
        if (DEBUG) { Log.d("UpdateConfirmDialog", "stop"); }

        if (mDialog != null) {
            mWindowManager.removeView(mDialog);
            mDialog = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void setDebugText(String text) {
        // Does nothing before start or after stop; a layout without debug_text is ignored.
        if (mDialog != null) {
            TextView debugTextView = (TextView)mDialog.findViewById(R.id.debug_text);
            if (debugTextView != null) {
                debugTextView.setText(text);
            }
        }
    }

    private void initCountdownTimer(final TextView countdownText, final IDlgFinishHandler dlgHandler) {
        // Filled before the timer starts so the full 120000 ms (two minutes) is shown at once.
        countdownText.setText(Utils.getProcessMessage(this.mContext, 120000L));
        // Ticks every 1000 ms, so the text is refreshed about once a second with the remaining
        // milliseconds.
        mTimer = new CountDownTimer(120000L, 1000L) {
            public void onTick(long millisUntilFinished) {
                countdownText.setText(Utils.getProcessMessage(UpdateConfirmDialog.this.mContext, millisUntilFinished));
            }

            // Timing out counts as acceptance with no delay, the same as pressing restart.
            public void onFinish() {
                if (DEBUG) { Log.d("UpdateConfirmDialog", "timer onFinish"); }

                stop();

                Bundle params = new Bundle();
                params.putInt("update_delay", InstallDelay.DELAY_NONE.toInteger());

                dlgHandler.onAccepted(params);
            }
        };
        mTimer.start();
    }
}
