package com.norletor.lib.Updater;

import java.util.HashMap;
import java.util.Map;

/**
 * Update channel; travels and is stored as an int code.
 */
public enum Channel {
    UNKNOWN(0),
    ALPHA(1),
    BETA(2),
    STABLE(3);

    private static final Map<Integer, Channel> typesByValue = new HashMap<>();

    static {
        for (Channel type : Channel.class.getEnumConstants()) {
            typesByValue.put(type.getIntegerValue(), type);
        }
    }

    private final int mValue;

    Channel(int value) {
        mValue = value;
    }

    public int getIntegerValue() {
        return mValue;
    }

    public static Channel fromInteger(int x) {
        Channel type = typesByValue.get(x);
        return type != null ? type : UNKNOWN;
    }

    /**
     * STABLE is more stable than BETA, which is more stable than ALPHA. With UNKNOWN on either
     * side the answer is false, since a true answer makes the install wipe user data.
     */
    public boolean isMoreStableThan(Channel other) {
        return this != UNKNOWN && other != UNKNOWN && mValue > other.mValue;
    }
}
