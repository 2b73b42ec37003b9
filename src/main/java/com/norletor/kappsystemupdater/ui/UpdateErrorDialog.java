/*
 * Shows an error overlay, added straight to the WindowManager, with a message picked by error
 * code, an optional reboot countdown and the error code string. start inflates the view and wires
 * both the text and the button so that a tap tears the dialog down and then reports onCanceled. A
 * 30 s timer rebuilds the text each second and, when it ends, removes the view and reports
 * onCanceled too. stop removes the view and cancels the timer.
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
import com.norletor.kappsystemupdater.Constants;
import com.norletor.kappsystemupdater.R;
import com.norletor.kappsystemupdater.interfaces.IDlgFinishHandler;

/**
 * Simple failed update notification dialog. Informs user about failed update with a
 * message and error code. If the failed update requires a reboot, displays a reboot
 * countdown message.
 */
final class UpdateErrorDialog implements IUpdateDialog {
    private final static String TAG = "UpdateErrorDialog";

    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_DIALOGS;

    UpdateErrorDialog(@NonNull Context context, int errorCode, boolean requireReboot) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mErrorCode = errorCode;
        mRequireReboot = requireReboot;
    }

    @Override
    public void start(final IDlgFinishHandler dlgHandler) {
        if (DEBUG) Log.d(TAG, "start");
        mDialog = View.inflate(mContext, R.layout.update_error_dialog_layout, null);

        final TextView text = (TextView) mDialog.findViewById(R.id.text);
        final Button button = (Button) mDialog.findViewById(R.id.button);
        // Shows the full 30 s at once, so the countdown text is right before the first tick
        // arrives.
        text.setText(buildErrorText(30000L));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) Log.d(TAG, "restart pressed");
                // stop runs before onCanceled so that the cancelled timer cannot later fire
                // onFinish and report onCanceled a second time.
                stop();
                dlgHandler.onCanceled();
            }
        });
        button.requestFocus();
        // Only the label depends on mRequireReboot; both labels lead to the same stop and
        // onCanceled.
        button.setText(mRequireReboot ? R.string.restart : R.string.got_it);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                dlgHandler.onCanceled();
            }
        });

        mTimer = new CountDownTimer(30000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                text.setText(buildErrorText(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                if (DEBUG) Log.d(TAG, "timer onFinish");
                // Only the view is removed here; the timer has already finished, so it has nothing
                // left to cancel.
                dismissDialog();
                dlgHandler.onCanceled();
            }
        };
        mTimer.start();

        mWindowManager.addView(mDialog, Utils.buildDialogLayoutParams(mContext));
    }

    @Override
    public void stop() {
        if (DEBUG) Log.d(TAG, "stop");
        dismissDialog();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void setDebugText(String text) {
        // Unused in this dialog
    }

    /**
     * Remove dialog from window manager.
     */
    private void dismissDialog() {
        // The null check lets stop run safely after the timer has already removed the view,
        // without a second removeView.
        if (mDialog != null) {
            mWindowManager.removeView(mDialog);
            mDialog = null;
        }
    }

    @NonNull
    private String buildErrorText(long millisecondsToReboot) {
        StringBuilder stringBuilder = new StringBuilder();
        // Error code 1 gets the out-of-space message; every other code gets the generic try-later
        // text.
        if (mErrorCode == 1) {
            stringBuilder.append(mContext.getString(R.string.update_no_space_left));
        } else {
            stringBuilder.append(mContext.getString(R.string.wrong_update_try_later));
        }

        if (mRequireReboot) {
            stringBuilder.append('\n');
            // Integer division rounds the seconds down, so 12500 ms shows as 12.
            stringBuilder.append(mContext.getString(R.string.rebooting_to_recover,
                    millisecondsToReboot / 1000));
        }

        stringBuilder.append('\n');
        stringBuilder.append(Constants.getErrorCodeString(mErrorCode));

        return stringBuilder.toString();
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final WindowManager mWindowManager;
    @Nullable
    private View mDialog;
    @Nullable
    private CountDownTimer mTimer;

    private final int mErrorCode;
    private final boolean mRequireReboot;
}
