/*
 * Keeps the application context in one process-wide instance; the package-private init stores the
 * application context of whatever context it is given.
 */
package com.obvenia.upgrade.utils;

import android.content.Context;

/**
 * The application context the library works with; UsbManagerHolder.init sets it.
 */
public class ContextHolder {
    private static final ContextHolder INSTANCE = new ContextHolder();
    private volatile Context mContext;

    private ContextHolder() {
    }

    public static ContextHolder i() {
        return INSTANCE;
    }

    void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null until init has run.
     */
    public Context getContext() {
        return mContext;
    }
}
