/*
 * Builds the firmware and version-info file paths for each upgrade type, both under the relative
 * "system/etc/" prefix and mirrored under the app's cache directory. EMR and touch paths include a
 * screen-size segment taken from the product model property. Touch paths also include the touch
 * supplier and product names. All of these segments are computed once, when the class is first
 * loaded. Types other than EMR, TOUCH, MCU and HOME_TOUCH map to "".
 */
package com.obvenia.upgrade.config;

import android.content.Context;
import android.os.SystemProperties;

import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.ProductUtils;

import java.io.File;

public class PathConfigs {

    private PathConfigs() {
    }

    private static final String SYSTEM_ETC_PATH = "system/etc/";

    /**
     * This must stay declared above the path constants. Static fields initialise in textual order,
     * so moving it below would concatenate "null" into every EMR and touch path.
     */
    private static final String SCREEN_SIZE = getScreenSize();

    /**
     * Worked example: model "A86X" gives SCREEN_SIZE "86", so the path is
     * "firmwares/emr/HDX/86/EMR.hex". A model shorter than three characters gives
     * "firmwares/emr/HDX//EMR.hex".
     */
    private static final String EMR_UPGRADE_FILE_PATH =
            "firmwares/emr/HDX" + "/" + SCREEN_SIZE + "/EMR.hex";
    private static final String EMR_VERSION_FILE_PATH =
            "firmwares/emr/HDX" + "/" + SCREEN_SIZE + "/VERSION_INFO.txt";
    /**
     * The supplier and product name lookups run once, at class load, so later changes to what
     * ProductUtils reports are not reflected here.
     */
    private static final String TOUCH_UPGRADE_FILE_PATH =
            "firmwares/touch/" + ProductUtils.getTouchSupplierName() + File.separator + ProductUtils.getTouchProductName() + File.separator + SCREEN_SIZE + "/TOUCH.bin";
    private static final String TOUCH_VERSION_FILE_PATH =
            "firmwares/touch/" + ProductUtils.getTouchSupplierName() + File.separator + ProductUtils.getTouchProductName() + File.separator + SCREEN_SIZE + "/VERSION_INFO.txt";

    /**
     * The prefix has no leading slash, so the result is relative and its resolution depends on the
     * caller's working directory.
     */
    public static String getUpgradeFilePath(UpgradeType type) {
        switch (type) {
            case EMR:
                return SYSTEM_ETC_PATH + EMR_UPGRADE_FILE_PATH;
            case TOUCH:
                return SYSTEM_ETC_PATH + TOUCH_UPGRADE_FILE_PATH;
            case MCU:
                return SYSTEM_ETC_PATH + "firmwares/mcu/MCU.bin";
            case HOME_TOUCH:
                return SYSTEM_ETC_PATH + "firmwares/hometouch/home_touch.txt";
            default:
                return "";
        }
    }

    public static String getUpgradeVersionFilePath(UpgradeType type) {
        switch (type) {
            case EMR:
                return SYSTEM_ETC_PATH + EMR_VERSION_FILE_PATH;
            case TOUCH:
                return SYSTEM_ETC_PATH + TOUCH_VERSION_FILE_PATH;
            case MCU:
                return SYSTEM_ETC_PATH + "firmwares/mcu/VERSION_INFO.txt";
            case HOME_TOUCH:
                return SYSTEM_ETC_PATH + "firmwares/hometouch/VERSION_INFO.txt";
            default:
                return "";
        }
    }

    /**
     * Cache paths reuse the same relative sub-paths under `getCacheDir()`. A cached copy of a
     * firmware file therefore sits at the matching location, for example
     * "<cache>/firmwares/mcu/MCU.bin".
     */
    public static String getUpgradeFileCachePath(Context context, UpgradeType type) {
        String cachePath = context.getCacheDir().getAbsolutePath();
        switch (type) {
            case EMR:
                return cachePath + File.separator + EMR_UPGRADE_FILE_PATH;
            case TOUCH:
                return cachePath + File.separator + TOUCH_UPGRADE_FILE_PATH;
            case MCU:
                return cachePath + File.separator + "firmwares/mcu/MCU.bin";
            case HOME_TOUCH:
                return cachePath + File.separator + "firmwares/hometouch/home_touch.txt";
            default:
                return "";
        }
    }

    public static String getUpgradeVersionFileCachePath(Context context, UpgradeType type) {
        String cachePath = context.getCacheDir().getAbsolutePath();
        switch (type) {
            case EMR:
                return cachePath + File.separator + EMR_VERSION_FILE_PATH;
            case TOUCH:
                return cachePath + File.separator + TOUCH_VERSION_FILE_PATH;
            case MCU:
                return cachePath + File.separator + "firmwares/mcu/VERSION_INFO.txt";
            case HOME_TOUCH:
                return cachePath + File.separator + "firmwares/hometouch/VERSION_INFO.txt";
            default:
                return "";
        }
    }

    /**
     * @return the second and third characters of the product model, or "" if the model is shorter
     */
    private static String getScreenSize() {
        String model = SystemProperties.get("ro.customer.product.model");

        if (model != null && model.length() >= 3) {
            // Characters at index 1 and 2: "A86X" gives "86".
            return model.substring(1, 3);
        } else {
            return "";
        }
    }
}
