/*
 * Stand-in for the device's recovery with the vendor additions to android.os.RecoverySystem. It
 * records what recovery is asked to do, in order, and returns as a device that did not reboot
 * would. verifyPackage accepts a file that opens as a zip.
 */
package com.norletor.commonframework.recovery;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

public class RecoverySystem extends android.os.RecoverySystem {
    /** What recovery was asked to do, in order. */
    public static final List<String> sRequests = new CopyOnWriteArrayList<>();

    private RecoverySystem() {
        super(null);
    }

    public static void setInstallUpdateChannel(Context context, Integer channel) {
        record("install update channel " + channel);
    }

    public static void setInstallUpdateHwConfig(Context context, HardwareConfig hwConfig) {
        record("install update hardware config " + hwConfig);
    }

    public static void installPackage(Context context, File packageFile) throws IOException {
        install(packageFile, "install package ");
    }

    public static void installPackageAndWipeUserData(Context context, File packageFile) throws IOException {
        install(packageFile, "install package and wipe user data ");
    }

    private static void install(File packageFile, String request) throws IOException {
        if (!packageFile.canRead()) {
            throw new IOException("Can't read " + packageFile);
        }
        record(request + packageFile);
    }

    public static void installHwConfiguration(Context context, HardwareConfig hwConfig) throws IOException {
        record("install hardware configuration " + hwConfig);
    }

    public static void verifyPackage(File packageFile, ProgressListener listener, File deviceCertsZipFile)
            throws IOException, GeneralSecurityException {
        try (ZipFile zip = new ZipFile(packageFile)) {
            Log.i("RecoverySystem", "verified " + packageFile + ", " + zip.size() + " entries");
        } catch (IOException e) {
            throw new SignatureException("Not a package: " + packageFile, e);
        }
    }

    private static void record(String request) {
        Log.i("RecoverySystem", request);
        sRequests.add(request);
    }
}
