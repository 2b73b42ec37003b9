/*
 * Turns a JSON array response from the update service into a version-sorted list of AOSP update
 * entries, each carrying a download URL, required component versions and optional beta feature
 * text. Each version is read from the file name at the end of its URL through AospUpdateFileFilter
 * and the given filename prefix, except for entries whose componentVersion is "0.0.0", which
 * become a ZERO version with an empty URL. Entries without a usable version are dropped. All
 * parsing happens in the constructor; lookups afterwards binary-search the sorted list, and its
 * last element is the newest.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUrlParser {
    private static final String TAG = "UpdateUrlParser";

    private final AospUpdateFileFilter mUpdateFileFilter;
    @Nullable
    private ArrayList<UpdateInfo> mUpdates; // Sorted by version list of updates



    public UpdateUrlParser(String response, String filenamePrefix) {
        mUpdateFileFilter = new AospUpdateFileFilter(filenamePrefix);
        parseResponse(response);
        UpdateInfo info = getLatestUpdateInfo();
        if (info != null) {
            Log.d(TAG, "ctor, " + info.getUrl() + ", " + info.getVersion());
        }
    }

    //
    // #################################### Public ####################################
    //
    @Nullable
    public UpdateInfo getUpdateInfoForVersion(@NonNull AospVersion version) {
        if (mUpdates != null) {
            // Relies on parseResponse having sorted with the same comparator; the probe carries
            // only a version, and only an equal version matches, never the nearest one.
            int index = Collections.binarySearch(mUpdates,new UpdateInfo(version),
                                                 new UpdateComparator());
            if (index >= 0) return mUpdates.get(index);
        }
        return null;
    }

    @Nullable
    public UpdateInfo getLatestUpdateInfo() {
        if (mUpdates != null && !mUpdates.isEmpty()) return mUpdates.get(mUpdates.size() - 1);
        return null;
    }


    // #################################### Private ###################################
    private void parseResponse(String response) {
        // A null or empty response leaves mUpdates null.
        if (TextUtils.isEmpty(response)) return;
        try {
            JSONArray httpResponseJson = new JSONArray(response);
            final ArrayList<UpdateInfo> updates = new ArrayList<>(httpResponseJson.length());
            for (int i = 0; i < httpResponseJson.length(); i++) {
                JSONObject entry = httpResponseJson.getJSONObject(i);
                // firmwareInfo is a JSON string inside each entry, so it has to be parsed a second
                // time.
                JSONObject firmwareInfo = new JSONObject(entry.getString("firmwareInfo"));
                JSONObject firmwareInfoUpdate = firmwareInfo.getJSONObject("update");
                final UpdateInfo info = new UpdateInfo();
                info.url = firmwareInfoUpdate.getString("url");
                // The url is read before this check, so a missing url key throws even for "0.0.0"
                // entries.
                if("0.0.0".equals(entry.getString("componentVersion"))) {
                    info.version = AospVersion.ZERO;
                    info.url = "";
                } else {
                    info.version = getVersionFromUrl(info.url);
                }
                info.reqComponents = new HashMap<>();
                if(firmwareInfo.has("beta")) {
                    // toString(1) indents the stored array text by one space per level.
                    info.betaFeatures = firmwareInfo.getJSONArray("beta").toString(1);
                }
                if(firmwareInfoUpdate.has("componentRequirements")) {
                    JSONArray componentsReq = firmwareInfoUpdate.getJSONArray("componentRequirements");
                    for (int c = 0; c < componentsReq.length(); c++) {
                        JSONObject componentObj = componentsReq.getJSONObject(c);
                        // A repeated component id keeps the last version listed.
                        info.reqComponents.put(componentObj.getInt("id"), componentObj.getString("version"));
                    }
                }
                // A URL file name the filter rejects leaves the version null, so the entry is
                // skipped; this also keeps nulls away from the comparator.
                if (info.version != null) updates.add(info);
            }
            Collections.sort(updates, new UpdateComparator());
            if (updates.isEmpty())
                Log.e(TAG, "No update entry in response from service. Response: " + response);
            mUpdates = updates;
        } catch(JSONException e) {
            Log.e(TAG, "Failed parse update json: ", e);
        }

    }

    private AospVersion getVersionFromUrl(String url) {
        if (TextUtils.isEmpty(url)) return null;
        // lastIndexOf returns -1 when there is no slash, so the whole URL is then used as the file
        // name.
        final String filename = url.substring(url.lastIndexOf('/') + 1);
        Log.d(TAG, "filename " + filename); 
        final IUpdateFileFilter.UpdateInfo info = mUpdateFileFilter.getUpdateFileInfo(filename);
        if (info != null) {
            Log.d(TAG, "info " + info);
            // The filter's version is cast to AospVersion, since this parser stores only AOSP
            // versions.
            return (AospVersion) info.version;
        }
        Log.d(TAG, "no match, return null");
        return null;
    }

    private static class UpdateComparator implements Comparator<UpdateInfo> {
        @Override
        public int compare(UpdateInfo lhs, UpdateInfo rhs) {
            // Orders by AospVersion.compareTo; both sides are non-null because the parser only
            // adds entries with a version.
            return lhs.version.compareTo(rhs.version);
        }
    }

    /**
     * Fields are filled in directly by the enclosing parser; callers only read them through the
     * getters.
     */
    public static class UpdateInfo {
        private String url;
        private AospVersion version;
        private Map<Integer, String> reqComponents; // <Component Id, Version>
        private String betaFeatures;
        
        public UpdateInfo() {}

        public UpdateInfo(AospVersion version) {
            this.version = version;
        }

        public String getUrl() {
            return url;
        }

        public AospVersion getVersion() {
            return version;
        }

        public Map<Integer, String> getReqComponents(){
            return reqComponents;
        }

        public String getBetaFeatures() {
            return betaFeatures;
        }
    }
}
