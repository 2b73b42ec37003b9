package com.norletor.commoncommandbar.buttons;

import java.util.Collection;
import java.util.Collections;

public class ButtonValues {
    /** Buttons the bar shows for every app, whose events go to the persistent listener. */
    public static final Collection<String> globalButtons = Collections.singletonList("button_id_home");

    private ButtonValues() {
    }
}
