/*
 * Tests the beta-features section that the app exposes to the Settings app through the
 * beta_settings content provider. Rows are listed from its "fields" path and changed by updating a
 * field's URI with a new "value". Each change is then checked both in the override stored through
 * BetaFeatureHelper and in the summary the provider lists.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.beta.BetaFeatureHelper;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The hidden "Beta features" section of the board's Settings app. */
public class BetaSettingsTest extends AppTest {
    private static final Uri FIELDS = Uri.parse("content://com.norletor.kappsystemupdater.beta_settings/fields");

    /** Each field's summary and value, as the Settings app lists them. */
    private Map<String, String> fields() {
        // Keys are field ids; each value joins summary and value as "summary | value", for example
        // "Enabled | Default".
        final Map<String, String> fields = new HashMap<>();
        try (Cursor c = host.app.getContentResolver().query(FIELDS, null, null, null, null)) {
            while (c.moveToNext()) {
                fields.put(c.getString(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("summary"))
                        + " | " + c.getString(c.getColumnIndexOrThrow("value")));
            }
        }
        return fields;
    }

    private void set(String field, String value) {
        final ContentValues values = new ContentValues();
        values.put("value", value);
        // Writing through the field's own URI sets it; the board then runs 200 ms so the provider
        // has updated before the next read.
        host.app.getContentResolver().update(Uri.withAppendedPath(FIELDS, field), values, null, null);
        host.run(200);
    }

    @Test
    public void featuresAreListedOverriddenAndCleared() {
        // The board is set up but not booted; the provider answers without the update service
        // running.
        host.board(ModelType.AM40, "Gen5", "1.0.0");
        final ContentValues feature = new ContentValues();
        feature.put("feature", "new_board");
        feature.put("enabled", true);
        host.app.getContentResolver().insert(BetaFeatureHelper.CONTENT_URI, feature);
        host.run(200);
        assertEquals("Enabled | Default", fields().get("new_board"));
        // The list always carries a ClearOverrides field as well as the features.
        assertTrue(fields().containsKey("ClearOverrides"));

        set("new_board", "Disabled");
        assertEquals(0, BetaFeatureHelper.getFeatureOverrideValues(host.app, "new_board").currentValue);
        assertEquals("Disabled, overridden | Disabled", fields().get("new_board"));

        set("ClearOverrides", null);
        assertEquals(-1, BetaFeatureHelper.getFeatureOverrideValues(host.app, "new_board").currentValue);
        assertEquals("Enabled | Default", fields().get("new_board"));
    }
}
