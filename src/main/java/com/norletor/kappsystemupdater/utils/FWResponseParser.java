/*
 * Parses a component service's JSON answer once, in the constructor, so the getters only return
 * stored results. Each array entry holds a firmwareInfo string that is itself JSON and gives the
 * update URL, plus a componentVersion string that the component's version factory parses. Entries
 * whose version cannot be parsed are dropped. The rest are sorted ascending by version and the
 * last one wins. Any parse exception, or no usable entry, leaves isValidJson false.
 */
package com.norletor.kappsystemupdater.utils;

import android.util.Log;

import com.norletor.kappsystemupdater.factories.ComponentVersionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Component service's JSON response parser, that determines whether the json response is valid
 * and provides the newest update's download url and version in case of success
 */
public class FWResponseParser {

    private final ComponentVersionFactory mVersionFactory;
    private String mFileName;
    private String mDownloadUrl;
    private Version mVersion;
    private boolean isValidJson;

    public FWResponseParser(ComponentVersionFactory versionFactory, String response) {
        mVersionFactory = versionFactory;
        parse(response);
    }

    @Override
    public String toString() {
        return "FWResponseParser{" +
                "mComponentId='" + mVersionFactory.getComponentId() + '\'' +
                ", mFileName='" + mFileName + '\'' +
                ", mDownloadUrl='" + mDownloadUrl + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", isValidJson=" + isValidJson +
                '}';
    }

    //parses update entries from json and keeps the newest one
    private void parse(String response) {
        try {
            JSONArray responseArray = new JSONArray(response);

            ArrayList<UpdateInfo> updates = new ArrayList<>();

            for (int i = 0; i < responseArray.length(); ++i) {
                JSONObject responseJson = responseArray.getJSONObject(i);

                // firmwareInfo is a string field holding JSON text, so it is parsed a second time
                // rather than read as an object.
                JSONObject firmwareInfo = new JSONObject(responseJson.getString("firmwareInfo"));
                JSONObject update = firmwareInfo.getJSONObject("update");
                UpdateInfo updateInfo = new UpdateInfo();

                updateInfo.url = update.getString("url");
                // The file name is everything after the last slash, e.g. "fw/dock/a.bin" gives
                // "a.bin"; a URL with no slash is kept whole because lastIndexOf returns -1.
                updateInfo.filename = updateInfo.url.substring(updateInfo.url.lastIndexOf('/') + 1, updateInfo.url.length());
                updateInfo.version = mVersionFactory.parseAndBuildVersion(responseJson.getString("componentVersion"));

                if (updateInfo.version != null) {
                    updates.add(updateInfo);
                }
            }

            // Ascending order by Version.compareTo puts the newest entry last.
            Collections.sort(updates, new UpdateComparator());

            if (!updates.isEmpty()) {
                UpdateInfo latest = updates.get(updates.size() - 1);
                mDownloadUrl = latest.url;
                mFileName = latest.filename;
                mVersion = latest.version;

                isValidJson = true;
                Log.d("FWResponseParser", toString());
            } else {
                isValidJson = false;
                Log.e("FWResponseParser", "No update entry in response from service. Response: " + response);
            }
        } catch (Exception e) {
            // Any failure, such as a missing key or input that isn't an array, ends parsing for
            // the whole response, not just the bad entry.
            e.printStackTrace();

            mFileName = null;
            mDownloadUrl = null;
            isValidJson = false;
        }
    }

    public boolean isValidJson() {
        return isValidJson;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public Version getVersion() {
        return mVersion;
    }

    private static class UpdateComparator implements Comparator<UpdateInfo> {
        @Override
        public int compare(UpdateInfo lhs, UpdateInfo rhs) {
            // Versions are never null here because null ones were filtered out before sorting.
            return lhs.version.compareTo(rhs.version);
        }
    }

    private static class UpdateInfo {
        public String url;
        public String filename;
        public Version version;
    }
}
