package com.norletor.kappsystemupdater.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.R;
import com.norletor.kappsystemupdater.interfaces.IDlgFinishHandler;
import com.norletor.lib.Updater.InstallDelay;

/**
 * Update dialog which shows a 2 min countdown timer before starting a device update.
 * The user can pick an install delay option; when the timer finishes the selected
 * option is accepted.
 * <br> If autoAccept is true the update is also accepted as soon as the power state
 * is reported as off.
 */
public class UpdateCountdownTimerDialog implements IUpdateDialog {
    private static final String TAG = "UpdateCountdownTimerDialog";

    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_DIALOGS;

    UpdateCountdownTimerDialog(@NonNull Context context, @NonNull InstallDelay installDelay, boolean autoAccept) {
        if (DEBUG) Log.d(TAG, "create");
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mInstallDelay = installDelay;
        mHandler = new Handler();
        mAutoAccept = autoAccept;
    }

    @Override
    public void start(final IDlgFinishHandler dlgHandler) {
        if (DEBUG) Log.d(TAG, "start");
        mDialog = View.inflate(mContext, R.layout.update_countdown_dialog_layout, null);

        // Update message
        final TextView text = (TextView) mDialog.findViewById(R.id.text);
        text.setText(Utils.getProcessMessage(mContext, 120000L));

        // Countdown dialog has spinner and accept button widgets that are used for user selection.
        final DropdownSpinner spinner = (DropdownSpinner) mDialog.findViewById(R.id.spinner_install_options);
        CharSequence[] installOptions = mContext.getResources().getTextArray(R.array.install_options_array);
        DropdownSpinner.Adapter adapter = new DropdownSpinner.Adapter(mContext,
                spinner,
                R.layout.spinner_item,
                R.id.spinner_text,
                installOptions);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        adapter.setDropDownItemVisible(0, false);    // hide the first item in the dropdown list
        spinner.setAdapter(adapter);
        if (!mAutoAccept || mInstallDelay != InstallDelay.DELAY_NONE) {
            setSelectedInstallDelay(spinner, mInstallDelay);    // prefill spinner selection
        }

        final Button acceptButton = (Button) mDialog.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptWithInstallDelay(dlgHandler, getSelectedInstallDelay(spinner));
            }
        });

        mDialog.setFocusableInTouchMode(true);
        mDialog.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "onKey: " + keyCode);
                // Move focus between spinner and accept button on pad based navigation.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        spinner.requestFocus();
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        acceptButton.requestFocus();
                        break;
                }
                return false;
            }
        });

        // Accept clicks from the adapter open the spinner.
        adapter.setOnAcceptClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinner.performClick();
            }
        });

        if (mAutoAccept) {
            // Accept the selected install delay as soon as the power state is reported as off.
            mPowerStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean state = intent.getBooleanExtra("status", false);
                    if (DEBUG) Log.d(TAG, "Power state received: " + state);
                    if (!state) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                acceptWithInstallDelay(dlgHandler, getSelectedInstallDelay(spinner));
                            }
                        });
                    }
                }
            };
            mContext.registerReceiver(mPowerStateReceiver,
                    new IntentFilter("com.android.server.smartfirmwareupdater.POWER_STATE_ON"));
        }

        mTimer = new CountDownTimer(120000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                text.setText(Utils.getProcessMessage(mContext, millisUntilFinished));
            }

            @Override
            public void onFinish() {
                if (DEBUG) Log.d(TAG, "timer onFinish");
                // Get selected delay install option on timer finish.
                acceptWithInstallDelay(dlgHandler, getSelectedInstallDelay(spinner));
            }
        };
        mTimer.start();

        mWindowManager.addView(mDialog, Utils.buildDialogLayoutParams(mContext));
    }

    @Override
    public void stop() {
        if (DEBUG) Log.d(TAG, "stop");
        if (mDialog != null) {
            mWindowManager.removeView(mDialog);
            mDialog = null;
        }
        if (mPowerStateReceiver != null) {
            mContext.unregisterReceiver(mPowerStateReceiver);
            mPowerStateReceiver = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setDebugText(String debugText) {
        if (mDialog != null) {
            TextView debugTextView = (TextView) mDialog.findViewById(R.id.debug_text);
            if (debugTextView != null) {
                debugTextView.setText(debugText);
            }
        }
    }

    /**
     * Stop the dialog and send accepted result with the install delay selection.
     * @param dlgHandler dialog handler interface to send events to
     * @param installDelay install delay interval
     */
    private void acceptWithInstallDelay(@NonNull IDlgFinishHandler dlgHandler, @NonNull InstallDelay installDelay) {
        stop();
        Bundle result = new Bundle();
        result.putInt("update_delay", installDelay.toInteger());
        dlgHandler.onAccepted(result);
    }

    /**
     * Set Spinner widget visible item based on install count-down delay value.
     * @param spinner Spinner widget which displays different options
     * @param installDelay current install count-down delay
     */
    private static void setSelectedInstallDelay(@NonNull DropdownSpinner spinner, @NonNull InstallDelay installDelay) {
        switch (installDelay) {
            case DELAY_TONIGHT:
                spinner.setSelection(2);
                break;
            case DELAY_WEEKEND:
                spinner.setSelection(3);
                break;
            case DELAY_NONE:
            case DELAY_4_HOUR:
            case DELAY_TOMORROW_NIGHT:
                spinner.setSelection(1);
                break;
            default:
                Log.w(TAG, "Not handled install delay: " + installDelay);
                spinner.setSelection(1);
        }
    }

    /**
     * Get Install delay value based on user spinner widget selection.
     * @param spinner Spinner widget which displays different options
     * @return Install delay value for current spinner selection
     */
    @NonNull
    private static InstallDelay getSelectedInstallDelay(@NonNull DropdownSpinner spinner) {
        int position = spinner.getSelectedItemPosition();
        switch (position) {
            case 2:
                return InstallDelay.DELAY_TONIGHT;
            case 3:
                return InstallDelay.DELAY_WEEKEND;
            case 0:
            case 1:
                return InstallDelay.DELAY_NONE;
            default:
                Log.w(TAG, "Unknown spinner selection: " + position);
                return InstallDelay.DELAY_NONE;
        }
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final InstallDelay mInstallDelay;
    @NonNull
    private final WindowManager mWindowManager;
    @Nullable
    private View mDialog;
    @Nullable
    private CountDownTimer mTimer;
    @Nullable
    private BroadcastReceiver mPowerStateReceiver;
    @NonNull
    private final Handler mHandler;
    private final boolean mAutoAccept;
}
