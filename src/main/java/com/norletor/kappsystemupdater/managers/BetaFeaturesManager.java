/*
 * Turns the beta-feature text carried in update data into BetaFeatures objects. It then either
 * writes them into the content provider right away or stores them for a pending update.
 * UpdateUrlParser splits the raw data, and up to two entries are read: one for a concrete AOSP
 * version and one for AospVersion.ZERO, which serves as the channel-wide entry. When both exist
 * they are merged into one set. Empty entries and parse failures simply produce no features.
 */
package com.norletor.kappsystemupdater.managers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.Constants;
import com.norletor.kappsystemupdater.beta.BetaFeatureHelper;
import com.norletor.kappsystemupdater.beta.BetaFeatures;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.UpdateUrlParser;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.UpdateSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

public class BetaFeaturesManager {

    private static final String TAG = "BetaFeaturesManager";
    private final Context mContext;
    private final IUpdaterModel mModel;
    private final ISMARTSettings mSettings;

    public BetaFeaturesManager(Context context, IUpdaterModel model, ISMARTSettings settings) {
        mContext = context;
        mModel = model;
        mSettings = settings;
    }

    /**
     * Acts only when the data belongs to the channel the system is currently on. Otherwise nothing
     * is written and no restart prompt is sent.
     */
    public void checkAndUpdateBetaFeatures(@NonNull String data, @NonNull Channel channel) {
        Channel currChannel = UpdateSettings.getSystemChannel(mContext);
        if (channel != currChannel) {
            Log.w(TAG, "Check and update features ignored. System channel: " + currChannel +
                    ", but update channel: " + channel);
            return;
        }

        AospVersion aospVersion = mSettings.getAospVersion();
        Log.i(TAG, "Check and update features for version: " + aospVersion);
        // Uses the version currently running from settings, whereas saveUpdateBetaFeatures uses
        // the version of the incoming update.
        BetaFeatures betaFeatures = getBetaFeatures(data, aospVersion);
        if (betaFeatures != null) {
            BetaFeatureHelper.insertAllIntoCp(betaFeatures, mContext);
        }

        // Show restart dialog
        Intent rebootIntent = new Intent("com.norletor.intent.SHOW_RESTART_INTERFACE");
        // The broadcast goes out even when no features were found or inserted. The
        // show_only_if_delayed extra leaves the decision to show anything to the receiver.
        rebootIntent.putExtra("show_only_if_delayed", true);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(rebootIntent);
    }

    public void clearUpdateBetaFeatures() {
        Log.i(TAG, "Clear update features");
        // Storing null is how the saved update features are cleared.
        BetaFeatureHelper.saveUpdateFeatures(mContext, null);
    }

    public void saveUpdateBetaFeatures(String data, Channel channel, AospVersion newVersion) {
        Log.i(TAG, "Save update features for version: " + newVersion);
        // A null result from parsing is stored as well, which replaces any earlier saved set.
        BetaFeatures betaFeatures = getBetaFeatures(data, newVersion);
        BetaFeatureHelper.saveUpdateFeatures(mContext, betaFeatures);
    }


    /**
     * The build-specific entry gets priority 100 and the general entry priority 10. When both
     * exist, the build set is combined into the general object, which is changed in place and
     * returned. Example: entries for the version and for ZERO both present gives the merged
     * general set; only ZERO present gives it unchanged; neither gives null.
     */
    private BetaFeatures getBetaFeatures(String data, AospVersion version) {
        UpdateUrlParser updateUrls = new UpdateUrlParser(data, Constants.getAospUpdateFilenamePrefix());
        BetaFeatures buildBetaFeatures = getBetaFeaturesForVersion(updateUrls, version, 100);
        BetaFeatures generalBetaFeatures = getBetaFeaturesForVersion(updateUrls, AospVersion.ZERO, 10);

        if (buildBetaFeatures != null) {
            if (generalBetaFeatures != null) {
                Log.i(TAG, "Use settings: channel, build");
                generalBetaFeatures.insertOrCombine(buildBetaFeatures);
                return generalBetaFeatures;
            }
            Log.i(TAG, "Use settings: build");
            return buildBetaFeatures;
        } else {
            if (generalBetaFeatures != null) {
                Log.i(TAG, "Use settings: channel");
                return generalBetaFeatures;
            }
            Log.w(TAG, "Use settings: none");
            return null;
        }
    }

    /**
     * Returns null when the parser has no entry for the version, when the entry's beta-feature
     * text is null or empty, or when reading it throws an encoding, I/O or JSON exception.
     */
    private BetaFeatures getBetaFeaturesForVersion(UpdateUrlParser updateUrls, AospVersion version, int priority) {
        UpdateUrlParser.UpdateInfo info = updateUrls.getUpdateInfoForVersion(version);
        if (info != null) {
            String data = info.getBetaFeatures();

            if (TextUtils.isEmpty(data)) {
                Log.w(TAG, "has no beta-features for version: " + version);
                return null;
            }

            try {
                // The string is turned into UTF-8 bytes because BetaFeatures reads from a stream.
                InputStream in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8.name()));
                return new BetaFeatures(in, priority);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "cannot parse beta features", e);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
