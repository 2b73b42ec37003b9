package com.norletor.settingsprovider.lockdown;

/**
 * What happens to a field while the board's settings are locked down.
 */
public enum LockdownBehavior {
	Disabled
}
