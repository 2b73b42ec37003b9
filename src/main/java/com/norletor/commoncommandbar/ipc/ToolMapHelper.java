/*
 * Turns the bundle's two lists into a map from tool id to pen properties, which keeps the order of
 * the lists.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Bundle;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tools of the service's message 405: two parallel lists, "tool_ids" and "tool_properties".
 */
public class ToolMapHelper {
    private ToolMapHelper() {
    }

    public static Map<ToolID, PenProperties> getToolsMap(Bundle bundle) {
        // The class loader is set before any read, so the lists' Parcelable items can be rebuilt
        // as app classes.
        bundle.setClassLoader(ToolID.class.getClassLoader());
        ArrayList<ToolID> ids = bundle.getParcelableArrayList("tool_ids");
        ArrayList<PenProperties> properties = bundle.getParcelableArrayList("tool_properties");
        Map<ToolID, PenProperties> tools = new LinkedHashMap<>();
        if (ids != null && properties != null) {
            // Pairs stop at the shorter list: 3 ids and 2 properties give 2 entries. A missing
            // list gives an empty map, and a repeated id keeps its later properties.
            for (int i = 0; i < Math.min(ids.size(), properties.size()); i++) {
                tools.put(ids.get(i), properties.get(i));
            }
        }
        return tools;
    }
}
