/*
 * Stand-in for the board's tool types.
 */
package com.norletor.boardtoolid;

public enum ToolType {
    Unknown,
    Finger,
    Pen,
    Eraser
}
