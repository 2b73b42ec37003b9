/*
 * Builds a hidden settings section in the "system" category that mirrors the beta feature provider
 * through ContentResolver queries. Every unreleased feature row becomes a Choice field keyed by
 * feature name, and its summary shows enabled state, override and restart need. Content observers
 * on the feature and override URIs re-read the whole list on any change, and onCreate fills it
 * once at start. Choosing Default, Disabled or Enabled writes an override through
 * BetaFeatureHelper; the shown value is read back from lastOverride. mBetaFeaturesFields is the
 * state every field method checks to decide whether a name is a feature field.
 */
package com.norletor.kappsystemupdater.beta;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.norletor.kappsystemupdater.R;
import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BetaFeaturesSettingsProvider extends BaseSMARTSettingProvider {

    private static final String TAG = "BetaFeaturesSettingsProvider";

    private ContentObserver mObserver;
    private ContentObserver mOverrideObserver;

    private FieldInfoResource mClearOverridesAction;

    // beta features field map
    private Map<String, FieldInfoResource> mBetaFeaturesFields = new HashMap<>();

    public BetaFeaturesSettingsProvider() {
        super(R.string.display_name_beta_features_section);
    }

    @Override
    protected String getCategoryID(){
        return "system";
    }

    @Override
    protected int getPriorityInCategory() {
        return 2100;
    }

    @Override
    protected boolean isHiddenSection() {
        return true;
    }

    @Override
    public boolean onCreate() {
        // The base class is initialised before any field is added.
        super.onCreate();

        setIconResource(R.drawable.ic_settings_development);

        mClearOverridesAction = addField(FieldInfo.Type.Action, "ClearOverrides", R.string.clear_overrides);

        //
        // add update features fields handlers
        //
        Handler handler = new Handler();
        // notifyForDescendants is true, so changes on features/<name> also trigger a full refresh;
        // callbacks run on the Handler created on this thread.
        getContext().getContentResolver().registerContentObserver(BetaFeatureHelper.CONTENT_URI,
                                                                  true,
                                                                  mObserver = new ContentObserver(handler) {
                                                            @Override
                                                            public void onChange(boolean selfChange) {
                                                                super.onChange(selfChange);

                                                                // update all features list
                                                                updateAllFeatureFields();
                                                            }
                                                        }
        );
        // Override changes trigger the same full refresh.
        getContext().getContentResolver().registerContentObserver(BetaFeatureHelper.OVERRIDE_URI,
                                                                  true,
                                                                  mOverrideObserver = new ContentObserver(handler) {
                                                            @Override
                                                            public void onChange(boolean selfChange) {
                                                                super.onChange(selfChange);

                                                                // update all features list
                                                                updateAllFeatureFields();
                                                            }
                                                        }
        );

        // The initial fill creates the fields before any change arrives.
        updateAllFeatureFields();

        return true;
    }

    @Override
    public Object getFieldValue(String fieldName) {
        if (mBetaFeaturesFields.containsKey(fieldName)) {

            com.norletor.commonframework.beta.BetaFeatureHelper.OverrideValues overridden  = BetaFeatureHelper.getFeatureOverrideValues(getContext(), fieldName);
            // lastOverride 1 maps to "Enabled" and 0 to "Disabled"; any other value, such as
            // VALUE_INVALID, maps to "Default". These strings match the option keys offered in
            // getFieldOptions.
            switch (overridden.lastOverride()) {
                case 1:
                    return "Enabled";
                case 0:
                    return "Disabled";
                default:
                    return "Default";
            }
        }
        return null;
    }

    @Override
    public boolean setFieldValue(String fieldName, Object value) {
        if (mBetaFeaturesFields.containsKey(fieldName)) {
            // setup override for certain feature
            int val;
            // Any value other than "Default" or "Enabled", including null, becomes 0.
            if ("Default".equals(value)) {
                val = BetaFeaturesOverrides.VALUE_INVALID;
            } else if ("Enabled".equals(value)) {
                val = 1;
            } else {
                // must be "Disabled" value
                val = 0;
            }

            // Writes the override, then refreshes this one field right away instead of waiting for
            // the observer.
            BetaFeatureHelper.setFeatureOverrideValue(getContext(), fieldName, val);

            // read feature data and update fields data
            updateFeatureField(fieldName);
        }
        // Returns false whether or not a feature field was written.
        return false;
    }

    @Override
    public List<SettingsExtendedOption> getFieldOptions(String fieldName) {
        if (mBetaFeaturesFields.containsKey(fieldName)) {
            ArrayList<SettingsExtendedOption> options = new ArrayList<>();
            // Option keys must stay in step with the strings used in getFieldValue and
            // setFieldValue.
            options.add(new BasicSettingOption(getContext(), "Default", R.string.feature_default));
            options.add(new BasicSettingOption(getContext(), "Disabled", R.string.feature_disabled));
            options.add(new BasicSettingOption(getContext(), "Enabled", R.string.feature_enabled));
            return options;
        }
        return null;
    }

    @Override
    public void executeAction(String actionName, ContentValues values) {
        // Other action names are ignored.
        if ("ClearOverrides".equals(actionName)) {
            // clear feature overrides
            BetaFeatureHelper.clearFeatureOverrides(getContext());
            updateAllFeatureFields();
        }
    }

    private void readFeatureAndUpdate( Cursor cursor) {

        String feature = cursor.getString(cursor.getColumnIndex("feature"));
        // Boolean columns are read as strings and parsed, so "true" gives true and anything else
        // false.
        boolean enabled = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("enabled")));
        boolean restart = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("need_restart")));
        boolean released = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("released")));

        FieldInfoResource fi = mBetaFeaturesFields.get(feature);
        // Released features get no field. A field already created for a feature that later becomes
        // released keeps its last summary.
        if (!released) {
            com.norletor.commonframework.beta.BetaFeatureHelper.OverrideValues overridden = BetaFeatureHelper.getFeatureOverrideValues(getContext(), feature);
            String featureSummary = buildFeatureSummary(enabled, overridden, restart);

            // An existing field gets a new summary plus summary and value change notices; a new
            // name gets a Choice field, stored in the map so later rows take the update branch.
            if (fi != null) {

                fi.withSummary(featureSummary);

                notifyFieldChanged(fi.getID(), VariableFieldAttr.Summary);
                notifyFieldChanged(fi.getID(), VariableFieldAttr.Value);

            } else {

                //
                // add new field to list
                //
                FieldInfoResource fir = addField(FieldInfo.Type.Choice, feature, 0)
                        .withSummary(featureSummary);
                mBetaFeaturesFields.put(feature, fir);
            }
        }
    }

    private void updateFeatureField(final String feature) {

        final Uri featureUri = Uri.withAppendedPath(BetaFeatureHelper.CONTENT_URI, feature);
        // This request is handled by the provider's single-item branch; only the first row is
        // read.
        final Cursor cursor = getContext().getContentResolver().query(featureUri, null, null, null, null);
        if (cursor == null) {
            Log.w(TAG, "Failed query feature: " + feature);
            return;
        }

        try {

            if (cursor.moveToFirst()) {
                readFeatureAndUpdate(cursor);
            }
            else {
                Log.w(TAG, "No feature row: " + feature);

            }

        } catch (Exception e) {

            Log.e(TAG, "Failed query and update feature: ", e);

        } finally {
            cursor.close();
        }
    }

    private void updateAllFeatureFields() {

        // A full list query; each row creates or updates one field.
        final Cursor cursor = getContext().getContentResolver().query(BetaFeatureHelper.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            Log.w(TAG, "Failed query features list");
            return;
        }

        try {

            if (cursor.moveToFirst()) {
                do {
                    readFeatureAndUpdate(cursor);
                } while (cursor.moveToNext());
            }
            else {
                Log.w(TAG, "No any feature rows");

            }

        } catch (Exception e) {

            Log.e(TAG, "Failed query and update features: ", e);

        } finally {
            cursor.close();
        }
    }

    /**
     * Example: enabled, overridden, needing restart, pendingValue 1 gives "<enabled>, <overridden>
     * (<enabled>), <need restart>". Without override or restart, only the enabled or disabled text
     * is returned.
     */
    private String buildFeatureSummary(boolean enabled,
                                       com.norletor.commonframework.beta.BetaFeatureHelper.OverrideValues overridden,
                                       boolean restart
    ) {
        StringBuilder summary = new StringBuilder();
        summary.append(getString(enabled ? R.string.feature_enabled
                                         : R.string.feature_disabled));

        if (overridden.lastOverride() != BetaFeaturesOverrides.VALUE_INVALID) {
            summary.append(", ");
            summary.append(getString(R.string.feature_overriden));

            // use pending override to restore actual override value
            if (restart) {

                // VALUE_PENDING shows a literal "Default", and VALUE_INVALID adds nothing. Any
                // other value shows enabled only when it is 1.
                if (overridden.pendingValue == BetaFeaturesOverrides.VALUE_PENDING) {
                    // pending override was 'default'
                    summary.append(" (");
                    summary.append("Default");
                    summary.append(")");
                }
                else if (overridden.pendingValue != BetaFeaturesOverrides.VALUE_INVALID) {

                    final boolean pendingOverrideEnabled = overridden.pendingValue == 1;
                    summary.append(" (");
                    summary.append(getString(pendingOverrideEnabled ? R.string.feature_enabled
                                                                    : R.string.feature_disabled));
                    summary.append(")");
                }
            }
        }

        if (restart) {
            summary.append(", ");
            summary.append(getString(R.string.feature_need_restart));
        }

        return summary.toString();
    }

    /**
     * Resolves string resources through the provider's context.
     */
    private String getString(int resID) {
        return getContext().getResources().getString(resID);
    }
}
