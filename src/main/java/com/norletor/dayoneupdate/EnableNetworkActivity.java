/*
 * Lets the user pick Wi-Fi or Ethernet and moves on to UpdatingActivity once a connection exists.
 * onCreate turns Wi-Fi on, enables the ESC exit and wires two buttons: Ethernet opens
 * EthernetActivity, and Wi-Fi opens the system network picker for a result. Two paths lead on.
 * onActivityResult starts UpdatingActivity if Wi-Fi is connected when the picker returns, and
 * while resumed a connectivity receiver schedules the same start five seconds after a CONNECTED
 * broadcast. The shared Handler holds that pending start, and onPause cancels it together with the
 * receiver.
 */
package com.norletor.dayoneupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.R;
import com.norletor.kappsystemupdater.manager.NetworkManager;
import com.norletor.kappsystemupdater.ui.ButtonWithFont;

/**
 * This activity lets the user connect the board through Wi-Fi or Ethernet.
 */
public class EnableNetworkActivity extends BaseActivityDOU {

    /**
     * Each flag needs DEBUG_LOG as well, so logging here is off unless both of its build flags are
     * true.
     */
    private static final boolean DEBUG_UI = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_ACTIVITIES;
    private static final boolean DEBUG_FLOW = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_AUTO_UPDATE;
    private static final String TAG = "EnableNetworkActivity";

    private BroadcastReceiver mConnectionStatusReceiver;
    private Handler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (DEBUG_UI) {
            Log.d(TAG, "onCreate");
        }
        super.onCreate(savedInstanceState);
        // Created on the main thread in onCreate, so the delayed start in handleInternetConnected
        // runs there. onPause and each new CONNECTED broadcast clear its queue.
        mHandler = new Handler();
        setContentView(R.layout.to_check_for_update_activity);

        ButtonWithFont btnWiFi = (ButtonWithFont) findViewById(R.id.btn_wifi);
        ButtonWithFont btnEthernet = (ButtonWithFont) findViewById(R.id.btn_ethernet);

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // Wi-Fi is switched on as soon as the screen is created, before the user picks either
        // button.
        wifi.setWifiEnabled(true);

        // set escape exit
        setExitOnEscape(true);

        btnEthernet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (DEBUG_FLOW) {
                    Log.d(TAG, "on click on ethernet btn");
                }

                // The next activity receives the same board model, panel type and fail count this
                // one was started with.
                startActivityAsUser(buildActivityIntent(EnableNetworkActivity.this, EthernetActivity.class), UserHandle.CURRENT);
            }
        });

        btnWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DEBUG_FLOW) {
                    Log.d(TAG, "on click on wifi btn");
                }
                startWifiActivityForResult();
            }
        });
    }


    @Override
    public void onResume() {
        if (DEBUG_UI) {
            Log.d(TAG, "onResume");
        }
        super.onResume();

        IntentFilter connectionStatusFilter = new IntentFilter();
        connectionStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Only CONNECTED leads anywhere. DISCONNECTED is logged, and any other detailed state, or
        // a broadcast without network info, is ignored.
        mConnectionStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkState = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkState != null && networkState.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

                        if (DEBUG_FLOW) {
                            Log.d(TAG, "Internet connected");
                        }

                        handleInternetConnected(context);

                    } else if (networkState != null && networkState.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        if (DEBUG_FLOW) {
                            Log.d(TAG, "No internet");
                        }
                    }
                }
            }
        };

        registerReceiver(mConnectionStatusReceiver, connectionStatusFilter);
    }


    @Override
    public void onPause() {
        if (DEBUG_UI) {
            Log.d(TAG, "onPause");
        }
        super.onPause();

        if (mConnectionStatusReceiver != null) {
            unregisterReceiver(mConnectionStatusReceiver);
        }

        // Drops a pending delayed start, so leaving this screen within five seconds of a
        // connection does not launch UpdatingActivity afterwards.
        mHandler.removeCallbacksAndMessages(null);
    }


    public void startWifiActivityForResult() {
        final String wifiActivity = "android.net.wifi.PICK_WIFI_NETWORK";
        Intent i = new Intent(wifiActivity);
        i.putExtra(getResources().getString(R.string.WIFI_SHOW_SKIP), false); // could show a skip button
        i.putExtra(getResources().getString(R.string.WIFI_SHOW_BUTTONS), true);
        i.putExtra(getResources().getString(R.string.WIFI_ENABLE_NEXT), true);
        i.putExtra(getResources().getString(R.string.WIFI_FIRST_RUN), true);
        i.putExtra("com.android.systemui.channels.SHOW_PICKER", false);
        i.putExtra(getResources().getString(R.string.WIFI_SHOW_NEXT), false);
        // If the settings package or its string cannot be found, only the custom back text is left
        // out and the picker is still started.
        try {
            // load translation from settings
            final Resources settingsResources = getPackageManager().getResourcesForApplication("com.android.settings");
            // getIdentifier returns 0 when the name is absent, and getString(0) then throws
            // Resources.NotFoundException, which the catch below handles.
            final int strId = settingsResources.getIdentifier("lockpattern_continue_button_text", "string", "com.android.settings");
            final String keepText = settingsResources.getString(strId);
            if (keepText != null) {
                i.putExtra("extra_prefs_set_back_text", keepText);
            } else {
                Log.w(TAG, "cannot load CONTINUE string from resources");
            }
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Log.e(TAG, "cannot load CONTINUE string from resources", e);
        }

        // The request code is a resource integer, so onActivityResult can match it with the same
        // lookup.
        startActivityForResult(i, getResources().getInteger(R.integer.WIFI_RESULT));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == getResources().getInteger(R.integer.WIFI_RESULT)) {
            if (DEBUG_FLOW) {
                Log.d(TAG, "WIFI_RESULT=" + resultCode);
            }
            NetworkManager networkManager = new NetworkManager(this);
            // resultCode is only logged, and the next step depends on whether Wi-Fi is actually
            // connected. A picker closed with back still proceeds when Wi-Fi is up; otherwise
            // nothing happens and this screen stays shown.
            if (networkManager.hasNetworkConnection(ConnectivityManager.TYPE_WIFI)) {

                startActivityAsUser(buildActivityIntent(this, UpdatingActivity.class), UserHandle.CURRENT);
            }
        }
    }


    /**
     * Restarts a five second countdown to UpdatingActivity on each call, so a burst of CONNECTED
     * broadcasts starts it only once: broadcasts at 0 s and 2 s cancel the first post and start
     * the activity at 7 s.
     */
    private void handleInternetConnected(final Context context) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivityAsUser(buildActivityIntent(context, UpdatingActivity.class), UserHandle.CURRENT);
            }
        }, 5000L);
    }
}
