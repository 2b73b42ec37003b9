/*
 * Shows the Ethernet screen, with a port graphic that PanelGraphic chooses for the panel type and
 * board model passed in through the start intent. It moves on to UpdatingActivity either when the
 * button is pressed or when a connectivity broadcast reports CONNECTED. The connectivity receiver
 * exists only between onResume and onPause, and ESC finishes the whole task as set up in the base
 * class.
 */
package com.norletor.dayoneupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.norletor.kappsystemupdater.R;
import com.norletor.lib.PanelGraphic.PanelGraphic;

public class EthernetActivity extends BaseActivityDOU {

    private BroadcastReceiver mConnectionStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ethernet_activity);

        // set escape exit
        setExitOnEscape(true);

        Button buttonBack = (Button) findViewById(R.id.btn_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both this button and the connection receiver forward the same board model, panel
                // type and fail count.
                startActivityAsUser(buildActivityIntent(getApplicationContext(), UpdatingActivity.class), UserHandle.CURRENT);
            }
        });

        PanelGraphic panelGraphic = new PanelGraphic(getApplicationContext());
        int layoutId = panelGraphic.getEthernetLayoutId(getPanelType(), getBoardModel());

        // A layout id of 0 means PanelGraphic has no Ethernet graphic for this panel and board,
        // and the container is left empty.
        if (layoutId != 0) {
            View panelGraphicView = panelGraphic.inflateEthernetGraphic(layoutId, null, getResources().getString(R.string.ethernet_port));
            FrameLayout panelContainer = (FrameLayout) findViewById(R.id.panel_container);
            panelContainer.addView(panelGraphicView);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter connectionStatusFilter = new IntentFilter();
        connectionStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mConnectionStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkState = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkState != null && networkState.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        Log.d("EthernetActivity", "Internet connected");
                        // Unlike EnableNetworkActivity, there is no delay here: every CONNECTED
                        // broadcast received while resumed starts UpdatingActivity at once.
                        startActivityAsUser(buildActivityIntent(getApplicationContext(), UpdatingActivity.class),  UserHandle.CURRENT);

                    } else if (networkState != null && networkState.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        Log.d("EthernetActivity", "No internet");
                    }
                }
            }
        };

        registerReceiver(mConnectionStatusReceiver, connectionStatusFilter);
    }


    @Override
    public void onPause() {
        super.onPause();

        if (mConnectionStatusReceiver != null) {
            unregisterReceiver(mConnectionStatusReceiver);
            // Clearing the field keeps a repeated onPause from unregistering the same receiver
            // twice.
            mConnectionStatusReceiver = null;
        }
    }
}
