/*
 * Pattern pen settings that default to the crayon pattern and pass 0, black and 30 to the
 * PenProperties constructor.
 */
package com.norletor.bindings.whiteboard.tools;

import android.graphics.Color;

import com.norletor.bindings.cwbdocument.PatternPenType;

/**
 * Properties of Pattern Pen.
 */
public class PatternPenProperties extends PenProperties {

    PatternPenType _pattern_type = PatternPenType.Crayon;

    public PatternPenProperties() {
        super(0, Color.BLACK, 30);
    }
}
