/*
 * Stand-in for the common framework's display video inputs.
 */
package com.norletor.commonframework;

public enum VideoInput {
    NONE,
    IQ,
    HDMI1,
    HDMI2,
    DISPLAYPORT
}
