/*
 * Stores one integer override per feature name in a private SharedPreferences file and reports
 * changed keys to subscribed listeners. VALUE_INVALID (-1) means no override. VALUE_PENDING (2)
 * marks a reset that addPendingOverrides turns into VALUE_INVALID when copying into another store.
 */
package com.norletor.kappsystemupdater.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BetaFeaturesOverrides {

    private static final String TAG = "BetaFeatureOverrides";

    private final SharedPreferences mPreferences;
    /**
     * SharedPreferences keeps registered listeners only weakly, so this set holds them reachable
     * while this object lives.
     */
    private final Set<Listener> mListeners = new HashSet<>();

    public BetaFeaturesOverrides(Context context, String preferencesName) {
        mPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static abstract class Listener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            onOverrideValueChanged(key);
        }

        public abstract void onOverrideValueChanged(String featureName);
    }

    /**
     * Get override value
     */
    public int getOverrideValue(String featureName) {
        try {
            // Both a missing key and a non-integer value, through the caught ClassCastException,
            // give VALUE_INVALID.
            return mPreferences.getInt(featureName, VALUE_INVALID);
        } catch (ClassCastException e) {
            Log.w(TAG, "Invalid value stored in prefs: " + featureName, e);
            return VALUE_INVALID;
        }
    }

    /**
     * Set override value
     */
    public void setOverrideValue(String featureName, int value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(featureName, value);
        editor.apply();
    }

    /**
     * Clear all overrides
     */
    public void clearOverrides() {
        // The editor applies clear() before the puts whatever the call order. Every name present
        // before therefore ends up stored as VALUE_INVALID rather than removed, and listeners see
        // a change for each.
        SharedPreferences.Editor editor = mPreferences.edit();
        final Collection<String> features = getOverrideFeatures();
        for (String feature : features) {
            editor.putInt(feature, VALUE_INVALID);
        }
        editor.clear();
        editor.apply();
    }

    /**
     * Get all features which have any overrides
     */
    public Collection<String> getOverrideFeatures() {
        // The names are copied into a new list so callers can edit the store while iterating;
        // names stored as VALUE_INVALID are included.
        return new ArrayList<>(mPreferences.getAll().keySet());
    }

    /**
     *  Copies the set overrides of srcOverrides into these ones
     *  and translates VALUE_PENDING to VALUE_INVALID
     */
    public void addPendingOverrides(BetaFeaturesOverrides srcOverrides) {
        // Example: a source of a=1, b=2, c=-1 leaves a at 1 and b at VALUE_INVALID here, and c is
        // untouched.
        SharedPreferences.Editor editor = mPreferences.edit();
        final Collection<String> features = srcOverrides.getOverrideFeatures();
        for (String feature : features) {
            int val = srcOverrides.getOverrideValue(feature);
            if (val != VALUE_INVALID) {
                if (val == VALUE_PENDING) {
                    val = VALUE_INVALID;
                }
                editor.putInt(feature, val);
            }
        }
        editor.apply();
    }

    /**
     * Return count of removed not pending values
     */
    public int removeNotPendingOverrides() {
        int counter = 0;
        SharedPreferences.Editor editor = mPreferences.edit();
        final Collection<String> features = getOverrideFeatures();
        for (String feature : features) {
            // Removes and counts everything except VALUE_PENDING, including names stored as
            // VALUE_INVALID or holding non-integer values.
            if (getOverrideValue(feature) != VALUE_PENDING) {
                editor.remove(feature);
                ++counter;
            }
        }
        editor.apply();
        return counter;
    }

    public void subscribeForChanges(Listener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
        mListeners.add(listener);
    }

    /**
     * Example: active -1 and pending 2 are equal; active 1 and pending 2 are not.
     */
    public static boolean equalValues(int activeValue, int pendingValue) {
        return activeValue == (pendingValue == VALUE_PENDING ? VALUE_INVALID : pendingValue);
    }

    public static final int VALUE_INVALID = -1;
    public static final int VALUE_PENDING = 2;
}
