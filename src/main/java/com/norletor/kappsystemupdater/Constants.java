package com.norletor.kappsystemupdater;

/**
 * Names and codes shared by the updater's parts.
 */
public final class Constants {
    private Constants() {
    }

    /** Start of every AOSP update file name; it is used as plain regex text. */
    public static String getAospUpdateFilenamePrefix() {
        return "system-update-";
    }

    /** The firmware id under which the board reports the version of an update component; 0 for none. */
    public static int getComponentFirmwareId(int componentId) {
        switch (componentId) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 7;
            default:
                return 0;
        }
    }

    public static String getErrorCodeString(int errorCode) {
        return "Error code: " + errorCode;
    }
}
