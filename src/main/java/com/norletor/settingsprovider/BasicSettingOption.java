/*
 * A settings choice with an id and a label read from a string resource.
 */
package com.norletor.settingsprovider;

import android.content.Context;

/**
 * A choice with a label from a string resource.
 */
public class BasicSettingOption implements SettingsExtendedOption {
	private final String id;
	private final String label;

	public BasicSettingOption(Context context, String id, int labelResID) {
		this.id = id;
		// The label is looked up once, here, so it keeps the locale that was current at
		// construction.
		this.label = context.getString(labelResID);
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getLabel() {
		return label;
	}
}
