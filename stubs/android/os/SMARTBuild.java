/*
 * Stand-in for the board's vendor build information (a framework class on the device). The
 * values come from system properties a run sets before this class loads, and stay settable.
 */
package android.os;

import com.norletor.commonframework.ModelType;

public final class SMARTBuild {
    public static ModelType MODEL = ModelType.fromName(SystemProperties.get("ro.com.norletor.model", "UNKNOWN"));
    public static String BUILD_VERSION_WITHOUT_PREFIX = SystemProperties.get("ro.com.norletor.build_version", "1.0.0");
    public static String BUILD_VERSION = "iQ " + BUILD_VERSION_WITHOUT_PREFIX;

    private SMARTBuild() {
    }

    public static boolean isRoute56() {
        return SystemProperties.getBoolean("ro.com.norletor.route56", false);
    }

    public static boolean isPhantomTrain() {
        return SystemProperties.getBoolean("ro.com.norletor.phantom_train", false);
    }

    public static boolean isPhantomSquirrel() {
        return SystemProperties.getBoolean("ro.com.norletor.phantom_squirrel", false);
    }
}
