/*
 * Callback given the bar's new state as a StateChangeEvent.
 */
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.ipc.StateChangeEvent;

public interface ICommonCommandBarStateChangeListener {
    void onCommonCommandBarStateChange(StateChangeEvent event);
}
