/*
 * Stand-in for the common framework's beta feature client: it reads and writes the updater's own
 * beta features provider. The provider's boolean columns read back as "true"/"false" text.
 */
package com.norletor.commonframework.beta;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public class BetaFeatureHelper {
    public static final Uri CONTENT_URI = Uri.parse("content://com.norletor.kappsystemupdater.beta/features");
    public static final Uri OVERRIDE_URI = Uri.parse("content://com.norletor.kappsystemupdater.beta/overrides");

    protected BetaFeatureHelper() {
    }

    /** -1 for none, else 0 off or 1 on; pendingValue waits for a restart, 2 there meaning back to default. */
    public static class OverrideValues {
        public final int currentValue;
        public final int pendingValue;

        public OverrideValues(int currentValue, int pendingValue) {
            this.currentValue = currentValue;
            this.pendingValue = pendingValue;
        }

        /** The override chosen last: the pending one if any, else the current one. */
        public int lastOverride() {
            return pendingValue != -1 ? pendingValue : currentValue;
        }
    }

    public static OverrideValues getFeatureOverrideValues(Context context, String feature) {
        try (Cursor c = context.getContentResolver().query(Uri.withAppendedPath(OVERRIDE_URI, feature), null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return new OverrideValues(c.getInt(c.getColumnIndexOrThrow("override")),
                        c.getInt(c.getColumnIndexOrThrow("pending_override")));
            }
        }
        return new OverrideValues(-1, -1);
    }

    public static void setFeatureOverrideValue(Context context, String feature, int value) {
        ContentValues values = new ContentValues();
        values.put("feature", feature);
        values.put("override", value);
        context.getContentResolver().insert(OVERRIDE_URI, values);
    }

    public static void clearFeatureOverrides(Context context) {
        context.getContentResolver().delete(OVERRIDE_URI, null, null);
    }

    /**
     * Tells the observer the feature's state now and after each change, on the handler; the
     * returned observer is registered, and the caller unregisters it.
     */
    public static ContentObserver observeFeature(final Context context, final String feature, final Handler handler,
                                                 final IBetaFeatureObserver observer) {
        final Uri uri = Uri.withAppendedPath(CONTENT_URI, feature);
        ContentObserver contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                observer.onBetaFeatureState(feature, isEnabled(context, uri), false);
            }
        };
        context.getContentResolver().registerContentObserver(uri, false, contentObserver);
        handler.post(() -> observer.onBetaFeatureState(feature, isEnabled(context, uri), true));
        return contentObserver;
    }

    private static boolean isEnabled(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c != null && c.moveToFirst() && "true".equals(c.getString(c.getColumnIndexOrThrow("enabled")));
        }
    }
}
