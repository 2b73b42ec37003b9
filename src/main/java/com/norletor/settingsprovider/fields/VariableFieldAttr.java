package com.norletor.settingsprovider.fields;

/**
 * The parts of a field that change while it is shown.
 */
public enum VariableFieldAttr {
	Summary, Value
}
