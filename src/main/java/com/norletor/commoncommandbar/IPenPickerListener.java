/*
 * Pen-picker callbacks: the whole tool map with a pen id at start, then single tool changes and
 * resets.
 */
package com.norletor.commoncommandbar;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;

import java.util.Map;

public interface IPenPickerListener {
    void onToolsInit(Map<ToolID, PenProperties> tools, int penId);

    void onToolChanged(ToolID toolID, PenProperties penProperties);

    void onToolReset(ToolID toolID);
}
