/*
 * Serves beta feature state and per-feature override values through four URI shapes on one
 * authority, building each query result in memory as a MatrixCursor. Only an instance whose
 * calling user is the owner creates a BetaFeaturesData; in any other user mData stays null, and
 * delete, insert and query are forwarded to the owner by appending the owner user id to the URI.
 * Successful feature and override inserts notify observers in all users on the item URI, and
 * feature inserts also broadcast the feature name. Listeners wired in onCreate do the same when
 * the data store reports an override change or a needed restart.
 */
package com.norletor.kappsystemupdater.beta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.utils.Utils;

import java.util.Arrays;

public class BetaFeaturesProvider extends ContentProvider {

    private static final String TAG = "BetaFeaturesProvider";
    /**
     * Logging is on only when both build flags are true.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_BETA_FEATURES;

    // columns
    private static final String[] sColumnsArray = new String[]{"feature", "enabled", "need_restart", "override", "released"};
    /**
     * Column set for override item queries, separate from sColumnsArray, which feature list,
     * feature item and unsupported queries use.
     */
    private static final String[] sOverrideColumnsArray = new String[]{"feature", "override", "pending_override"};

    /**
     * Null outside the owner user; each public entry point tests it to choose between serving
     * locally and forwarding to the owner.
     */
    @Nullable private BetaFeaturesData mData;

    static final UriMatcher uriMatcher;

    private static final int URI_FEATURES = 1;
    private static final int URI_FEATURE_ITEM = 2;
    private static final int URI_OVERRIDES = 3;
    private static final int URI_OVERRIDE_ITEM = 4;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.norletor.kappsystemupdater.beta", "features", URI_FEATURES);
        // The "*" wildcard matches exactly one path segment, so for features/<name> and
        // overrides/<name> the feature name is path segment 1.
        uriMatcher.addURI("com.norletor.kappsystemupdater.beta", "features/*", URI_FEATURE_ITEM);
        uriMatcher.addURI("com.norletor.kappsystemupdater.beta", "overrides", URI_OVERRIDES);
        uriMatcher.addURI("com.norletor.kappsystemupdater.beta", "overrides/*", URI_OVERRIDE_ITEM);
    }

    @Override
    public boolean onCreate() {

        if (DEBUG) Log.d(TAG, "onCreate");

        // Creates the data store only for the owner user. Otherwise mData stays null and every
        // request is forwarded.
        if (UserHandle.getCallingUserId() == UserHandle.USER_OWNER) {
            mData = new BetaFeaturesData(getContext());
            // Callbacks fetch getContext() when they fire, then reuse the same static notify and
            // broadcast helpers as insert.
            mData.setOnOverrideChangedListener(new BetaFeaturesData.OnOverrideChangeListener() {
                @Override
                public void onOverrideChanged(@NonNull BetaFeature feature) {
                    notifyFeatureOverrideChanged(getContext(), feature);
                }
            });
            mData.setOnNeedRestartListener(new BetaFeaturesData.OnNeedRestartListener() {
                @Override
                public void onNeedRestart(@NonNull String featureName) {
                    sendNeedRestartBroadcast(getContext(), featureName);
                }
            });
        }

        // Returns true even without data, so the provider still loads and can forward requests to
        // the owner.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        if (DEBUG)
            Log.d(TAG, "delete() " + uri.getPath());

        // The owner's result, a row count, is returned unchanged.
        if (mData == null) {
            // not owner - redirect to owner
            Uri userUri = Utils.appendUriUserId(uri, UserHandle.USER_OWNER);
            return getContext().getContentResolver().delete(userUri, selection, selectionArgs);
        }

        // Only the overrides collection can be deleted; the count from clearFeatureOverrides is
        // returned, and any other URI deletes nothing and returns 0.
        switch (uriMatcher.match(uri)) {
            case URI_OVERRIDES:
                // clear all overrides
                return mData.clearFeatureOverrides();

            default:
                Log.e(TAG, "delete(): unsupported uri " + uri.toString());
                return 0;
        }
    }

    @Override
    public String getType(final Uri uri) {
        // dummy type
        return "com.addroid.cursor/com.norletor.kappsystemupdater.beta.features";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        if (DEBUG)
            Log.d(TAG, "insert() " + uri.getPath());

        if (mData == null) {
            // not owner - redirect to owner
            Uri userUri = Utils.appendUriUserId(uri, UserHandle.USER_OWNER);
            return getContext().getContentResolver().insert(userUri, values);
        }

        switch (uriMatcher.match(uri)) {

            // An insert on the features URI stores one feature and returns its item URI.
            case URI_FEATURES:
                try {
                    // update feature data in storage
                    final String featureName = values.getAsString("feature");
                    if (featureName == null) {
                        Log.w(TAG, "Insert: missing feature name");
                        return null;
                    }

                    // Released features can't be changed; the insert is refused with null.
                    if (BetaFeature.isFeatureReleased(featureName)) {
                        Log.i(TAG, "Can't change released feature: " + featureName);
                        return null;
                    }

                    // Missing keys fall back to defaults: values holding only feature="x" store
                    // BetaFeature("x", false, false, 0).
                    Boolean enabled, needRestart;
                    Integer priority;

                    if ((enabled = values.getAsBoolean("enabled")) == null)
                        enabled = false;
                    if ((needRestart = values.getAsBoolean("need_restart")) == null)
                        needRestart = false;
                    if ((priority = values.getAsInteger("priority")) == null)
                        priority = 0;

                    final Uri featureUri = Uri.withAppendedPath(BetaFeatureHelper.CONTENT_URI, featureName);

                    // Notification and broadcast happen only when updateFeature reports a change,
                    // but featureUri is returned either way.
                    if (mData.updateFeature(new BetaFeature(featureName, enabled, needRestart, priority))) {
                        if (DEBUG)
                            Log.d(TAG, "insert() updated item uri: " + featureUri.getPath());

                        Utils.notifyChangeUriAsUser(getContext().getContentResolver(), featureUri, UserHandle.USER_ALL);
                        sendBetaFeatureChangesBroadcast(getContext(), featureName);
                    }

                    return featureUri;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "insert(): wrong feature values with uri " + uri.toString());
                    return null;
                }

            case URI_OVERRIDES:
                // feature override values
                final String featureName = values.getAsString("feature");
                if (featureName == null) {
                    Log.w(TAG, "Insert: missing override feature name");
                    return null;
                }

                if (BetaFeature.isFeatureReleased(featureName)) {
                    Log.i(TAG, "Can't change override for released feature: " + featureName);
                    return null;
                }

                // A missing override value becomes VALUE_INVALID, which setFeatureOverride
                // receives like any other value.
                Integer val;
                if ((val = values.getAsInteger("override")) == null) {
                    val = BetaFeaturesOverrides.VALUE_INVALID;
                }

                Uri result;
                final Uri overrideUri = Uri.withAppendedPath(BetaFeatureHelper.OVERRIDE_URI, featureName);

                // Only a successful override write returns the item URI and notifies the override
                // URI; otherwise null is returned.
                if (mData.setFeatureOverride(featureName, val)) {
                    result = overrideUri;

                    Utils.notifyChangeUriAsUser(getContext().getContentResolver(), overrideUri, UserHandle.USER_ALL);
                } else
                    result = null;

                return result;

            default:
                Log.e(TAG, "insert(): unsupported uri " + uri.toString());
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if (DEBUG)
            Log.d(TAG, "query: " + uri.getPath() + " projection=" + Arrays.toString(projection));

        if (mData == null) {
            // not owner - redirect to owner
            Uri userUri = Utils.appendUriUserId(uri, UserHandle.USER_OWNER);
            return getContext().getContentResolver().query(userUri, projection, selection, selectionArgs, sortOrder);
        }

        Cursor c = null;
        switch (uriMatcher.match(uri)) {

            case URI_FEATURES:
                // get all features list
                if (DEBUG) Log.d(TAG, "query: uriMatcher - FEATURES");

                if (DEBUG) Log.d(TAG, "query - select all");
                {
                    // One row per feature, in the order getFeatures returns them, with the
                    // override flag taken from the data store.
                    MatrixCursor matrix = new MatrixCursor(sColumnsArray);
                    for (BetaFeature f : mData.getFeatures()) {
                        addRow(matrix, f, mData.isOverrideFeature(f));
                    }
                    c = matrix;
                }
                break;

            case URI_FEATURE_ITEM:
                // get current feature item
                if (DEBUG) Log.d(TAG, "query: uriMatcher - FEATURE_ITEM");
                // For features/x, getPathSegments() is ["features", "x"], so index 1 is the name.
                String featureName = uri.getPathSegments().get(1);
                if (DEBUG) Log.d(TAG, "selecting one item: " + featureName);
                {
                    MatrixCursor matrix = new MatrixCursor(sColumnsArray);

                    if (featureName != null) {
                        // A stored feature gives a full row. An unknown name with a known released
                        // state gives a released row. Otherwise the cursor is empty.
                        BetaFeature f = mData.getFeature(featureName);
                        if (f != null) {
                            addRow(matrix, f, mData.isOverrideFeature(f));
                        }
                        else {
                            Boolean released = BetaFeature.getFeatureReleasedState(featureName);
                            if (released != null) {
                                // for release values both - enabled and released are the same
                                addReleasedRow(matrix, featureName, released);
                            }
                        }
                    }

                    c = matrix;
                }
                break;

            case URI_OVERRIDE_ITEM:
                if (DEBUG) Log.d(TAG, "query: uriMatcher - OVERRIDE_ITEM");

                featureName = uri.getPathSegments().get(1);
                if (DEBUG) Log.d(TAG, "selecting one item: " + featureName);

                // An override row is added for any name, using whatever getOverrideValues returns
                // for it.
                MatrixCursor mx = new MatrixCursor(sOverrideColumnsArray);
                if (featureName != null) {
                    addOverrideRow(mx, featureName, mData.getOverrideValues(featureName));
                }
                c = mx;

                break;

            // Listing all overrides isn't supported for queries. Unsupported URIs get an empty
            // cursor with the feature columns instead of null.
            case URI_OVERRIDES:
            default:
                Log.e(TAG, "query(): unsupported uri " + uri.toString());

                c = new MatrixCursor(sColumnsArray);
                break;
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are refused; changes go through insert instead.
        Log.e(TAG, "update(): not supported");
        return 0;
    }

    /**
     * The released column is computed from the name, while the override flag comes from the
     * caller.
     */
    private static void addRow(MatrixCursor matrix, final BetaFeature f, boolean override) {
        MatrixCursor.RowBuilder rb = matrix.newRow();
        rb.add("feature", f.getName());
        rb.add("enabled", f.isEnabled());
        rb.add("need_restart", f.isRestart());
        rb.add("override", override);
        rb.add("released", BetaFeature.isFeatureReleased(f.getName()));
    }

    /**
     * need_restart and override are always false, and released is always true regardless of the
     * argument.
     */
    private static void addReleasedRow(@NonNull MatrixCursor matrix,
                                       @NonNull final String featureName,
                                       boolean released) {
        MatrixCursor.RowBuilder rb = matrix.newRow();
        rb.add("feature", featureName);
        rb.add("enabled", released);
        rb.add("need_restart", false);
        rb.add("override", false);
        rb.add("released", true);
    }

    /**
     * Copies the current and pending override values as they are into the override and
     * pending_override columns.
     */
    private static void addOverrideRow(MatrixCursor matrix,
                                       final String featureName,
                                       com.norletor.commonframework.beta.BetaFeatureHelper.OverrideValues values) {
        MatrixCursor.RowBuilder rb = matrix.newRow();
        rb.add("feature", featureName);
        rb.add("override", values.currentValue);
        rb.add("pending_override", values.pendingValue);
    }

    /**
     * Notifies the feature item URI, not the override URI, so observers of CONTENT_URI see
     * override changes too.
     */
    private static void notifyFeatureOverrideChanged(Context context, BetaFeature feature) {
        final Uri uri = Uri.withAppendedPath(BetaFeatureHelper.CONTENT_URI, feature.getName());
        Utils.notifyChangeUriAsUser(context.getContentResolver(), uri, UserHandle.USER_ALL);

        sendBetaFeatureChangesBroadcast(context, feature.getName());
    }

    /**
     * Sent to all users, with the feature name in the extra.
     */
    private static void sendBetaFeatureChangesBroadcast(Context context, String featureName) {
        Intent intent = new Intent("com.norletor.kappsystemupdater.BETA_FEATURES_UPDATED");
        intent.putExtra("extras_beta_feature_name", featureName);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Same extra key as the feature-change broadcast, but a different action.
     */
    private static void sendNeedRestartBroadcast(Context context, String featureName) {
        Intent intent = new Intent("com.norletor.kappsystemupdater.ACTION_NEED_RESTART");
        intent.putExtra("extras_beta_feature_name", featureName);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }
}
