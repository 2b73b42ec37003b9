/*
 * Overlay dialog that counts down two minutes and then accepts the restart on its own. start
 * inflates the layout, refreshes its text about once a second through Utils.getProcessMessage,
 * wires not-now to cancel and restart to accept, and adds the view straight to the window manager.
 * stop removes the view and cancels the timer. Both buttons call stop before notifying the
 * handler, so the timer cannot fire afterwards.
 */
package com.norletor.kappsystemupdater.ui;

import android.content.Context;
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

public class RestartCountdownTimerDialog implements IUpdateDialog {
    RestartCountdownTimerDialog(@NonNull final Context context) {
        if (DEBUG) {
            Log.d(TAG, "create");
        }
        mContext = context;
        // Views go through this window manager rather than into an activity layout, so stop has to
        // remove them.
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void start(final IDlgFinishHandler dlgHandler) {
        if (DEBUG) {
            Log.d(TAG, "start");
        }

        // The root is null; the layout params come from Utils.buildDialogLayoutParams when the
        // view is added.
        mDialog = View.inflate(mContext, R.layout.restart_countdown_dialog_layout, null);

        final TextView text = mDialog.findViewById(R.id.text);
        final Button notNowBtn = mDialog.findViewById(R.id.button_not_now);
        final Button restartBtn = mDialog.findViewById(R.id.restart);

        // Not now holds the initial focus.
        notNowBtn.requestFocus();

        // Before the first tick, the text shows the full 120000 ms.
        text.setText(Utils.getProcessMessage(mContext, COUNTDOWN_TIMEOUT));

        // When the countdown runs out the restart is accepted automatically
        mTimer = new CountDownTimer(COUNTDOWN_TIMEOUT, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(final long millisUntilFinished) {
                text.setText(Utils.getProcessMessage(mContext, millisUntilFinished));
            }

            @Override
            public void onFinish() {
                if (DEBUG) {
                    Log.d(TAG, "onFinish");
                }
                // The view is checked for null because stop may already have removed it.
                if (mDialog != null) {
                    mWindowManager.removeView(mDialog);
                    mDialog = null;
                }
                // The handler receives null data; both accept paths pass null.
                dlgHandler.onAccepted(null);
            }
        };
        mTimer.start();

        notNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (DEBUG) {
                    Log.d(TAG, "dialog dismissed");
                }
                // stop cancels the timer first, so onFinish cannot accept after a cancel.
                stop();
                dlgHandler.onCanceled();
            }
        });
        restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (DEBUG) {
                    Log.d(TAG, "restart now");
                }
                stop();
                dlgHandler.onAccepted(null);
            }
        });

        // The view is added last, once the timer and both listeners are in place.
        mWindowManager.addView(mDialog, Utils.buildDialogLayoutParams(mContext));
    }

    @Override
    public void stop() {
        if (DEBUG) {
            Log.d(TAG, "stop");
        }
        // Both steps are null-checked, so calling stop twice, or before start, does nothing.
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
    public void setDebugText(final String debugText) {
        // This only has an effect between start and stop; outside that window, or when the layout
        // has no debug_text view, the call is ignored.
        if (mDialog != null) {
            final TextView debugTextView = mDialog.findViewById(R.id.debug_text);
            if (debugTextView != null) {
                debugTextView.setText(debugText);
            }
        }
    }

    @Nullable
    private View mDialog;
    @NonNull
    private final WindowManager mWindowManager;
    @NonNull
    private final Context mContext;
    @Nullable
    private CountDownTimer mTimer;

    private final static String TAG = RestartCountdownTimerDialog.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_DIALOGS;

    /**
     * 120_000 ms is two minutes, with a tick every 1_000 ms, so the text updates roughly once a
     * second.
     */
    private static final long COUNTDOWN_TIMEOUT = 120_000;
    private static final long COUNTDOWN_INTERVAL = 1_000;
}
