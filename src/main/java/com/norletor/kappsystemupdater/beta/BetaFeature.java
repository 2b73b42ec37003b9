package com.norletor.kappsystemupdater.beta;

import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.norletor.commonframework.ModelType;
import com.norletor.kappsystemupdater.BuildConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * One named beta feature flag with a priority. Enabled and restart are nullable Booleans so that
 * "not set" stays distinct from false. A later, higher-priority source can then leave an unset
 * field untouched.
 */
public class BetaFeature {
    private static final String TAG = BetaFeature.class.getSimpleName();
    public static final boolean DEBUG = BuildConfig.DEBUG_BETA_FEATURES;

    private int    mPriority;
    private String mName;
    private Boolean mEnabled;
    private Boolean mRestart;

    /**
     * The forced state is applied in validate(), so it overrides both the JSON value and any state
     * passed to a constructor. Names mapped to false are forced off, not left free.
     */
    private static final Map<String, Boolean> sReleasedFeatures;

    /** Beta Features that have been released, mapped to the enabled state they are forced to.
     */
    static {
        sReleasedFeatures = new HashMap<>();
        sReleasedFeatures.put("settings_lockdown", true);
        sReleasedFeatures.put("common_command_bar", true);
        sReleasedFeatures.put("wallpapers", true);
        sReleasedFeatures.put("notebook_class_panel", true);
        sReleasedFeatures.put("home_screen", true);
        sReleasedFeatures.put("remote_management", true);
        sReleasedFeatures.put("notebook_more_space", true);
        sReleasedFeatures.put("notebook_lpp2", true);
        sReleasedFeatures.put("notebook_widgets", true);
        sReleasedFeatures.put("notebook_templates", true);
        sReleasedFeatures.put("hw_highlighter_tool", true);
        sReleasedFeatures.put("personalization", true);
        sReleasedFeatures.put("cloud_files", true);
        sReleasedFeatures.put("monetization", true);
        sReleasedFeatures.put("notebook_smex_widgets", true);
        sReleasedFeatures.put("notebook_workspace", true);
        sReleasedFeatures.put("notebook_lasso_select", false);
        sReleasedFeatures.put("chromebox", false);
        sReleasedFeatures.put("share_to_board", true);
        sReleasedFeatures.put("native_widgets", true);
        sReleasedFeatures.put("hw_pen_pressure", false);
        sReleasedFeatures.put("ent_personalization", true);
        sReleasedFeatures.put("notifications", true);
        sReleasedFeatures.put("web_and_native_app_store", true);
        sReleasedFeatures.put("multi-region", true);
        sReleasedFeatures.put("overlay_widgets", true);
        sReleasedFeatures.put("notebook_finger_inking", true);
        sReleasedFeatures.put("aptoide", true);
        sReleasedFeatures.put("tips_app", true);
        sReleasedFeatures.put("featured_content", true);
        sReleasedFeatures.put("whiteboard_page_collaboration", true);
        sReleasedFeatures.put("lumio_folders", true);

        // These entries depend on the device model. They are added only for non-AMx models, and
        // hw_block_tool and nfc_login are also left out for iQV811. The map is fixed once the
        // class is loaded.
        if(!SMARTBuild.MODEL.isAMx()) {
            sReleasedFeatures.put("no_iq_available", true);
            if(SMARTBuild.MODEL != ModelType.iQV811) {
                sReleasedFeatures.put("hw_block_tool", true);
                sReleasedFeatures.put("nfc_login", true);
            }
        }
    }

    /**
     * Initialize feature from JSON object
     * @param jsonReader is object JSON iterator
     * @param defaultPriority is default priority to fill unfilled data in object
     * @throws JSONException in new JSON object can not be created.
     * @throws IOException error when reading inputJSON reader.
     */
    public BetaFeature(JsonReader jsonReader, int defaultPriority) throws IOException, JSONException {
        // The default is set first, so an object without a "priority" field keeps it.
        mPriority = defaultPriority;
        try {
            jsonReader.beginObject();

            while(jsonReader.hasNext()) {
                String field = jsonReader.nextName();
                if(DEBUG)
                    Log.d(TAG, "reading field " + field);

                if(field.equals("feature")) {
                    mName = jsonReader.nextString();
                }
                else if(field.equals("enabled")) {
                    // Accepts either a JSON boolean or a string value.
                    mEnabled = nextJsonBoolean(jsonReader);
                }
                else if(field.equals("need_restart")) {
                    mRestart = nextJsonBoolean(jsonReader);
                }
                else if(field.equals("priority")) {
                    mPriority = jsonReader.nextInt();
                }
                else {
                    // Unknown fields are consumed so the reader stays on the next name.
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        }
        catch (IllegalStateException ex) {
            // JsonReader throws IllegalStateException when a token is not of the requested type.
            // It is rethrown as JSONException so the list loader skips just this object.
            throw new JSONException("feature field is not string or boolean value");
        }
        catch (NumberFormatException ex) {
            // nextInt throws this for a priority that is not an integer, such as 1.5.
            throw new JSONException("feature field is not valid number value");
        }
        // Validation runs after parsing so the released-feature override replaces whatever
        // "enabled" the JSON held.
        if(!validate()) {
            throw new JSONException("feature name absent or invalid values");
        }
    }

    /**
     * Copies fields without validating; the source was already validated. This lets a stored
     * feature be combined without mutating the original instance.
     */
    public BetaFeature(BetaFeature src) {
        mName = src.mName;
        mEnabled = src.mEnabled;
        mRestart = src.mRestart;
        mPriority = src.mPriority;
    }

    /**
     * Check if bet feature valid have non-empty name, update status field if needed.
     * @return true if feature is valid.
     */
    private boolean validate() {
        // A null or empty name makes the feature invalid.
        if(TextUtils.isEmpty(mName)) {
            return false;
        }

        // If there's an override value, use it
        Boolean releasedState = sReleasedFeatures.get(mName);
        // Released features always take their forced state, whatever was parsed or passed in.
        if (releasedState != null) {
            mEnabled = releasedState;
        }

        return true;
    }

    public String getName() {
        return mName;
    }

    public boolean hasEnabled() {
        return mEnabled != null;
    }

    public boolean isEnabled() {
        // An unset enabled state reads as false.
        return mEnabled != null ? mEnabled : false ;
    }

    public boolean isRestart() {
        return mRestart != null ? mRestart : false ;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Create feature with name and state and restart required flag
     *
     * @param name is feature name.
     * @param state is feature enabled state.
     */
    public BetaFeature(String name, boolean state, boolean restart, int priority) throws IllegalArgumentException {
        mName = name;
        mEnabled = state;
        mRestart = restart;
        mPriority = priority;
        if (!validate()) {
            throw new IllegalArgumentException("invalid feature values");
        }
    }

    /**
     * Create a copy of this BetaFeature with the specified feature state
     *
     * @param featureState
     * @return a copy of this feature with the specified state
     */
    public BetaFeature getOverride(boolean featureState) {
        // For a released feature, validate() forces the state back, so featureState has no effect.
        return new BetaFeature(mName, featureState, isRestart(), mPriority);
    }

    /**
     * This method build JSON object from feature
     * @return JSON object string.
     */
    public String toString() {
        // Enabled and need_restart are omitted when unset, so reloading the output keeps them
        // unset. Priority is always written, so a reload keeps it rather than falling back to the
        // default.
        StringBuilder json = new StringBuilder();

        json.append('{');
        json.append(" \"feature\" : ").append('"').append(mName).append('"');

        if(mEnabled != null)
            json.append(", \"enabled\" : ").append(mEnabled);

        if(mRestart != null)
            json.append(", \"need_restart\" : ").append(mRestart);

        json.append(", \"priority\" : ").append(mPriority);
        json.append(" }");
        return json.toString();
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BetaFeature && mName.equals(((BetaFeature) o).mName);
    }

    /**
     * Comparing features by value fields. (name, enabled restart)
     * @param o - object to compare
     * @return true - is equal, otherwise false
     */
    public boolean isEqual(BetaFeature o) {
        // Compares effective values only: an unset flag counts as false, and priority is ignored.
        if(this == o) return true;
        if(o == null) return false;

        if(isEnabled() != o.isEnabled()) return false;
        if(isRestart() != o.isRestart()) return false;
        return mName.equals(o.mName);
    }

    /**
     * Update feature if priority new feature has higher or equal.
     * @param o - feature to add. a new feature priority must be higher or equal, and enabled/restart flags will be overridden if
     *               in new feature they are set.
     * @return - true if features was changed any way
     */
    public boolean combineWith(BetaFeature o) {
        // Names must match, and the incoming feature must have equal or higher priority. On a tie
        // the incoming values win. The result is computed before merging and ignores priority, so
        // a priority-only change returns false. Unset fields in the incoming feature keep the
        // current values.
        boolean result = false;
        if(mName.equals(o.mName)) {
            if(o.mPriority >= mPriority) {
                result = !isEqual(o);
                if(o.mEnabled !=  null) {
                    mEnabled = o.mEnabled;
                }
                if(o.mRestart != null) {
                    mRestart = o.mRestart;
                }
                mPriority = o.mPriority;
            }
        }
        return result;
    }

    /**
     * Determine if a certain feature has been officially "released".
     * @param featureName
     * @returns true if the feature has been released
     */
    public static boolean isFeatureReleased(@Nullable String featureName) {
        // A name counts as released if it is in the map at all, even when its forced state is
        // false.
        return featureName != null && sReleasedFeatures.containsKey(featureName);
    }

    /**
     * Determine the boolean value for a feature that's been officially released.
     * @param featureName
     * @returns Boolean value if the feature is one that's been released; null otherwise
     */
    @Nullable
    public static Boolean getFeatureReleasedState(@NonNull String featureName) {
        // Returns the forced state, or null when the name has no override.
        return sReleasedFeatures.get(featureName);
    }

    /**
     * A failed nextBoolean leaves the token unread, so nextString reads the same value.
     * Boolean.parseBoolean gives true only for "true" in any case; any other string, or a number,
     * gives false. A JSON null still throws IllegalStateException.
     */
    private static boolean nextJsonBoolean(@NonNull final JsonReader jsonReader) throws IOException {


        try {
            return jsonReader.nextBoolean();
        }
        catch(IllegalStateException e) {
            return Boolean.parseBoolean(jsonReader.nextString());
        }
    }
}
