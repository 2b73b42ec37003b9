/*
 * Which side of the bar a button sits on: left or right.
 */
package com.norletor.commoncommandbar.buttons.enums;

public enum ButtonRegion {
    LEFT,
    RIGHT
}
