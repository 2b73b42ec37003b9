package com.norletor.commoncommandbar.ipc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the service's messages on the main thread; subclasses handle them and hand the
 * service's messenger to the registered listener.
 */
public class CommonCommandBarHandler extends Handler {
    protected IMessengerListener messengerListener;

    public CommonCommandBarHandler() {
        super(Looper.getMainLooper());
    }

    public void register(IMessengerListener messengerListener) {
        this.messengerListener = messengerListener;
    }

    public void unregister() {
        messengerListener = null;
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
