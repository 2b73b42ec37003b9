/*
 * Stand-in for the board's pointer decoding: the tool type from the pointer's tool type.
 */
package com.norletor.boardtoolid;

import android.view.MotionEvent;

public final class PointerProperties {
    private final MotionEvent.PointerProperties mProperties;

    public PointerProperties(MotionEvent.PointerProperties properties) {
        mProperties = properties;
    }

    public ToolType getExtendedToolType() {
        switch (mProperties.toolType) {
            case MotionEvent.TOOL_TYPE_FINGER:
                return ToolType.Finger;
            case MotionEvent.TOOL_TYPE_STYLUS:
                return ToolType.Pen;
            case MotionEvent.TOOL_TYPE_ERASER:
                return ToolType.Eraser;
            default:
                return ToolType.Unknown;
        }
    }

    public PreferredToolColorIndex getPreferredToolColorIndex() {
        return PreferredToolColorIndex.None;
    }
}
