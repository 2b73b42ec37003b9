/*
 * Static helpers for the updater: component enable state, system property access that logs instead
 * of throwing, a property write that records user-requested updates, comparison of service
 * sub-domain prefixes, user-scoped content notifications, and polling an AtomicReference until a
 * bound service appears. The waiting helpers sleep on the calling thread, so
 * waitBindServiceRefNonNull declines to wait on the main looper.
 */
package com.norletor.kappsystemupdater.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class Utils {
    private static final String TAG = "Utils";

    public static boolean isComponentDisabled(Context context, String bundleId, String componentName) {
        try {
            ComponentName cn = new ComponentName(bundleId, componentName);
            PackageManager pm = context.getPackageManager();
            // Only an explicit DISABLED state counts; the default and enabled states both give
            // false.
            return pm.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (IllegalArgumentException e) {
            // An unknown package or component is reported as not disabled.
            Log.w(TAG, "Get enable component not found - " + componentName);
        }
        return false;
    }

    public static String getSystemProperty(String key)
    {
        // Stays empty if reading the property throws.
        String ret = "";
        try {
            ret = SystemProperties.get(key);
        } catch (Exception e) {
            Log.e(TAG, "Error in getting system property: " + key, e);
        }
        return ret;
    }

    public static void setSystemProperty(String key, String valStr) {
        try {
            SystemProperties.set(key, valStr);
        } catch (Exception e) {
            Log.e(TAG, "Error in setting system property: " + key, e);
        }
    }

    public static void trackMixPanelUserUpdateRequest(boolean userRequest) {
        if (userRequest) {
            // Only a user request writes the property; the number is stored as its decimal string.
            setSystemProperty("sys.power.change.reason.track", Integer.toString(14));
        }
    }

    public static boolean isSubDomainEqual(@NonNull String subDomain1, @NonNull String subDomain2) {
        // An empty sub-domain and "prod-" count as equal in either order, ignoring case. Example:
        // ("", "PROD-") passes the first test; ("prod-", "") passes the empty check and the last
        // test; ("dev-", "") returns false.
        if (subDomain1.equalsIgnoreCase(subDomain2) ||
            (subDomain1.isEmpty() && subDomain2.equalsIgnoreCase("prod-"))) return true;

        if (!subDomain2.isEmpty()) return false;
        /* This means subDomain2.isEmpty() == true */
        if (subDomain1.equalsIgnoreCase("prod-")) return true;
        return false;
    }

    @NonNull
    public static Uri appendUriUserId(@NonNull Uri uri, int userId) {
        // Example: authority "provider" with user 10 becomes "10@provider"; the rest of the URI is
        // kept.
        return uri.buildUpon().authority(userId + "@" + uri.getAuthority()).build();
    }

    public static void notifyChangeUriAsUser(@NonNull ContentResolver contentResolver, @NonNull Uri uri, int userId) {
        // Above API 19 the user id is put into the URI authority, otherwise the plain URI is used.
        if (Build.VERSION.SDK_INT > 19)
            contentResolver.notifyChange(appendUriUserId(uri, userId), null);
        else contentResolver.notifyChange(uri, null);
    }

    @Nullable
    public static <T> T waitBindServiceRefNonNull(@NonNull AtomicReference<T> serviceRef, int timeoutMs) {
        final T service = serviceRef.get();
        // If service.get() == null and we are not on main thread. Try waiting for the notnull reference
        if (service != null || Looper.myLooper() == Looper.getMainLooper()) return service;
        try {
            return waitAtomicRefNonNull(serviceRef, timeoutMs);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and returns whatever the reference holds at that
            // moment.
            return serviceRef.get();
        }
    }

    @Nullable
    public static <T> T waitAtomicRefNonNull(@NonNull AtomicReference<T> ref, int msToWait) throws InterruptedException {
        final int msSleep = 10; // 10ms sleep between retry
        // + 1 for rounding up value in case when current intervals is less then sleep interval.
        // Example: msSleep = 10ms, msToWait = 8ms
        final int retryCount = (msToWait > 0 ) ? (msToWait / msSleep) + 1 : 0;
        T ret;
        int tries = 0;
        while (true) {
            ret = ref.get();
            // The check comes before each sleep, so a value set during the last sleep is still
            // picked up.
            if (ret != null || tries >= retryCount) break;
            /* Ref == null */
            Thread.sleep(msSleep);
            tries++;
        }
        return ret;
    }
}
