/*
 * Maps integer model ids to enum constants through a static lookup table that the static block
 * fills from every constant; any id without a constant resolves to UNKNOWN.
 */
package com.norletor.lib.PanelGraphic;

import java.util.HashMap;
import java.util.Map;

/**
 * System SMARTBoard model
 */
public enum BoardModel {
    UNKNOWN(0),
    B6065(1),
    B6055(2),
    B6075(3),
    B6065_V2(4),
    B6055_V2(5),
    BSQ7075(6),
    BSQ7086(7);

    private static final Map<Integer, BoardModel> typesByValue = new HashMap<>();

    static {
        for (BoardModel type : BoardModel.class.getEnumConstants()) {
            typesByValue.put(type.toInteger(), type);
        }
    }

    private final int mModelId;

    BoardModel(int modelId) {
        mModelId = modelId;
    }

    public int toInteger() {
        return mModelId;
    }

    /**
     * Example: fromInteger(7) gives BSQ7086, while 8 or -1 is missing from the table and gives
     * UNKNOWN rather than null.
     */
    public static BoardModel fromInteger(int x) {
        BoardModel type = typesByValue.get(x);
        return type != null ? type : UNKNOWN;
    }
}
