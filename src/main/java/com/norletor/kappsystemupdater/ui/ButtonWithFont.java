/*
 * A Button whose typeface comes from its XML attributes through Utils.getViewWithFontTypeface.
 * Every constructor funnels into the three-argument one, which applies the typeface when one is
 * found.
 */
package com.norletor.kappsystemupdater.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonWithFont extends Button {
    private static final String TAG = ButtonWithFont.class.getSimpleName();

    public ButtonWithFont(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ButtonWithFont(final Context context, final AttributeSet attrs) {
        // The shorter forms pass defStyle 0, and the one-argument form also passes null
        // attributes.
        this(context, attrs, 0);
    }

    public ButtonWithFont(final Context context) {
        this(context, null);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        final Typeface typeface = Utils.getViewWithFontTypeface(context, attrs, defStyle);
        // When no typeface is resolved, the button keeps the one it got from its style.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
