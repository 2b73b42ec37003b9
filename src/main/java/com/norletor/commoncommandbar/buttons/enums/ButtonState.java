/*
 * A button's display state: normal, or selected.
 */
package com.norletor.commoncommandbar.buttons.enums;

public enum ButtonState {
    NORMAL,
    SELECTED
}
