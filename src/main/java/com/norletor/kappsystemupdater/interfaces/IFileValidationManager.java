package com.norletor.kappsystemupdater.interfaces;

public interface IFileValidationManager {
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
    boolean hasValidChecksum(String filePath, String checksumString, boolean skipUpgradeHeader);
}
