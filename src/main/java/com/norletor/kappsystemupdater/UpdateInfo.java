/*
 * Keeps an update request's files and versions in two TreeMaps keyed by component id, so every
 * walk over them runs in ascending id order. Instances come from the Builder, from the JSON
 * constructor, or from changeDialogType. Each of these copies the maps into a new object.
 * toJSONObject and the JSON constructor round-trip the data by merging both maps into one
 * components array.
 */
package com.norletor.kappsystemupdater;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.factories.ComponentVersionFactory;
import com.norletor.kappsystemupdater.utils.Version;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * One update request: who asked, which dialog it shows, the usb drive it came from and, per
 * component id, the update file and its version. Travels as the "update_info" extra.
 */
public class UpdateInfo implements Serializable {
    private final DialogType mDialogType;
    private final UpdateRequester mUpdateRequester;
    @Nullable
    private final String mUsbUpdateDrive;
    /**
     * A component can have a file without a version, or a version without a file, which is why the
     * two maps are kept apart.
     */
    private final TreeMap<Integer, String> mUpdateFiles = new TreeMap<>();
    private final TreeMap<Integer, Version> mComponentVersions = new TreeMap<>();

    public UpdateInfo(@NonNull DialogType dialogType, UpdateRequester updateRequester, @Nullable String usbUpdateDrive) {
        mDialogType = dialogType;
        mUpdateRequester = updateRequester;
        mUsbUpdateDrive = usbUpdateDrive;
    }

    public UpdateInfo(UpdateRequester updateRequester, @Nullable String usbUpdateDrive) {
        this(DialogType.PROGRESS, updateRequester, usbUpdateDrive);
    }

    /**
     * Reads what toJSONObject wrote with the same flag; withComponents also reads the files and
     * versions.
     */
    public UpdateInfo(JSONObject json, boolean withComponents) throws JSONException {
        // PROGRESS and USER are passed to fromString as the fallbacks for the dialog type and the
        // requester.
        this(DialogType.fromString(json.optString("dialog_type"), DialogType.PROGRESS),
                UpdateRequester.fromString(json.optString("requester"), UpdateRequester.USER),
                json.has("usb_drive") ? json.getString("usb_drive") : null);
        if (withComponents) {
            // When withComponents is true, a missing components array throws JSONException. Each
            // element needs an int id, while file and version are optional.
            final JSONArray components = json.getJSONArray("components");
            for (int i = 0; i < components.length(); i++) {
                final JSONObject c = components.getJSONObject(i);
                final int id = c.getInt("id");
                if (c.has("file")) mUpdateFiles.put(id, c.getString("file"));
                if (c.has("version")) {
                    // The version text is parsed by a factory chosen by component id. A null
                    // result drops the version but keeps the file.
                    final Version version = new ComponentVersionFactory(id).parseAndBuildVersion(c.getString("version"));
                    if (version != null) mComponentVersions.put(id, version);
                }
            }
        }
    }

    public JSONObject toJSONObject(boolean withComponents) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("dialog_type", mDialogType.toString());
        // String.valueOf keeps a null requester from throwing here and writes it as the text null.
        json.put("requester", String.valueOf(mUpdateRequester));
        if (mUsbUpdateDrive != null) json.put("usb_drive", mUsbUpdateDrive);
        if (withComponents) {
            // A TreeMap by id merges each component's file and version into one object and keeps
            // the array in id order. For example, files for ids 1 and 3 and versions for ids 3 and
            // 4 give the ids 1, 3 and 4, with 3 holding both.
            final TreeMap<Integer, JSONObject> byId = new TreeMap<>();
            for (Map.Entry<Integer, String> e : mUpdateFiles.entrySet())
                component(byId, e.getKey()).put("file", e.getValue());
            for (Map.Entry<Integer, Version> e : mComponentVersions.entrySet())
                component(byId, e.getKey()).put("version", e.getValue().toString());
            json.put("components", new JSONArray(byId.values()));
        }
        return json;
    }

    /**
     * Returns the object for id. The first time, it creates that object with its id field, so
     * later puts add to that same object.
     */
    private static JSONObject component(TreeMap<Integer, JSONObject> byId, int id) throws JSONException {
        JSONObject c = byId.get(id);
        if (c == null) {
            c = new JSONObject().put("id", id);
            byId.put(id, c);
        }
        return c;
    }

    /** A copy with the other dialog type; info itself is left as it is. */
    public static UpdateInfo changeDialogType(UpdateInfo info, DialogType dialogType) {
        // The copy gets its own maps, so later setters on one object leave the other alone. The
        // Version objects themselves are shared.
        final UpdateInfo copy = new UpdateInfo(dialogType, info.mUpdateRequester, info.mUsbUpdateDrive);
        copy.mUpdateFiles.putAll(info.mUpdateFiles);
        copy.mComponentVersions.putAll(info.mComponentVersions);
        return copy;
    }

    public DialogType getDialogType() {
        return mDialogType;
    }

    public UpdateRequester getUpdateRequester() {
        return mUpdateRequester;
    }

    @Nullable
    public String getUsbUpdateDrive() {
        return mUsbUpdateDrive;
    }

    public boolean isUsbUpdate() {
        return mUsbUpdateDrive != null;
    }

    @Nullable
    public String getUpdateFilePath(int component) {
        return mUpdateFiles.get(component);
    }

    /**
     * Replaces any path already set for this component.
     */
    public void setUpdateFilePath(int component, String path) {
        mUpdateFiles.put(component, path);
    }

    public void setComponentVersion(int component, Version version) {
        mComponentVersions.put(component, version);
    }

    /**
     * Returns the live map, so changes made through it change this object.
     */
    @NonNull
    public Map<Integer, Version> getComponentVersions() {
        return mComponentVersions;
    }

    /**
     * A live view in ascending id order; removing an item from it removes that item from this
     * object.
     */
    public Collection<String> getUpdateFiles() {
        return mUpdateFiles.values();
    }

    public boolean hasAnyUpdateFile() {
        return !mUpdateFiles.isEmpty();
    }

    /**
     * Drops both the file and the version of one component. An id that is absent changes nothing.
     */
    public void clearComponentInfo(int component) {
        mUpdateFiles.remove(component);
        mComponentVersions.remove(component);
    }

    @Override
    public String toString() {
        return "UpdateInfo{" + mDialogType + ", " + mUpdateRequester + ", usb=" + mUsbUpdateDrive
                + ", files=" + mUpdateFiles + ", versions=" + mComponentVersions + '}';
    }

    /**
     * Defaults to PROGRESS, USER and no usb drive. build copies the maps, so one builder can make
     * several independent infos.
     */
    public static class Builder {
        private final TreeMap<Integer, String> mUpdateFiles = new TreeMap<>();
        private final TreeMap<Integer, Version> mComponentVersions = new TreeMap<>();
        private DialogType mDialogType = DialogType.PROGRESS;
        private UpdateRequester mUpdateRequester = UpdateRequester.USER;
        private String mUsbUpdateDrive;

        public Builder setUsbUpdateDrive(String usbUpdateDrive) {
            mUsbUpdateDrive = usbUpdateDrive;
            return this;
        }

        /**
         * A component added twice keeps its later path, while a null version leaves any earlier
         * version in place.
         */
        public Builder addUpdateComponent(int componentId, String absPath, @Nullable Version version) {
            mUpdateFiles.put(componentId, absPath);
            if (version != null) mComponentVersions.put(componentId, version);
            return this;
        }

        public boolean hasUpdateFiles() {
            return !mUpdateFiles.isEmpty();
        }

        public Builder setDialogType(DialogType dialogType) {
            mDialogType = dialogType;
            return this;
        }

        public Builder setUpdateRequester(UpdateRequester updateRequester) {
            mUpdateRequester = updateRequester;
            return this;
        }

        public UpdateInfo build() {
            final UpdateInfo info = new UpdateInfo(mDialogType, mUpdateRequester, mUsbUpdateDrive);
            info.mUpdateFiles.putAll(mUpdateFiles);
            info.mComponentVersions.putAll(mComponentVersions);
            return info;
        }
    }
}
