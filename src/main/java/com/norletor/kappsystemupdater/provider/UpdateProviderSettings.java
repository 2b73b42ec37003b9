/*
 * Stores the auto-update flag (default true) and delay (default 0) in a private SharedPreferences
 * file. Setters return whether the value changed, so the provider notifies observers only then.
 * Every method locks on the instance, so a setter's read, compare and write cannot interleave with
 * another call.
 */
package com.norletor.kappsystemupdater.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

final class UpdateProviderSettings {
    @NonNull
    private final SharedPreferences mPrefs;

    UpdateProviderSettings(@NonNull Context context, @NonNull String prefName) {
        mPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    boolean setAutoUpdateEnabled(boolean enabled) {
        synchronized (this) {
            boolean currentValue = mPrefs.getBoolean("auto_update_enabled",
                    true);
            // With nothing stored, setting true compares equal to the default and returns false
            // without writing a key.
            if (currentValue == enabled) {
                return false;
            }
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("auto_update_enabled", enabled);
            editor.apply();
        }
        return true;
    }

    boolean setAutoUpdateDelay(int days) {
        synchronized (this) {
            int currentValue = mPrefs.getInt("auto_update_delay",
                    0);
            // Setting 0 when no delay is stored matches the default and writes nothing.
            if (currentValue == days) {
                return false;
            }
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt("auto_update_delay", days);
            editor.apply();
        }
        return true;
    }

    boolean isAutoUpdateEnabled() {
        synchronized (this) {
            return mPrefs.getBoolean("auto_update_enabled",
                    true);
        }
    }

    int getAutoUpdateDelay() {
        synchronized (this) {
            return mPrefs.getInt("auto_update_delay",
                    0);
        }
    }
}
