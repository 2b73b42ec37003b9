/*
 * Stand-in for the common framework's fonts: a font asset of the running app, and the system's
 * cursive family as the handwriting font.
 */
package com.norletor.commonframework;

import android.app.ActivityThread;
import android.graphics.Typeface;

public final class FontUtils {
    private FontUtils() {
    }

    public static Typeface getTypeface(String fontAssetName) {
        try {
            return Typeface.createFromAsset(ActivityThread.currentApplication().getAssets(), fontAssetName);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Typeface getHandwritingTypeface() {
        return Typeface.create("cursive", Typeface.NORMAL);
    }
}
