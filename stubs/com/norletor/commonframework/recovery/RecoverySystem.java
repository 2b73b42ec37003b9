/*
 * Stand-in for the device's recovery with the vendor additions to android.os.RecoverySystem. It
 * records what recovery would be asked to do, in the fields below, and returns as a device that
 * did not reboot would. verifyPackage accepts a file that opens as a zip.
 */
package com.norletor.commonframework.recovery;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.zip.ZipFile;

public class RecoverySystem extends android.os.RecoverySystem {
    private static final String TAG = "RecoverySystem";
    public static volatile Integer sInstallChannel;
    public static volatile HardwareConfig sInstallHwConfig;
    public static volatile File sInstalledPackage;
    public static volatile boolean sWipeUserData;
    public static volatile HardwareConfig sInstalledHwConfig;

    private RecoverySystem() {
        super(null);
    }

    public static void setInstallUpdateChannel(Context context, Integer channel) {
        Log.i(TAG, "install update channel " + channel);
        sInstallChannel = channel;
    }

    public static void setInstallUpdateHwConfig(Context context, HardwareConfig hwConfig) {
        Log.i(TAG, "install update hardware config " + hwConfig);
        sInstallHwConfig = hwConfig;
    }

    public static void installPackage(Context context, File packageFile) throws IOException {
        install(packageFile, false);
    }

    public static void installPackageAndWipeUserData(Context context, File packageFile) throws IOException {
        install(packageFile, true);
    }

    private static void install(File packageFile, boolean wipeUserData) throws IOException {
        if (!packageFile.canRead()) {
            throw new IOException("Can't read " + packageFile);
        }
        Log.i(TAG, "install " + packageFile + (wipeUserData ? " and wipe user data" : ""));
        sWipeUserData = wipeUserData;
        sInstalledPackage = packageFile;
    }

    public static void installHwConfiguration(Context context, HardwareConfig hwConfig) throws IOException {
        Log.i(TAG, "install hardware configuration " + hwConfig);
        sInstalledHwConfig = hwConfig;
    }

    public static void verifyPackage(File packageFile, ProgressListener listener, File deviceCertsZipFile)
            throws IOException, GeneralSecurityException {
        try (ZipFile zip = new ZipFile(packageFile)) {
            Log.i(TAG, "verified " + packageFile + ", " + zip.size() + " entries");
        } catch (IOException e) {
            throw new SignatureException("Not a package: " + packageFile, e);
        }
    }
}
