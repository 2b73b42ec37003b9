/*
 * Subclasses declare their fields with addField and override getFieldValue, setFieldValue,
 * getFieldOptions and executeAction. query and update then call these hooks for each field or
 * request. The section row is built from the section hooks and the icon set by setIconResource.
 * notifyFieldChanged tells watchers of one field's URI to query again.
 */
package com.norletor.settingsprovider.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.fields.VariableFieldAttr;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A section of the settings app. content://authority/section gives the section, /fields one row
 * per field, with the options of a Choice field as "id=label" lines. An update of fields/<id>
 * with "value" sets the field, or runs it when it is an action.
 */
public abstract class BaseSMARTSettingProvider extends ContentProvider {
	private static final String[] SECTION_COLUMNS = {"name", "category", "priority", "hidden", "icon"};
	private static final String[] FIELD_COLUMNS = {"id", "name", "summary", "type", "flags", "value", "options"};

	private final int displayNameResID;
	/**
	 * Keyed by field id. The insertion order sets the row order, and adding an id again replaces
	 * its field but keeps its first position.
	 */
	private final Map<String, FieldInfoResource> fields = new LinkedHashMap<>();
	private int iconResID;
	private String authority;

	protected BaseSMARTSettingProvider(int displayNameResID) {
		this.displayNameResID = displayNameResID;
	}

	protected String getCategoryID() {
		return null;
	}

	protected int getPriorityInCategory() {
		return 0;
	}

	protected boolean isHiddenSection() {
		return false;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// The authority is saved before super.attachInfo so it is already set when onCreate runs
		// during attach.
		authority = info.authority;
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	public Object getFieldValue(String fieldID) {
		return null;
	}

	public boolean setFieldValue(String fieldID, Object value) {
		return false;
	}

	public List<SettingsExtendedOption> getFieldOptions(String fieldID) {
		return null;
	}

	public void executeAction(String actionID, ContentValues values) {
	}

	protected void setIconResource(int resID) {
		iconResID = resID;
	}

	protected FieldInfoResource addField(FieldInfo.Type type, String id, int nameResID) {
		FieldInfoResource field = new FieldInfoResource(getContext(), id, type, nameResID);
		fields.put(id, field);
		return field;
	}

	protected void notifyFieldChanged(String fieldID, VariableFieldAttr attr) {
		getContext().getContentResolver().notifyChange(fieldUri(fieldID), null);
	}

	private Uri fieldUri(String fieldID) {
		return new Uri.Builder().scheme("content").authority(authority).appendPath("fields").appendPath(fieldID).build();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the last segment is checked, so any URI ending in section gets the section row, and
		// every other URI gets the field rows.
		if ("section".equals(uri.getLastPathSegment())) {
			MatrixCursor cursor = new MatrixCursor(SECTION_COLUMNS);
			// hidden goes out as 1 or 0, and the icon as its resource id, which stays 0 until
			// setIconResource is called.
			cursor.addRow(new Object[]{getContext().getString(displayNameResID), getCategoryID(),
					getPriorityInCategory(), isHiddenSection() ? 1 : 0, iconResID});
			return cursor;
		}
		MatrixCursor cursor = new MatrixCursor(FIELD_COLUMNS);
		for (FieldInfoResource field : fields.values()) {
			StringBuilder options = new StringBuilder();
			List<SettingsExtendedOption> fieldOptions = getFieldOptions(field.getID());
			if (fieldOptions != null) {
				for (SettingsExtendedOption option : fieldOptions) {
					options.append(option.getID()).append('=').append(option.getLabel()).append('\n');
				}
			}
			// getFieldValue is asked only for field types that hold a value. For the other types
			// the value column is null.
			Object value = field.getType().hasValue() ? getFieldValue(field.getID()) : null;
			cursor.addRow(new Object[]{field.getID(), field.getName(), field.getSummary(), field.getType().name(),
					field.getFlags(), value, options.toString()});
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// An unknown id changes nothing and reports 0 rows.
		FieldInfoResource field = fields.get(uri.getLastPathSegment());
		if (field == null) {
			return 0;
		}
		if (!field.getType().hasValue()) {
			executeAction(field.getID(), values);
		} else {
			setFieldValue(field.getID(), values.get("value"));
		}
		// 1 is reported once the field is found, whatever setFieldValue returns.
		return 1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
