/*
 * How the bar's buttons are locked: not at all, hidden, or disabled.
 */
package com.norletor.commoncommandbar.buttons.enums;

public enum ButtonsLockState {
    BUTTONS_LOCK_NONE,
    BUTTONS_LOCK_HIDDEN,
    BUTTONS_LOCK_DISABLED
}
