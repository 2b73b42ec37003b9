package com.norletor.settingsprovider;

/**
 * A resource of a settings provider's package.
 */
public class ResourceID {
}
