package com.norletor.commoncommandbar.ipc;

import com.norletor.commoncommandbar.ICommonCommandBarListener;

/**
 * Gets the global buttons' events, which stay with it across registrations.
 */
public interface IPersistentCommonCommandBarListener extends ICommonCommandBarListener {
    void onGlobalButtonsUnlock();
}
