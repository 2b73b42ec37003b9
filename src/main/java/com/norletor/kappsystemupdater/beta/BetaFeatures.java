package com.norletor.kappsystemupdater.beta;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.Log;

import com.norletor.kappsystemupdater.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Features keyed by name, so there is at most one entry per name.
 */
public final class BetaFeatures {
    private static final String TAG = BetaFeatures.class.getSimpleName();
    public static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_BETA_FEATURES;

    private final HashMap<String, BetaFeature> mFeatures;

    /**
     * Simple empty initializer.
     */
    public BetaFeatures() {
        super();
        mFeatures = new HashMap<>();
    }
    /**
     *Current saved features loaders
     *
     * @param context      is context to get cache directory
     * @param resetToDefaults is flag to ignore saved features.
     */
    public BetaFeatures(Context context, boolean resetToDefaults) {
        mFeatures = new HashMap<>();
        loadAll(context, resetToDefaults, 0);
    }

    /**
     * Load beta feature from json file.
     *
     * @param featureFile feature settings stored as Json file.
     * @param defaultPriority   default features priority.
     * @throws IOException   can be thrown on error file open or read.
     * @throws JSONException can be thrown on error parsing JSON file or JsonObject create.
     */
    public BetaFeatures(File featureFile, int defaultPriority) throws IOException, JSONException {
        mFeatures = new HashMap<>();
        try {
            // Entries from the file replace any current ones with the same name; within the file,
            // the last duplicate wins.
            final List<BetaFeature> lst = loadFromFile(featureFile, defaultPriority);
            if (!lst.isEmpty())
                put(lst);
        } catch (FileNotFoundException ex) {
            // Only a missing file is tolerated here and leaves the set empty. Read and parse
            // errors propagate.
            Log.w(TAG, "settings absent at " + featureFile.getAbsolutePath());
        }
    }

    /**
     * Load settings from JSON stream.
     *
     * @param src      is input stream
     * @param defaultPriority is value used if no priority value was specified.
     * @throws IOException   can be raised on read JSON.
     * @throws JSONException if can not create JSON object, or cannot parse characters.
     */
    public BetaFeatures(InputStream src, int defaultPriority) throws IOException, JSONException {
        mFeatures = new HashMap<>();
        List<BetaFeature> lst = loadFromStream(src, defaultPriority);
        // Unlike the file constructor, a duplicate name in the stream keeps its first occurrence.
        putIfAbsent(lst);
    }

    /**
     * Check whether the collection is empty
     *
     * @return true if there are no features.
     */
    public boolean isEmpty() {
        return mFeatures.isEmpty();
    }

    /**
     * Returns the BetaFeature if it contains feature _name_
     *
     * @param featureName  feature name
     * @return null if feature feature _name_ is absent in feature set.
     */
    public BetaFeature getFeature(String featureName) {
        return mFeatures.get(featureName);
    }

    /**
     * Load default features from system/etc directory, it is used to create default list of features.
     */
    private void loadDefaults() {
        try {
            // Defaults load after the saved store, and putIfAbsent only fills names not already
            // present, so saved values win over defaults.
            final List<BetaFeature> lst = loadFromFile("/system/etc/beta_features.json", 0);
            if (!lst.isEmpty())
                putIfAbsent(lst);
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "default settings absent", ex);
        } catch (IOException ex) {
            Log.w(TAG, "cannot read default settings", ex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Current saved features loader
     *
     * @param context         is context to get cache directory
     * @param restoreDefaults is flag to ignore saved features.
     * @param defaultPriority is default features priority.
     */
    private void loadAll(Context context, boolean restoreDefaults, int defaultPriority) {
        // Cleared so a reload does not keep entries from an earlier load.
        mFeatures.clear();

        try {
            if (restoreDefaults) {
                // Deleting the store means later loads also start from defaults until something is
                // saved again.
                getFeaturesStore(context).delete();
            } else {
                final List<BetaFeature> lst = loadFromFile(getFeaturesStore(context), defaultPriority);
                if (!lst.isEmpty())
                    put(lst);
            }
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "saved beta-features absent");
        } catch (SecurityException sx) {
            Log.w(TAG, "cannot delete old beta-features", sx);
        } catch (IOException ex) {
            Log.e(TAG, "cannot read saved beta-features", ex);
        } catch (JSONException ex) {
            Log.e(TAG, "error parsing ", ex);
        }
        // Defaults are loaded on every path, including after a failed read of the saved store.
        loadDefaults();
    }

    /**
     * Saves current features into JSON file.
     *
     * @param dst target file, previously saved file will be truncated.
     */
    public void save(File dst) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
            if(DEBUG) Log.d(TAG, "Saving into: " + dst.getAbsolutePath());
            // The false argument truncates rather than appends.
            fos = new FileOutputStream(dst, false);
            osw = new OutputStreamWriter(fos);
            osw.write(toJson());
            osw.flush();
            // Forces the data to storage before returning. On failure the partial file is removed
            // rather than left half-written.
            fos.getFD().sync();

        } catch (IOException ex) {
            // Remove the partially written file
            dst.delete();
            Log.e(TAG, "save failed", ex);
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException ex) {
                    dst.delete();
                    Log.e(TAG, "save failed", ex);
                }
            }
        }
    }

    /**
     * Saves current features from BetaFeatures instance into JSON file in internal storage.
     * @param context is context to get cache directory
     */
    public void save(Context context) {
        // An empty set is not written, so any previously saved store stays in place.
        if (mFeatures.isEmpty()) {
            Log.w(TAG, "Nothing to save, beta mFeatures not available");
            return;
        }

        save(getFeaturesStore(context));
    }


    /**
     * This method loads features from file, if file wrong JSONException will be raised.
     *
     * @param src          is source file
     * @param defaultPriority is default priority for features without defined priority field.
     * @throws FileNotFoundException can be raised on file open fail
     * @throws IOException           on file read failed.
     * @throws JSONException         if json incorrectly
     */
    @NonNull
    private List<BetaFeature> loadFromFile(File src, int defaultPriority) throws IOException, JSONException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(src);
            // The stream is closed even when parsing throws.
            return loadFromStream(fis, defaultPriority);
        } finally {
            if (fis != null)
                fis.close();
        }
    }

    /**
     * This method loads features from file, if file wrong JSONException will be raised.
     *
     * @param sourceFile   is source file
     * @param defaultPriority is default priority for features without defined priority field.
     * @throws FileNotFoundException can be raised on file open fail
     * @throws IOException           on file read failed.
     * @throws JSONException         if json incorrectly
     */
    @NonNull
    private List<BetaFeature> loadFromFile(String sourceFile, int defaultPriority)  throws IOException, JSONException{
        return loadFromFile(new File(sourceFile), defaultPriority);
    }

    /**
     * Load Json stream into a list of features; invalid feature objects are skipped.
     * @param stream is input stream
     * @param defaultPriority is default priority for features without defined priority field.
     * @throws IOException can be raised on read JSON.
     * @throws JSONException if can not create JSON object, or cannot parse characters.
     */
    private List<BetaFeature> loadFromStream(InputStream stream, int defaultPriority) throws IOException, JSONException {
        List<BetaFeature> lst;
        // The encoding is named explicitly rather than left to the platform default.
        JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));

        try {
            lst = new ArrayList<BetaFeature>();
            jsonReader.beginArray();

            while (jsonReader.hasNext()) {
                // A bad entry is logged and skipped, and the rest of the array is still read.
                try {
                    BetaFeature feature = new BetaFeature(jsonReader, defaultPriority);
                    if (DEBUG) Log.d(TAG, "added feature:" + feature.getName());
                    lst.add(feature);
                } catch (JSONException ex) {
                    Log.e(TAG, "skipped beta feature object", ex);
                } catch (IOException ex) {
                    Log.e(TAG, "skipped beta feature object", ex);
                }
            }
            jsonReader.endArray();
        } catch (IllegalStateException ex) {
            // Thrown when the top-level value is not an array.
            throw new JSONException("beta features json without features array");
        } finally {
            jsonReader.close();
        }
        return lst;
    }

    /**
     * Adds new or replaces existing features regardless of priority.
     * If you want combine it - use insertOrCombine()
     *
     * @param src source collection.
     */
    public void put(@NonNull final Collection<BetaFeature> src) {
        // Replaces entries regardless of priority; the last feature with a given name wins.
        for(BetaFeature ft : src) {
            mFeatures.put(ft.getName(), ft);
        }
    }

    /**
     * This method adds new features if feature not exists.
     *
     * @param src - source collection.
     */
    public void putIfAbsent(@NonNull Collection<BetaFeature> src) {
        for(BetaFeature ft : src) {
            if (!mFeatures.containsKey(ft.getName())) {
                mFeatures.put(ft.getName(), ft);
            }
        }
    }

    /**
     *Get current features store name
     *
     * @param context - context to get cache directory.
     * @return saved beta feature file.
     */
    private File getFeaturesStore(Context context) {
        return new File(context.getCacheDir(), "beta_features.json");
    }

    /**
     * Prints features as JSON string
     * @return string with JSON.
     */
    public String toJson() {
        StringBuilder builder = new StringBuilder();
        boolean started = false;
        // Entry order follows HashMap iteration, not insertion. An empty set yields brackets
        // around blank lines, which loads back as an empty array.
        builder.append("[").append('\n');

        for(BetaFeature feature : mFeatures.values()) {
            if(started)
                builder.append(',').append('\n');

            builder.append(feature.toString());
            started = true;
        }
        builder.append('\n').append(']');
        return builder.toString();
    }


    public ArrayList<BetaFeature> getElements() {
        // The list is a new copy, but its elements are the same instances held in the map.
        return new ArrayList<BetaFeature>(mFeatures.values());
    }

    /**
     * Inserts the feature or replaces an older one that differs from it.
     *
     * @param feature is feature to set one or replace older.
     * @return true if the feature was added or replaced.
     */
    public boolean insertOrReplace(@NonNull final BetaFeature feature) {
        BetaFeature oldFeature = getFeature(feature.getName());
        if (oldFeature != null) {
            // Priority is ignored, so a feature with the same effective values is not stored even
            // if its priority differs.
            if (feature.isEqual(oldFeature)) {
                return false;
            }
        }
        mFeatures.put(feature.getName(), feature);
        return true;
    }

    /**
     * This method adds the feature if no feature with the same name exists,
     * otherwise combines a copy of the existing feature with the new one.
     *
     * @param feature - BetaFeature to insert or update.
     * @return true if new features was added or changed, false if the older feature had higher priority or same values.
     */
    public boolean insertOrCombine(BetaFeature feature) {
        boolean result = false;
        BetaFeature oldFeature = getFeature(feature.getName());
        if (oldFeature == null) {
            mFeatures.put(feature.getName(), feature);
            result = true;
        } else {
            // Combines into a copy so an instance already handed out by getFeature or getElements
            // is not changed. The map entry is replaced even when nothing changed.
            oldFeature = new BetaFeature(oldFeature);
            result = oldFeature.combineWith(feature);
            mFeatures.put(oldFeature.getName(), oldFeature);
        }
        return result;
    }

    /**
     * This method inserts or combines each feature from the given BetaFeatures into our list.
     *
     * @param src - source BetaFeatures.
     */
    public void insertOrCombine(BetaFeatures src) {
        // Each feature is merged under the single-feature priority rules.
        for(BetaFeature feature : src.mFeatures.values())
            insertOrCombine(feature);
    }
}
