/*
 * Stand-in for the analytics date format.
 */
package com.norletor.kappiq.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MixPanelFormatter {
    private MixPanelFormatter() {
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }
}
