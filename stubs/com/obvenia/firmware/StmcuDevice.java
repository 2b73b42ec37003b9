/*
 * Stand-in for the MCU's native channel (a device): each message is logged and goes nowhere.
 */
package com.obvenia.firmware;

import android.util.Log;

import java.util.Arrays;

public final class StmcuDevice {
    private StmcuDevice() {
    }

    public static int native_send(byte type, byte command, byte index, byte[] data) {
        Log.i("StmcuDevice", "send " + type + " " + command + " " + index + " " + Arrays.toString(data));
        return 0;
    }
}
