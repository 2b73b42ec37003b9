/*
 * Carries three launch values (board model, panel type and a fail count) from each activity's
 * start intent into fields, and hands them on to the next activity through intents built the same
 * way. It also holds two exit paths shared by subclasses. ESC finishes every activity of the task
 * once a subclass calls setExitOnEscape(true). While resumed, a receiver finishes them when the
 * updater's start broadcast has usbUpdate set. That receiver is made in onResume and removed in
 * onPause, so it exists only while the activity is in the foreground.
 */
package com.norletor.dayoneupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.norletor.lib.PanelGraphic.BoardModel;

/**
 * Base class for Activities of DayOneUpdate. It contains various shared members of several
 * activities.
 */
public class BaseActivityDOU extends Activity {

    private boolean mExitDayOneOnEscape;
    private BroadcastReceiver mFinishReceiver;
    private BoardModel mBoardModel;
    private String mPanelType;
    private int mFailCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        intent.putExtra("com.android.systemui.channels.SHOW_PICKER", false);
        // Extras missing from the start intent fall back to BoardModel.UNKNOWN, a null panel type
        // and a fail count of 0.
        mBoardModel = BoardModel.fromInteger(intent.getIntExtra("boardModel", BoardModel.UNKNOWN.toInteger()));
        mPanelType = intent.getStringExtra("panelType");
        mFailCount = intent.getIntExtra("failCount", 0);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // ESC closes every activity of this task, but only after a subclass has enabled it. Other
        // keys, such as back, are handled as by any activity.
        if (mExitDayOneOnEscape && keyCode == KeyEvent.KEYCODE_ESCAPE) {
            Log.i("BaseActivityDOU", "finish activity on ESC");
            finishAffinity();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getBooleanExtra("usbUpdate", false)) {
                    finishAffinity();
                }
            }
        };
        IntentFilter finishIntentFilter = new IntentFilter("com.norletor.kapp.updater.APP_STARTED");
        finishIntentFilter.setPriority(1);
        registerReceiver(mFinishReceiver, finishIntentFilter);
    }


    @Override
    protected void onPause() {
        // The null check and the clearing keep a receiver from being unregistered twice, which
        // Android rejects with an exception.
        if (mFinishReceiver != null) {
            unregisterReceiver(mFinishReceiver);
            mFinishReceiver = null;
        }
        super.onPause();
    }


    public BoardModel getBoardModel() {
        return mBoardModel;
    }


    public String getPanelType() {
        return mPanelType;
    }


    public void setExitOnEscape(boolean exitOnEscape) {
        mExitDayOneOnEscape = exitOnEscape;
    }


    /**
     * Only the local copy changes, and the new value reaches the next activity through
     * buildActivityIntent: a start intent with failCount 2 gives 3 here, and the next intent
     * carries 3.
     */
    public int increaseAndGetFailCount() {
        mFailCount++;
        return mFailCount;
    }


    public final Intent buildActivityIntent(Context context, Class clazz) {
        return buildStartIntent(context, clazz, mBoardModel, mPanelType, mFailCount);
    }


    /**
     * Static, so code without an instance can build a first intent with the same extras onCreate
     * reads. boardModel must not be null, since toInteger is called on it.
     */
    public static Intent buildStartIntent(Context context, Class clazz, BoardModel boardModel, String panelType, int failCount) {
        Intent startIntent = new Intent(context, clazz);
        startIntent.putExtra("boardModel", boardModel.toInteger());
        startIntent.putExtra("panelType", panelType);
        startIntent.putExtra("failCount", failCount);
        return startIntent;
    }
}
