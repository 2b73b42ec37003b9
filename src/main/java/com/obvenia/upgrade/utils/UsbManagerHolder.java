package com.obvenia.upgrade.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * The library's one entry for a context: init keeps the USB manager and the application context,
 * and may be called again.
 */
public class UsbManagerHolder {
    private static final UsbManagerHolder INSTANCE = new UsbManagerHolder();
    private volatile UsbManager mUsbManager;

    private UsbManagerHolder() {
    }

    public static UsbManagerHolder i() {
        return INSTANCE;
    }

    public void init(Context context) {
        ContextHolder.i().init(context);
        mUsbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    public UsbManager getUsbManager() {
        return mUsbManager;
    }
}
