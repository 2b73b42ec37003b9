/*
 * Stand-in for the board's preferred tool colours.
 */
package com.norletor.boardtoolid;

public enum PreferredToolColorIndex {
    None
}
