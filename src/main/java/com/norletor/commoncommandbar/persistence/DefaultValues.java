package com.norletor.commoncommandbar.persistence;

import android.content.Context;

/**
 * How the bar looks while an app has set nothing: visible, minimizable, default theme.
 */
public class DefaultValues {
    public DefaultValues(Context context) {
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isMinimizable() {
        return true;
    }

    public String getTheme() {
        return "CCBThemeDefault";
    }
}
