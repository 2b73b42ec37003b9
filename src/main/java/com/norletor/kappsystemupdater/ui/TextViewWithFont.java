/*
 * A TextView whose typeface comes from its XML attributes through Utils.getViewWithFontTypeface.
 * Every constructor funnels into the three-argument one, which applies the typeface only when one
 * is resolved.
 */
package com.norletor.kappsystemupdater.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("unused")
public class TextViewWithFont extends TextView {
    public TextViewWithFont(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public TextViewWithFont(final Context context, final AttributeSet attrs) {
        // The shorter forms pass defStyle 0, and the one-argument form also passes null
        // attributes.
        this(context, attrs, 0);
    }

    public TextViewWithFont(final Context context) {
        this(context, null);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        final Typeface typeface = Utils.getViewWithFontTypeface(context, attrs, defStyle);
        // When no typeface is resolved, the view keeps the one it got from its style.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    private static final String TAG = TextViewWithFont.class.getSimpleName();
}
