package com.norletor.kappsystemupdater.enums;

/**
 * Actions to do on system update service
 */
public enum Action {
    USER_CONNECTED,
    USER_DISCONNECTED,
    ENTER_IQ_VIDEO_INPUT,
    LEAVE_IQ_VIDEO_INPUT,
}
