/*
 * Wraps a theme name, made through ThemeInfoBuilder, and turns it into a message for the service
 * with the name in its data bundle. Two instances are equal when their names are equal, and
 * hashCode follows the name.
 */
package com.norletor.commoncommandbar.themes;

import android.os.Bundle;
import android.os.Message;

/**
 * A bar theme, sent to the service as message 203 with its name under "command_bar_theme".
 */
public class ThemeInfo {
    private final String themeName;

    private ThemeInfo(String themeName) {
        this.themeName = themeName;
    }

    public Message createThemeMessage() {
        // Message.obtain takes a message from the platform's pool, so each call gives a fresh
        // message to send.
        Message message = Message.obtain();
        message.what = 203;
        Bundle bundle = new Bundle();
        bundle.putString("command_bar_theme", themeName);
        message.setData(bundle);
        return message;
    }

    @Override
    public boolean equals(Object o) {
        // Names are compared with String.equals, so case matters.
        return o instanceof ThemeInfo && ((ThemeInfo) o).themeName.equals(themeName);
    }

    @Override
    public int hashCode() {
        return themeName.hashCode();
    }

    public static class ThemeInfoBuilder {
        private final String themeName;

        public ThemeInfoBuilder(String themeName) {
            this.themeName = themeName;
        }

        public ThemeInfo build() {
            return new ThemeInfo(themeName);
        }
    }
}
