package com.norletor.settingsprovider;

/**
 * One choice of a Choice field.
 */
public interface SettingsExtendedOption {
	String getID();

	String getLabel();
}
