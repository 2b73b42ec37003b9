/*
 * Classifies the touch panel from FWVersionApi.getTouchVersion. A version starting with MD or SE
 * counts as HX, and one whose first four characters match X, a digit 1–9, a digit, then G counts
 * as FCT X. Each method reads the version again on every call, and a null or empty version matches
 * nothing.
 */
package com.obvenia.upgrade.utils;

import android.text.TextUtils;

import com.obvenia.upgrade.api.FWVersionApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProductUtils {

    private ProductUtils() {
    }

    /**
     * HX is checked first, so a version matching both rules is reported as HX.
     */
    public static String getTouchSupplierName() {
        return isHXTouchPanel() ? "HX" :
                isFCTXTouchPanel() ? "FCT" :
                        "";
    }

    public static String getTouchProductName() {
        String version = FWVersionApi.getTouchVersion();
        if (TextUtils.isEmpty(version)) {
            return "";
        }
        if (version.startsWith("SE")) {
            return "SE";
        } else if (version.startsWith("MD")) {
            return "MD";
        }
        // For example, "X12G" returns "X", while an unmatched version returns an empty string.
        return isFCTXTouchPanel() ? "X" : "";
    }

    public static boolean isHXTouchPanel() {
        String tchVer = FWVersionApi.getTouchVersion();
        return !TextUtils.isEmpty(tchVer)
                && (tchVer.startsWith("MD") || tchVer.startsWith("SE"));
    }

    public static boolean isFCTXTouchPanel() {
        String tchVer = FWVersionApi.getTouchVersion();
        if (!TextUtils.isEmpty(tchVer) && tchVer.length() >= 4) {
            String match = "X[1-9][0-9]G";
            Pattern p = Pattern.compile(match);
            // Only the first four characters are tested: "X10G-A" matches, but "X01G" does not,
            // because the first digit must be 1–9.
            Matcher m = p.matcher(tchVer.substring(0, 4));
            return m.matches();
        }
        return false;
    }
}
