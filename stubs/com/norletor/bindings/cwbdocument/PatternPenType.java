/*
 * Stand-in for the whiteboard document's pattern pen types.
 */
package com.norletor.bindings.cwbdocument;

public enum PatternPenType {
    Crayon
}
