package com.norletor.settingsprovider.validation;

/**
 * Validates a field's new value before it is set.
 */
public interface FieldValidationCallback {
}
