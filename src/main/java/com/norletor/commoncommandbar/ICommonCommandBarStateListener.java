/*
 * Callback interface reporting a sticky flag together with a height in pixels.
 */
package com.norletor.commoncommandbar;

public interface ICommonCommandBarStateListener {
    void onCommonCommandBarStateChange(boolean sticky, float heightInPixels);
}
