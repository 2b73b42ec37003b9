/*
 * Stand-in for the analytics client (a host): each event is logged and kept in this process, with
 * its name and properties read from their string resources; nothing is sent anywhere.
 */
package com.norletor.kappiq.analytics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MixPanelWrapper {
    public static final List<String> sEvents = new CopyOnWriteArrayList<>();

    private MixPanelWrapper() {
    }

    public static void initializeCommonData(Context context) {
    }

    @SafeVarargs
    public static void track(Context context, int eventId, Pair<Integer, Object>... params) {
        StringBuilder event = new StringBuilder(context.getString(eventId));
        for (Pair<Integer, Object> param : params) {
            event.append(' ').append(context.getString(param.first)).append('=').append(param.second);
        }
        Log.i("MixPanelWrapper", event.toString());
        sEvents.add(event.toString());
    }
}
