/*
 * Builds a HardwareConfig from a file whose first line is "lc" followed by Base64 text.
 * readFromFile checks the prefix and decodes the text, then hands the result to readFromString.
 * readFromString splits the decoded text into key=value tokens. For each token, Keys.getEnum
 * resolves the key, checkParams checks the value and fillBuilder sets the matching builder field.
 * Any failure at any stage is logged and yields null, so callers get either a complete config or
 * nothing.
 */
package com.norletor.kappsystemupdater.installers.utils;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.recovery.HardwareConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Scanner;

/**
 * Class for creating HardwareConfig instance from file.
 *
 */
public final class HardwareConfigReader {

    /**
     * Maps each text key accepted in the decoded config to a constant; the string in parentheses
     * is the exact key text, for example PIN is written as "valid".
     */
    private enum Keys {
        PIN("valid"),
        USB("usb-mass-storage"),
        BLUETOOTH("bluetooth-radio"),
        WIFI("wifi-radio"),
        ETHERNET("ethernet"),
        MIC_ARRAY("mic-array"),
        NFC("nfc"),
        NO_IQ("force-no-iq"),
        USE_MODE("use-mode");

        private final String value;

        Keys(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive linear match over all constants, so "NFC" does not resolve while
         * "nfc" does; null makes readFromString reject the whole config.
         */
        @Nullable
        public static Keys getEnum(String value) {
            for (Keys key : Keys.values()) {
                if (key.getValue().equals(value)) {
                    return key;
                }
            }
            return null;
        }
    }

    /**
     * Only the first line is read and the rest of the file is ignored. Base64 flag 0 is
     * Base64.DEFAULT, and the decoded bytes become a String with the platform default charset.
     * Returns null for a missing prefix, a read error, bad Base64 or any parse failure.
     */
    @Nullable
    public static HardwareConfig readFromFile(File configFile) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
            String configString = reader.readLine();
            if (configString != null && configString.startsWith("lc")) {
                String base64 = configString.substring("lc".length());
                return readFromString(new String(Base64.decode(base64, 0)));
            } else {
                Log.i("HwConfigReader", "Ignore file without prefix: " + configFile.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            Log.e("HwConfigReader", "Failed read file: " + configFile.getAbsolutePath(), e);
            return null;
        } catch (IllegalArgumentException e) {
            Log.e("HwConfigReader", "Wrong base64 content: " + configFile.getAbsolutePath(), e);
            return null;
        } finally {
            // reader stays null when opening the stream threw, leaving nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Nullable
    private static HardwareConfig readFromString(String inputString) {
        try {
            // Scanner's default delimiter is whitespace, so tokens may be separated by spaces or
            // newlines, and a value cannot itself contain whitespace.
            Scanner scanner = new Scanner(inputString);
            HardwareConfig.Builder builder = new HardwareConfig.Builder();
            while (scanner.hasNext()) {
                String currentString = scanner.next();
                if (!currentString.isEmpty()) {
                    // Limit 2 splits only at the first '=': "valid=a=b" gives value "a=b",
                    // "valid=" gives value "", and "nfc" gives one part and is rejected.
                    String[] splits = currentString.split("=", 2);
                    if (splits.length != 2) {
                        Log.e("HwConfigReader", "Wrong line: " + currentString);
                        return null;
                    } else {
                        // The first bad token aborts the whole parse; no partially filled config
                        // is returned.
                        Keys key = Keys.getEnum(splits[0]);
                        if (key == null) {
                            Log.e("HwConfigReader", "Invalid key: " + splits[0]);
                            return null;
                        } else if (!checkParams(key, splits[1])) {
                            Log.e("HwConfigReader", "Invalid value for key: " + key);
                            return null;
                        } else if (!fillBuilder(builder, key, splits[1])) {
                            Log.e("HwConfigReader", "Unexpected choose: " + key.getValue());
                            return null;
                        }
                    }
                }
            }
            // A key repeated in the input is simply written again, so the later token's value
            // wins.
            HardwareConfig hardwareConfig = builder.build();
            if (hardwareConfig.isEmpty()) {
                Log.e("HwConfigReader", "Config is empty.");
                return null;
            } else {
                return hardwareConfig;
            }
        } catch (IllegalArgumentException e) {
            Log.e("HwConfigReader", "Invalid parameter value found: ", e);
            return null;
        }
    }



    /**
     * PIN accepts any value, even empty. USE_MODE accepts only "edu" or "ent". Every other key
     * accepts only "enabled" or "disabled", compared case-sensitively.
     */
    private static boolean checkParams(Keys key, String value) {
        if (key == Keys.PIN) {
            return true;
        }
        if (key == Keys.USE_MODE) {
            return value.equals("edu") || value.equals("ent");
        }
        return value.equals("enabled") || value.equals("disabled");
    }

    /**
     * Every Keys constant has a case, so false is returned only if a constant is added without
     * one; keep this switch, Keys and checkParams in step.
     */
    private static boolean fillBuilder(HardwareConfig.Builder builder, Keys key, String value) {
        switch (key) {
            case PIN:
                builder.pin = value;
                return true;
            case USB:
                builder.usbMassStorage = "enabled".equals(value);
                return true;
            case MIC_ARRAY:
                builder.micArray = "enabled".equals(value);
                return true;
            case WIFI:
                builder.wifiRadio = "enabled".equals(value);
                return true;
            case ETHERNET:
                builder.ethernet = "enabled".equals(value);
                return true;
            case NFC:
                builder.nfc = "enabled".equals(value);
                return true;
            case BLUETOOTH:
                builder.bluetoothRadio = "enabled".equals(value);
                return true;
            case NO_IQ:
                builder.forceNoIq = "enabled".equals(value);
                return true;
            case USE_MODE:
                // checkParams already limited the value to "edu" or "ent", so anything other than
                // "edu" here is "ent".
                builder.useMode = "edu".equals(value) ? ModuleType.Education : ModuleType.Enterprise;
                return true;
        }
        return false;
    }

}
