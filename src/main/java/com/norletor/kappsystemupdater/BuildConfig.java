package com.norletor.kappsystemupdater;

/**
 * Build flags of the release build, written by hand.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_LOG = false;
    public static final boolean DEBUG_PROVIDER = false;
    public static final boolean DEBUG_AUTO_UPDATE = false;
    public static final boolean DEBUG_DAY_ONE_UPDATE = false;
    public static final boolean DEBUG_REPORTING = false;
    public static final boolean DEBUG_INTERFACE = false;
    public static final boolean DEBUG_ACTIVITIES = false;
    public static final boolean DEBUG_DIALOGS = false;
    public static final boolean DEBUG_BETA_FEATURES = false;
    public static final boolean DEBUG_DOWNLOAD = false;
    /** An AOSP version "a.b.c" that forces the day one update; null leaves it off. */
    public static final String DEBUG_FORCE_DAY_ONE_UPDATE_AOSP_VERSION = null;
}
