package com.norletor.kappsystemupdater.beta;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.json.JSONException;

/**
 * CONTENT_URI is inherited from the common framework helper.
 */
public class BetaFeatureHelper extends com.norletor.commonframework.beta.BetaFeatureHelper {
    /**
     * The /cache copy is kept alongside the legacy copy in the app cache directory; the two are
     * written and read as a pair.
     */
    private static final File CACHE_DIR = new File("/cache");
    private static final File UPDATE_FEATURES_FILE = new File(CACHE_DIR, "updatefeatures.json");

    /**
     * This method insert all features into content provider replace all existing.
     *
     * @param src     input collection, can be empty
     * @param context used to get content resolver.
     */
    public static void insertAllIntoCp(BetaFeatures src, Context context) {
        // An empty source returns before touching the content resolver.
        if (src.isEmpty())
            return;

        final Collection<BetaFeature> srcSet = src.getElements();
        ContentValues[] values = new ContentValues[srcSet.size()];
        int i = 0;
        for (BetaFeature ft : srcSet) {
            values[i] = convertToContentValue(ft);
            i++;
        }
        context.getContentResolver().bulkInsert(CONTENT_URI, values);
    }

    /**
     * This method converts BetaFeature into content values object to insert into content provider.
     *
     * @param src BetaFeature object to convert.
     * @return ContentValues object.
     */
    public static ContentValues convertToContentValue(BetaFeature src) {
        ContentValues values = new ContentValues();
        values.put("feature", src.getName());
        // Unset enabled and restart flags are stored as false.
        values.put("enabled", src.isEnabled());
        values.put("need_restart", src.isRestart());
        values.put("priority", src.getPriority());
        return values;
    }

    /**
     * This method saves beta features into file on device cache and stores
     * it to the legacy location too; empty or null features delete both files.
     */
    public static void saveUpdateFeatures(@NonNull final Context context, @Nullable final BetaFeatures updateFeatures) {
        final File legacyUpdateFeaturesFile = getLegacyUpdateFeaturesFile(context);
        // Both copies are removed so that a later load cannot pick up an older set.
        if (updateFeatures == null || updateFeatures.isEmpty()) {
            UPDATE_FEATURES_FILE.delete();
            legacyUpdateFeaturesFile.delete();
        } else {
            // Both locations get the same content, so either one can be loaded.
            updateFeatures.save(UPDATE_FEATURES_FILE);
            // Saving to the previous location as well
            updateFeatures.save(legacyUpdateFeaturesFile);
        }
    }

    /**
     * Load saved update beta features
     * @param context is a context
     * @return saved update beta features, or null if none were found.
     */
    @Nullable
    public static BetaFeatures loadUpdateFeatures(@NonNull final Context context) {
        BetaFeatures updateFeatures;

        // Try to load from the previous location if such file exists before trying the new location.
        updateFeatures = loadSavedBetaFeatures(getLegacyUpdateFeaturesFile(context));
        // The legacy copy takes precedence. Reading it already deletes it, and the /cache copy is
        // deleted too, so the same set is not loaded again later.
        if (updateFeatures != null) {
            Log.i("BetaFeatureHelper", "Use legacy update beta features file");
            // Delete update beta features stored in the new location to prevent use it further
            UPDATE_FEATURES_FILE.delete();
        } else {
            updateFeatures = loadSavedBetaFeatures(UPDATE_FEATURES_FILE);
        }

        return updateFeatures;
    }

    private static File getLegacyUpdateFeaturesFile(Context context) {
        return new File(context.getCacheDir(), "beta_features_update.json");
    }

    public static File getRestartFeaturesFile(Context context) {
        return new File(context.getCacheDir(), "beta_features_restart.json");
    }

    /**
     * Loads beta features from the file and deletes the file afterwards.
     */
    @Nullable
    public static BetaFeatures loadSavedBetaFeatures(@NonNull final File from) {
        BetaFeatures betaFeatures = null;

        if (from.exists()) {
            try {
                // Entries without a priority get 0.
                betaFeatures = new BetaFeatures(from, 0);
            } catch (IOException e) {
                Log.e("BetaFeatureHelper", "Failed read beta features: ", e);
            } catch (JSONException e) {
                Log.e("BetaFeatureHelper", "Failed parse beta features: ", e);
            }
            // The file is deleted whether parsing succeeded or not, so each saved set is consumed
            // at most once and a corrupt file is not retried.
            from.delete();
        }

        return betaFeatures;
    }
}
