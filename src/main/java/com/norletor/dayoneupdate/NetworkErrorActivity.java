package com.norletor.dayoneupdate;

import android.os.Bundle;

import com.norletor.kappsystemupdater.R;

/**
 * This activity is displayed for suspected firewall issues.
 */
public class NetworkErrorActivity extends BaseActivityDOU {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Board model, panel type, fail count and the broadcast-driven exit all come from
        // BaseActivityDOU.
        setContentView(R.layout.maybe_firewall_activity);

        // set escape exit
        setExitOnEscape(true);
    }
}
