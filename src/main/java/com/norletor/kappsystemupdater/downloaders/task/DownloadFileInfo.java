/*
 * Describes one file to download and converts it to and from a JSONObject with the keys component,
 * version, url and filename. The JSON constructor rebuilds the version with
 * ComponentVersionFactory for the stored component, so the version string written by toJSONObject
 * must be one that factory can parse for that component.
 */
package com.norletor.kappsystemupdater.downloaders.task;

import com.norletor.kappsystemupdater.factories.ComponentVersionFactory;
import com.norletor.kappsystemupdater.utils.Version;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFileInfo implements Serializable {

    public final int component;
    public final Version version;
    public final String url;
    public final String filename;

    /**
     * Copies the number, version and URL from a checked component and pairs them with a local file
     * name.
     */
    public DownloadFileInfo(DownloadComponent downloadComponent, String filename) {
        this.component = downloadComponent.component;
        this.version = downloadComponent.version;
        this.url = downloadComponent.url;
        this.filename = filename;
    }

    public DownloadFileInfo(JSONObject json) throws JSONException {
        this.component = json.getInt("component");
        ComponentVersionFactory factory = new ComponentVersionFactory(component);
        this.version = factory.parseAndBuildVersion(json.getString("version"));
        this.url = json.getString("url");
        this.filename = json.getString("filename");
    }

    public JSONObject toJSONObject() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("component", component);
        result.put("version", version.toString());
        result.put("url", url);
        result.put("filename", filename);
        return result;
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || !(rhs instanceof DownloadFileInfo)) return false;

        DownloadFileInfo other = (DownloadFileInfo) rhs;
        // Two infos are equal only when all four fields match, and version equality is decided by
        // Version.equals.
        return component == other.component
                && version.equals(other.version)
                && url.equals(other.url)
                && filename.equals(other.filename);
    }
}
