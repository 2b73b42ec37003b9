/*
 * Stand-in for the vendor framework's system properties class: it reads android.os.SystemProperties.
 */
package android.os;

public final class SysProperties {
    private SysProperties() {
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
