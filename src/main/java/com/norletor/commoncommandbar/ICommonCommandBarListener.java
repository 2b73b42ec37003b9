/*
 * Callback for one command-bar button event, passed as a ButtonChangeEvent.
 */
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;

public interface ICommonCommandBarListener {
    void onButtonStateChanged(ButtonChangeEvent event);
}
