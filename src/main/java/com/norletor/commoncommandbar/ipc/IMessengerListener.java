/*
 * Callbacks for getting the service's messenger, losing it, and being put on hold.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Messenger;

public interface IMessengerListener {
    void onMessengerReceived(Messenger messenger);

    void onMessengerDetach();

    void onHold();
}
