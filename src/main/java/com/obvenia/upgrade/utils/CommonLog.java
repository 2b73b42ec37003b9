/*
 * Static logging helpers that write to Android's Log under one shared tag. Info and error messages
 * are dropped when null or empty, and the debug method writes nothing at all.
 */
package com.obvenia.upgrade.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * @ClassName: CommonLog
 * @Description: 公共Log工具类
 */

public class CommonLog {

    private static final String TAG = "UpgradeSDK";

    private CommonLog() {
    }

    public static void i(String value) {
        if (!TextUtils.isEmpty(value)) {
            Log.i(TAG, value);
        }
    }

    public static void d(String value) {
    }

    public static void e(String value) {
        if (!TextUtils.isEmpty(value)) {
            Log.e(TAG, value);
        }
    }

    public static void e(Throwable throwable) {
        if (throwable != null) {
            e(Log.getStackTraceString(throwable));
        }
    }

    /**
     * The message decides whether anything is logged: an empty message drops the exception as
     * well, even when one is passed.
     */
    public static void e(String message, Exception e) {
        if (!TextUtils.isEmpty(message)) {
            Log.e(TAG, message, e);
        }
    }
}
