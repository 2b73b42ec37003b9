/*
 * Lists when a ready update may be installed, each with an int code. fromInteger maps a code back
 * through a map filled once in the static block.
 */
package com.norletor.lib.Updater;

import java.util.HashMap;
import java.util.Map;

/**
 * When a ready update is to be installed; travels as an int code.
 */
public enum InstallDelay {
    DELAY_NONE(0),
    DELAY_4_HOUR(1),
    DELAY_TONIGHT(2),
    DELAY_TOMORROW_NIGHT(3),
    DELAY_WEEKEND(4);

    private static final Map<Integer, InstallDelay> typesByValue = new HashMap<>();

    static {
        for (InstallDelay type : InstallDelay.class.getEnumConstants()) {
            typesByValue.put(type.toInteger(), type);
        }
    }

    private final int mValue;

    InstallDelay(int value) {
        mValue = value;
    }

    public int toInteger() {
        return mValue;
    }

    public static InstallDelay fromInteger(int x) {
        InstallDelay type = typesByValue.get(x);
        // An unknown code, such as 9, gives DELAY_NONE rather than null.
        return type != null ? type : DELAY_NONE;
    }
}
