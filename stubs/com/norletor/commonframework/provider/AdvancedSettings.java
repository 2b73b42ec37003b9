/*
 * Stand-in for the common framework's advanced settings: each field is kept in Settings.Global
 * under its display name, and its URI is the one observers watch.
 */
package com.norletor.commonframework.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public final class AdvancedSettings {
    private AdvancedSettings() {
    }

    public static Uri buildFieldUri(String fieldName) {
        return Settings.Global.getUriFor(fieldName);
    }

    public static int getSmallUpdateDialogDelay(Context context, int defMinutes) {
        return Settings.Global.getInt(context.getContentResolver(), "Small update dialog delay", defMinutes);
    }

    public static boolean isShortUpdateTestingEnabled(Context context, boolean def) {
        return Settings.Global.getInt(context.getContentResolver(), "Short Update Testing Mode", def ? 1 : 0) != 0;
    }

    public static int getSelectedUpdateChannel(Context context, int def) {
        return Settings.Global.getInt(context.getContentResolver(), "Channel", def);
    }

    public static String getWebserviceSubdomain(Context context, String def) {
        String value = Settings.Global.getString(context.getContentResolver(), "Webservice subdomain");
        return value != null ? value : def;
    }
}
