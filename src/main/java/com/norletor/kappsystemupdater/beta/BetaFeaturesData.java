/*
 * Keeps the device's beta feature list and layers user overrides on it, using two
 * preference-backed override stores: an active one that applies at once and a pending one for
 * features whose change needs a restart. Construction order matters: stored features are loaded
 * and reset when the build, channel or subdomain changed, restart features saved by an earlier run
 * are merged in, then pending overrides are promoted to active and the pending store is emptied
 * before either store is watched. updateFeature routes incoming features either into the active
 * list or into the restart set. Feature and override access locks on this object so active and
 * pending values stay consistent.
 */
package com.norletor.kappsystemupdater.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.models.UpdaterModel;
import com.norletor.kappsystemupdater.utils.Utils;
import com.norletor.lib.Updater.Channel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

class BetaFeaturesData {

    private static final String TAG = "BetaFeaturesData";
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_BETA_FEATURES;

    private final Context mContext;
    private final BetaFeatures mFeatures;
    /**
     * Versions of restart-type features received during this run. It starts empty and is written
     * to the restart file on each change. A later construction merges it into the active list
     * through applyRestartBetaFeatures.
     */
    private final BetaFeatures mRestartFeatures;
    private final BetaFeaturesOverrides mFeaturesOverrides;
    /**
     * Holds overrides for restart-type features. Features are never resolved against it, and its
     * values only take effect when the next construction copies them into mFeaturesOverrides.
     */
    private final BetaFeaturesOverrides mFeaturesPendingOverrides;
    /**
     * Each slot holds at most one listener and is read without the object lock; setting null stops
     * notifications.
     */
    private final AtomicReference<OnOverrideChangeListener> mOverrideChangeListener
            = new AtomicReference<>();
    private final AtomicReference<OnNeedRestartListener> mNeedRestartListener
            = new AtomicReference<>();

    BetaFeaturesData(@NonNull Context context) {
        mContext = context;
        mFeaturesOverrides = new BetaFeaturesOverrides(context, "BetaFeatureOverrides");
        mFeaturesPendingOverrides
                = new BetaFeaturesOverrides(context, "BetaFeatureOverrides-Pending");
        mFeatures = loadBetaFeatures(context, new UpdaterModel(context));
        mRestartFeatures = new BetaFeatures();
        // Runs after loadBetaFeatures, so when a reset deleted the restart file, nothing from it
        // is applied.
        applyRestartBetaFeatures(context, mFeatures);
        // Firstly write Pending overrides to active ones,
        // then reset overrides in pending before listening pendings changes.
        mFeaturesOverrides.addPendingOverrides(mFeaturesPendingOverrides);
        mFeaturesPendingOverrides.clearOverrides();
        mFeaturesOverrides.subscribeForChanges(new BetaFeaturesOverrides.Listener() {
            @Override
            public void onOverrideValueChanged(String featureName) {
                if (DEBUG) Log.d(TAG, "onOverrideValueChanged: " + featureName);
                BetaFeaturesData.this.onOverrideValueChanged(featureName);
            }
        });
        mFeaturesPendingOverrides.subscribeForChanges(new BetaFeaturesOverrides.Listener() {
            @Override
            public void onOverrideValueChanged(String featureName) {
                if (DEBUG) Log.d(TAG, "onPendingOverrideValueChanged: " + featureName);
                BetaFeaturesData.this.onPendingOverrideValueChanged(featureName);
            }
        });
    }

    interface OnOverrideChangeListener {
        void onOverrideChanged(@NonNull BetaFeature feature);
    }

    interface OnNeedRestartListener {
        void onNeedRestart(@NonNull String name);
    }

    void setOnOverrideChangedListener(@Nullable OnOverrideChangeListener listener) {
        mOverrideChangeListener.set(listener);
    }

    void setOnNeedRestartListener(@Nullable OnNeedRestartListener listener) {
        mNeedRestartListener.set(listener);
    }

    /**
     * Returns null for an unknown name, otherwise the stored feature with its active override
     * applied; pending overrides are ignored.
     */
    @Nullable
    BetaFeature getFeature(@NonNull String name) {
        synchronized (this) {
            BetaFeature feature = mFeatures.getFeature(name);
            return feature != null ? getFeatureOverride(feature) : null;
        }
    }

    @NonNull
    Collection<BetaFeature> getFeatures() {
        synchronized (this) {
            ArrayList<BetaFeature> result = mFeatures.getElements();
            for (int i = 0; i < result.size(); i++) {
                result.set(i, getFeatureOverride(result.get(i)));
            }
            return result;
        }
    }

    /**
     * Returns true only when the caller should announce the change now. That requires a feature
     * that is not restart-related, a stored list that actually changed, and no active override
     * hiding the new value. Restart-related features go to updateNeedRestartFeature and always
     * yield false.
     */
    boolean updateFeature(@NonNull BetaFeature feature) {
        boolean notifyNow;
        synchronized (this) {
            if (!isRestartFeature(feature)) {
                if (mFeatures.insertOrReplace(feature)) {
                    notifyNow = !isOverrideFeature(feature);
                    mFeatures.save(mContext);
                } else {
                    // No changes in Beta Features
                    notifyNow = false;
                }
            } else {
                updateNeedRestartFeature(feature);
                notifyNow = false;
            }
        }
        return notifyNow;
    }

    boolean setFeatureOverride(final @NonNull String name, int value) {
        boolean result;
        synchronized (this) {
            final BetaFeature feature = mFeatures.getFeature(name);
            if (feature == null) {
                result = false;
            } else {
                result = true;
                if (feature.isRestart()) {
                    // VALUE_INVALID cannot be written to the pending store, because
                    // addPendingOverrides skips it. VALUE_PENDING is stored instead and becomes
                    // VALUE_INVALID in the active store at the next construction.
                    if (value == BetaFeaturesOverrides.VALUE_INVALID) {
                        // Always allow to cancel pending overrides
                        mFeaturesPendingOverrides.setOverrideValue(
                                name, BetaFeaturesOverrides.VALUE_PENDING);
                    } else {
                        mFeaturesPendingOverrides.setOverrideValue(name, value);
                    }
                } else {
                    mFeaturesOverrides.setOverrideValue(name, value);
                }
            }
        }
        return result;
    }

    /**
     * Returns the removed pending entries plus the active entries of known non-restart features.
     * Active entries of restart-type or unknown features only get a pending reset, so they stay in
     * effect until the next construction and are not counted.
     */
    int clearFeatureOverrides() {
        int count;
        synchronized (this) {
            // Keep pending resets, drop other pending overrides.
            count = mFeaturesPendingOverrides.removeNotPendingOverrides();
            // Active overrides are cleared now, restart ones get a pending reset.
            final Collection<String> features = mFeaturesOverrides.getOverrideFeatures();
            for (String name : features) {
                BetaFeature feature = mFeatures.getFeature(name);
                if (feature != null && !feature.isRestart()) {
                    mFeaturesOverrides.setOverrideValue(name, BetaFeaturesOverrides.VALUE_INVALID);
                    ++count;
                } else {
                    mFeaturesPendingOverrides.setOverrideValue(name,
                            BetaFeaturesOverrides.VALUE_PENDING);
                }
            }
        }
        return count;
    }

    boolean isOverrideFeature(@NonNull BetaFeature feature) {
        boolean result;
        synchronized (this) { // Need for consistent updates between active and pending overrides
            final int overrideValue = mFeaturesOverrides.getOverrideValue(feature.getName());
            result = overrideValue != BetaFeaturesOverrides.VALUE_INVALID;
        }
        return result;
    }

    @NonNull
    com.norletor.commonframework.beta.BetaFeatureHelper.OverrideValues getOverrideValues(
            @NonNull String featureName) {
        com.norletor.commonframework.beta.BetaFeatureHelper.OverrideValues values;
        // Need for consistent updates between active and pending overrides
        synchronized (this) {
            final int overrideValue = mFeaturesOverrides.getOverrideValue(featureName);
            final int pendingOverrideValue
                    = mFeaturesPendingOverrides.getOverrideValue(featureName);
            values = new com.norletor.commonframework.beta.BetaFeatureHelper.OverrideValues(
                    overrideValue, pendingOverrideValue);
        }
        return values;
    }

    /**
     * Called only with the lock held. With no active override it returns the same instance, which
     * onOverrideValueChanged relies on. Any other value means enabled unless it is 0, e.g. 1 gives
     * getOverride(true).
     */
    @NonNull
    private BetaFeature getFeatureOverride(@NonNull BetaFeature feature) {
        int overrideValue = mFeaturesOverrides.getOverrideValue(feature.getName());
        return overrideValue != BetaFeaturesOverrides.VALUE_INVALID
                ? feature.getOverride(overrideValue != 0)
                : feature;
    }

    /**
     * A feature is restart-related if the incoming, stored or pending restart version has the
     * restart flag. A feature whose stored version is restart-type therefore keeps taking the
     * restart path even after its new version drops the flag.
     */
    private boolean isRestartFeature(final @NonNull BetaFeature feature) {
        if (feature.isRestart()) {
            return true;
        }
        final BetaFeature origFeature = mFeatures.getFeature(feature.getName());
        if (origFeature != null && origFeature.isRestart()) {
            return true;
        }
        final BetaFeature pendingRestartFeature = mRestartFeatures.getFeature(feature.getName());
        return pendingRestartFeature != null && pendingRestartFeature.isRestart();
    }

    /**
     * Compares only the enabled and restart flags, against the pending restart version first and
     * the stored one otherwise; a feature found in neither counts as changed. Example: with a
     * stored version enabled with restart and nothing pending, an incoming disabled restart
     * version gives true and an enabled one gives false.
     */
    private boolean isRestartFeatureChanged(final @NonNull BetaFeature feature) {
        BetaFeature prevFeature; // Compare with pending or active version of feature.
        prevFeature = mRestartFeatures.getFeature(feature.getName());
        if (prevFeature != null) {
            // Have pending - compare with it
            return feature.isEnabled() != prevFeature.isEnabled() ||
                feature.isRestart() != prevFeature.isRestart();
        } else {
            prevFeature = mFeatures.getFeature(feature.getName());
            if (prevFeature != null) {
                // Have current version - compare with it
                return feature.isEnabled() != prevFeature.isEnabled() ||
                    feature.isRestart() != prevFeature.isRestart();
            }
        }
        return true;
    }

    /**
     * A flag change goes to the restart set and requests a restart unless an active override masks
     * the value. A change in other attributes only is written into the active list without
     * notifying. This runs with the lock held; isOverrideFeature locks again, which Java's
     * reentrant monitors allow, and the restart listener runs under the lock.
     */
    private void updateNeedRestartFeature(@NonNull BetaFeature feature) {
        // Called in synchronized scope - synchronize not performed again
        if (isRestartFeatureChanged(feature)) {
            if (mRestartFeatures.insertOrReplace(feature)) {
                final boolean isOverrideFeature = isOverrideFeature(feature);
                mRestartFeatures.save(BetaFeatureHelper.getRestartFeaturesFile(mContext));
                if (!isOverrideFeature) {
                    notifyNeedRestart(feature.getName());
                }
            }
        } else {
            if (mFeatures.insertOrReplace(feature)) {
                mFeatures.save(mContext);
            }
        }
    }

    /**
     * Fired when a key in the active store changes. The key is taken as a feature name, and
     * unknown names are ignored. The listener is called outside the lock.
     */
    private void onOverrideValueChanged(@NonNull String key) {
        BetaFeature updatedFeature = null;
        synchronized (this) {
            BetaFeature feature = mFeatures.getFeature(key);
            if (feature != null) {
                updatedFeature = getFeatureOverride(feature);
                // The identity check works because getFeatureOverride returns the same object when
                // no override is active.
                if (updatedFeature != feature) {
                    Log.d(TAG,
                            "Beta feature settings force " + updatedFeature.getName() +
                            " to be " + updatedFeature.isEnabled());
                } else {
                    Log.d(TAG, "Beta feature settings override " +
                            updatedFeature.getName() + " cleared");
                }
            }
        }
        if (updatedFeature != null) {
            notifyOverrideValueChanged(updatedFeature);
        }
    }

    /**
     * Requests a restart only if the pending value would change the active override. Example:
     * active -1 with pending 2, a pending reset, compare equal, so no request is made. Active 1
     * with pending 2, or active -1 with pending 0, differ and request one.
     */
    private void onPendingOverrideValueChanged(@NonNull String key) {
        boolean notify;
        synchronized (this) {
            BetaFeature feature = mFeatures.getFeature(key);
            if (feature != null) {
                // Restart is needed only when pending value differs from active one
                final int overrideValue
                        = mFeaturesOverrides.getOverrideValue(key);
                final int pendingOverrideValue
                        = mFeaturesPendingOverrides.getOverrideValue(key);
                notify = !BetaFeaturesOverrides.equalValues(overrideValue, pendingOverrideValue);
            } else {
                notify = false;
            }
        }
        if (notify) {
            notifyNeedRestart(key);
        }
    }

    private void notifyOverrideValueChanged(@NonNull BetaFeature feature) {
        OnOverrideChangeListener listener = mOverrideChangeListener.get();
        if (listener != null) {
            listener.onOverrideChanged(feature);
        }
    }

    private void notifyNeedRestart(@NonNull String name) {
        OnNeedRestartListener listener = mNeedRestartListener.get();
        if (listener != null) {
            listener.onNeedRestart(name);
        }
    }

    /**
     * Records which build version, channel and subdomain the stored features belong to.
     * loadBetaFeatures calls it only after haveCleanStoredFeatures has read the previous values.
     */
    private static void storeCurrentAospVersion(@NonNull SharedPreferences sharedPreferences,
            @NonNull IUpdaterModel model) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("feature_stored_for_build_ver", SMARTBuild.BUILD_VERSION_WITHOUT_PREFIX);
        editor.putInt("feature_stored_for_build_ch", model.getSystemChannel().getIntegerValue());
        editor.putString("feature_stored_for_sub_domain", model.getSubdomain());
        editor.apply();
    }

    /**
     * Returns true when stored features must be reset to defaults. On a first run, with no stored
     * version and an unknown channel, it returns false. Otherwise it returns true for any build
     * version change, a channel change from a known stored channel, or a subdomain that
     * Utils.isSubDomainEqual rejects.
     */
    private static boolean haveCleanStoredFeatures(@NonNull SharedPreferences sharedPreferences,
            @NonNull IUpdaterModel model) {
        final String featuresVersion
                = sharedPreferences.getString("feature_stored_for_build_ver", "");
        final Channel featuresChannel = Channel.fromInteger(sharedPreferences.getInt(
                "feature_stored_for_build_ch", Channel.UNKNOWN.getIntegerValue()));
        final String featuresSubDomain = sharedPreferences.getString(
                "feature_stored_for_sub_domain", "");
        if (TextUtils.isEmpty(featuresVersion) && featuresChannel == Channel.UNKNOWN) {
            // Beta features are not saved yet. Preference is not initialized yet.
            return false;
        }
        // Check if updated
        final String actualVersion = SMARTBuild.BUILD_VERSION_WITHOUT_PREFIX;
        if (!TextUtils.equals(actualVersion, featuresVersion)) {
            Log.i(TAG, "Have to Reset beta-features to defaults. It was for " +
                    featuresVersion + " but board was updated to " + actualVersion);
            return true;
        }
        // Check if channels switched
        final Channel actualChannel = model.getSystemChannel();
        // A stored UNKNOWN channel never forces a reset, whatever the current channel.
        if (featuresChannel != actualChannel && featuresChannel != Channel.UNKNOWN) {
            Log.i(TAG, "Have to Reset beta-features to defaults. It was for " +
                    featuresChannel + " channel but board was updated to " + actualChannel);
            return true;
        }
        // Check if subdomain switched
        final String actualSubDomain = model.getSubdomain();
        if (!Utils.isSubDomainEqual(featuresSubDomain, actualSubDomain)) {
            Log.i(TAG, "Have to Reset beta-features to defaults. It was for '" +
                    featuresSubDomain + "' subdomain but board was switched to '" +
                    actualSubDomain + "'");
            return true;
        }
        // Nothing changed
        return false;
    }

    /**
     * Inserts or replaces each saved restart feature in the given list and saves it. A missing or
     * empty restart file leaves the list untouched.
     */
    private static void applyRestartBetaFeatures(@NonNull Context context,
            @NonNull BetaFeatures features) {
        final BetaFeatures restartFeatures = BetaFeatureHelper.loadSavedBetaFeatures(
                BetaFeatureHelper.getRestartFeaturesFile(context));
        // Restart beta features supplement or replace saved beta features.
        if (restartFeatures != null && !restartFeatures.isEmpty()) {
            Log.i(TAG, "Apply restart beta features");
            for (BetaFeature feature : restartFeatures.getElements()) {
                features.insertOrReplace(feature);
            }
            features.save(context);
        }
    }

    @NonNull
    private static BetaFeatures loadBetaFeatures(@NonNull Context context,
            @NonNull IUpdaterModel model) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "BetaFeaturesProvider", Context.MODE_PRIVATE);
        boolean needResetFeatures = haveCleanStoredFeatures(
                sharedPreferences, model);
        storeCurrentAospVersion(sharedPreferences, model);
        BetaFeatures features = new BetaFeatures(context, needResetFeatures);
        // On reset, the restart file is deleted before applyRestartBetaFeatures reads it, and any
        // update features are merged in and saved.
        if (needResetFeatures) {
            // When reset - saved restart features are dropped too.
            BetaFeatureHelper.getRestartFeaturesFile(context).delete();
            // Apply update features if there are any
            final BetaFeatures updateFeatures = BetaFeatureHelper.loadUpdateFeatures(context);
            if (updateFeatures != null) {
                Log.i(TAG, "Apply update beta features");
                for (BetaFeature feature : updateFeatures.getElements()) {
                    features.insertOrReplace(feature);
                }
            }
            features.save(context);
        }
        return features;
    }
}
