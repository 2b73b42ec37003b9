package com.norletor.kappsystemupdater.managers;

import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.IFileValidationManager;
import com.norletor.kappsystemupdater.utils.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileValidationManager implements IFileValidationManager {

    private static final String TAG = "FileValidationManager";

    /**
     * Validate the specified file with the expected checksum
     *
     * @param fileInputStream
     *         The stream of the file that needs to be validated
     * @param checksumString
     *         The expected checksum value of the data read from {@code fileInputStream}
     *
     * @return True if the file has the expected checksum otherwise false
     */
    public boolean hasValidChecksum(final FileInputStream fileInputStream,
                             final String checksumString) {
        final long startTime = System.currentTimeMillis();
        boolean result = false;

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] dataBytes = new byte[8192];
            int bytesRead;
            while((bytesRead = fileInputStream.read(dataBytes)) > 0) {
                md.update(dataBytes, 0, bytesRead);
            }

            final byte[] calculatedDigest = md.digest();
            final BigInteger bigInt = new BigInteger(1, calculatedDigest);
            final String calculatedHashString = String.format("%0" + (calculatedDigest.length << 1) + "X", bigInt);

            Log.d(TAG, "Version File Digest is: " + checksumString);
            Log.d(TAG, "Update File Digest is: " + calculatedHashString);

            result = calculatedHashString.equalsIgnoreCase(checksumString);
        } catch (final Exception e) {
            Log.e(TAG, "hasValidCheckSum failed.", e);
        }

        final long currentTime = System.currentTimeMillis();

        Log.w(TAG, "hashsum time calculation " + (currentTime - startTime));

        return result;
    }

    /**
     * Validate the specified file with the expected checksum
     *
     * @param filePath
     *         The absolute path to the file that needs to be validated
     * @param checksumString
     *         The expected checksum value of the file specified in {@code filePath}
     * @param skipUpgradeHeader
     *         Whether to skip update file header when validating
     *
     * @return True if the file has the expected checksum otherwise false
     */
    @Override
    public boolean hasValidChecksum(final String filePath, final String checksumString,
                            final boolean skipUpgradeHeader) {
        boolean result = false;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(filePath);

            // The update header is 40 bytes long
            if (skipUpgradeHeader
                    && !FileUtils.skipStreamBytes(fileInputStream, 40L)) {
                throw new IOException("Failed skip update header");
            }

            result = hasValidChecksum(fileInputStream, checksumString);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
