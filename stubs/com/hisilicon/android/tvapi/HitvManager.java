/*
 * Stand-in for the vendor TV API (a host): the small boards' versions are the system properties
 * sys.hitv.<board>_version that a run sets, and the OTA I2C switch is kept in this process.
 */
package com.hisilicon.android.tvapi;

import android.os.SystemProperties;
import android.util.Log;

public final class HitvManager {
    private static final HitvManager sInstance = new HitvManager();

    private final CusEx mCusEx = new CusEx() {
        @Override
        public String cusGetTypec1FL7102Version() {
            return version("typec1_fl7102");
        }

        @Override
        public String cusGetTypec2FL7102Version() {
            return version("typec2_fl7102");
        }

        @Override
        public String cusGetTypecPS186Version() {
            return version("typec_ps186");
        }

        @Override
        public String cusGetDPPS186Version() {
            return version("dp_ps186");
        }

        @Override
        public boolean cusSetOtaIICEnale(boolean enable) {
            Log.i("HitvManager", "OTA I2C " + (enable ? "enabled" : "disabled"));
            return true;
        }
    };

    public static HitvManager getInstance() {
        return sInstance;
    }

    public CusEx getCusEx() {
        return mCusEx;
    }

    private static String version(String board) {
        return SystemProperties.get("sys.hitv." + board + "_version", null);
    }
}
