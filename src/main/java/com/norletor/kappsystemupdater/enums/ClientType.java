package com.norletor.kappsystemupdater.enums;

import com.norletor.lib.Updater.Channel;

/**
 * The update server's client type: the channel, and whether an incremental or a full package is
 * asked for. Its code is the clientType query parameter.
 */
public enum ClientType {
    ALPHA_INC,
    ALPHA_FULL,
    BETA_INC,
    BETA_FULL,
    STABLE_INC,
    STABLE_FULL;

    public int getCode() {
        return ordinal();
    }

    public static ClientType fromChannelFull(Channel channel) {
        switch (channel) {
            case ALPHA:
                return ALPHA_FULL;
            case BETA:
                return BETA_FULL;
            default:
                return STABLE_FULL;
        }
    }

    public static ClientType fromChannelInc(Channel channel) {
        switch (channel) {
            case ALPHA:
                return ALPHA_INC;
            case BETA:
                return BETA_INC;
            default:
                return STABLE_INC;
        }
    }
}
