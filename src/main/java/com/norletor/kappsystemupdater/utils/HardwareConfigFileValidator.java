/*
 * Accepts an update file only when its MD5 digest equals a raw 16-byte digest stored in a file
 * named update-config.command in the same directory. The check reads that stored digest first and
 * hashes the candidate only if the read succeeds. A missing candidate, a missing config file or an
 * unreadable digest all yield false.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.IUpdateFileValidator;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class HardwareConfigFileValidator implements IUpdateFileValidator {
	@Override
	public boolean isValidUpdateFile(File file) {
		if(file != null && file.exists()) {
			File configFile = new File(file.getParentFile(), "update-config.command");
			if (configFile.exists()) {
				byte[] configFileHash = readMD5FileHash(configFile);
				// A null calculated hash, from a missing algorithm or a read error, never equals
				// the stored bytes, so Arrays.equals reports a mismatch and the file is rejected.
				if (configFileHash != null) {
					byte[] fileHash = calcMD5FileHash(file);
					if (!Arrays.equals(fileHash, configFileHash)) {
						Log.d(TAG, "File hash doesn't match");
						return false;
					}

					return true;
				}
			}
		}

		return false;
	}

	@Nullable
	private static byte[] readMD5FileHash(File configFile) {
		// init input stream
		BufferedInputStream input = null;
		try {
			byte[] md5Hash = new byte[16];

			input = new BufferedInputStream(new FileInputStream(configFile), md5Hash.length);
			// A single read call must fill all 16 bytes; a shorter file or a short read gives
			// null, and any bytes after the first 16 are ignored.
			if(input.read(md5Hash) != md5Hash.length){
				Log.e(TAG, "Invalid file content: " + configFile.getAbsolutePath());
				return null;
			}

			return md5Hash;
		} catch (IOException e) {
			Log.e(TAG, "Failed read file: " + configFile.getAbsolutePath(), e);
		} finally {
			closeQuietly(input);
		}

		return null;
	}

	@Nullable
	private static byte[] calcMD5FileHash(File inputFile) {
		// init hash calculator
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Failed get hash algorithm: ", e);
			return null;
		}

		// init input stream
		InputStream input = null;
		try {
			input = new FileInputStream(inputFile);

			// start calculate hash sum
			byte[] buffer = new byte[BUFFER_SIZE];
			int readCount;
			// Reads 4 KiB chunks until read returns 0 or -1, feeding only the bytes actually read
			// into the digest.
			while ((readCount = input.read(buffer)) > 0) {
				md5.update(buffer, 0, readCount);
			}

			return md5.digest();
		} catch (IOException e) {
			Log.e(TAG, "Failed read file: " + inputFile.getAbsolutePath(), e);
		} finally {
			closeQuietly(input);
		}

		return null;
	}

	private static void closeQuietly(@Nullable Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
				// do nothing
			}
		}
	}

	private static final String TAG = "HwConfigFileValidator";
	private static final int BUFFER_SIZE = 4 * 1024;
}
