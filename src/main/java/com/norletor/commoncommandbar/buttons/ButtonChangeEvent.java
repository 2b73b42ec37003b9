package com.norletor.commoncommandbar.buttons;

import android.os.Bundle;
import android.os.Message;

/**
 * A button event from the service's message 302; "button_id_none" is a click outside the bar.
 */
public class ButtonChangeEvent {
    private final String buttonId;

    private ButtonChangeEvent(String buttonId) {
        this.buttonId = buttonId;
    }

    /** Null for a message without a button id. */
    public static ButtonChangeEvent parseButtonChangeMessage(Message msg) {
        Bundle data = msg.peekData();
        String buttonId = data != null ? data.getString("buttonId") : null;
        return buttonId != null ? new ButtonChangeEvent(buttonId) : null;
    }

    public String getButtonId() {
        return buttonId;
    }
}
