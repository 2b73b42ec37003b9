/*
 * Reads and checks update packages made of a fixed header followed by payload data. The header
 * holds, in this order, a little-endian int version, 32 bytes of hash text and a little-endian int
 * description, and the payload's MD5 must match that hash text. The File overloads chain together:
 * the file-to-file variant opens the output and calls the file-to-stream variant. That variant
 * reads the header and passes the rest of the same stream to the stream variant for hashing and
 * optional copying.
 */
package com.norletor.kappsystemupdater.utils;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SMARTOTAPackage {
	public static final class InvalidPackageException extends Exception {
		public InvalidPackageException(@NonNull String message) {
			super(message);
		}
	}

	public static final class Header {
		@NonNull public final String hashSum;
		public final int versionNumber;
		public final int description;

		public Header(@NonNull byte[] hashSum, int versionNumber, int description) throws InvalidPackageException {
			// A header must have exactly 32 hash bytes, a version other than -1, and a description
			// that is either 0 or exactly the non-release flag; any other value throws.
			if (hashSum.length != MD5_HASH_SUM_LEN) {
				throw new InvalidPackageException("Invalid hash sum length: " + hashSum.length);
			}

			if (versionNumber == FILE_VERSION_NONE) {
				throw new InvalidPackageException("Invalid version number: " + versionNumber);
			}

			if (description != 0 && description != DESCRIPTION_NON_RELEASE_TIMEBOMB_BUILD) {
				throw new InvalidPackageException("Invalid description: " + description);
			}

			// The 32 bytes are kept as text because they are later compared against the hex form
			// of the payload digest.
			this.hashSum = new String(hashSum);
			this.versionNumber = versionNumber;
			this.description = description;
		}

		@NonNull
		public static Header readFromStream(@NonNull InputStream stream) throws IOException, InvalidPackageException {
			byte[] hashSum = new byte[MD5_HASH_SUM_LEN];
			byte[] version = new byte[INT_VALUE_SIZE];
			byte[] description = new byte[INT_VALUE_SIZE];

			final DataInputStream inputStream = new DataInputStream(stream);
			// readFully throws EOFException when the stream ends before a field is filled, so a
			// truncated header fails as an IOException.
			inputStream.readFully(version);
			inputStream.readFully(hashSum);
			inputStream.readFully(description);

			return new Header(hashSum, bytesToInt(version), bytesToInt(description));
		}

		@NonNull
		public static Header readFromFile(@NonNull File file) throws IOException, InvalidPackageException {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				return readFromStream(inputStream);
			} finally {
				if (inputStream != null) {
					FileUtils.closeQuietly(inputStream);
				}
			}
		}

		private static int bytesToInt(@NonNull byte[] bytes) {
			// For example, the bytes 01 00 00 00 give 1.
			return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}
	}

	public static void verifyAndExtract(@NonNull Header header, @NonNull InputStream input, @Nullable OutputStream output) throws IOException, InvalidPackageException, NoSuchAlgorithmException {
		// start verify package
		final long verifyStartTime = SystemClock.uptimeMillis();

		final MessageDigest md5 = MessageDigest.getInstance("MD5");
		final byte[] buffer = new byte[8192];
		int readCount;
		long dataSize = 0;
		while ((readCount = input.read(buffer)) > 0) {
			md5.update(buffer, 0, readCount);
			dataSize += readCount;

			if (output != null) {
				// Data reaches the output before the hash is known, so the output receives the
				// bytes even when verification later fails.
				output.write(buffer, 0, readCount);
			}
		}

		if (dataSize < 1) {
			throw new InvalidPackageException("Invalid package data size: " + dataSize);
		}

		// calc file hash sum
		final String hashSum = hashSumToString(md5.digest());
		Log.d(TAG, "Header File Digest is: " + header.hashSum);
		Log.d(TAG, "Update File Digest is: " + hashSum);
		// Case is ignored, so an uppercase hex hash in the header still matches the lowercase
		// digest text.
		if (!header.hashSum.equalsIgnoreCase(hashSum)) {
			throw new InvalidPackageException("Invalid hash sum of data: " + hashSum);
		}

		if (output != null) {
			output.flush();
		}

		// end verify package
		final long verifyTime = SystemClock.uptimeMillis() - verifyStartTime;
		if (output != null) {
			Log.i(TAG, "Verify and extract package time (ms): " + verifyTime);
		} else {
			Log.i(TAG, "Verify package time (ms): " + verifyTime);
		}
	}

	@NonNull
	public static Header verifyAndExtract(@NonNull File inputFile, @Nullable OutputStream output) throws IOException, InvalidPackageException, NoSuchAlgorithmException {
		FileInputStream input = null;
		try {
			input = new FileInputStream(inputFile);

			// read package header
			final Header header = Header.readFromStream(input);
			verifyAndExtract(header, input, output);

			return header;
		} finally {
			if (input != null) {
				FileUtils.closeQuietly(input);
			}
		}
	}

	@NonNull
	public static Header verifyAndExtract(@NonNull File inputFile, @NonNull File outputFile) throws IOException, InvalidPackageException, NoSuchAlgorithmException {
		FileOutputStream output = null;
		boolean success = false;
		Header result;

		try {
			output = new FileOutputStream(outputFile);
			result = verifyAndExtract(inputFile, output);
			success = true;
		} finally {
			// This runs on a normal return and on any exception. If the copy threw or closing
			// failed, the partly written output file is deleted before the exception, or the
			// IOException below, reaches the caller.
			if (output != null && !FileUtils.closeQuietly(output)) {
				Log.e(TAG, "Failed close or flush file data!");
				success = false;
			}

			if (!success) {
				FileUtils.removeFile(outputFile);
			}
		}

		if (!success) {
			throw new IOException("Failed close output file!");
		}

		return result;
	}

	@NonNull
	private static String hashSumToString(@NonNull byte[] hashSum) {
		BigInteger hashSumBigInt = new BigInteger(1, hashSum);
		// For a 16-byte digest the pattern becomes %032x, which zero-pads so that a digest whose
		// first byte is 0x0a still renders as 32 characters starting with 0a.
		return String.format("%0" + (hashSum.length << 1) + "x", hashSumBigInt);
	}

	private SMARTOTAPackage() {
		// do nothing
	}

	private static final String TAG = "SMARTOTAPackage";
	private static final int INT_VALUE_SIZE = 4;
	private static final int MD5_HASH_SUM_LEN = 32;
	private static final int FILE_VERSION_NONE = -1;
	static final int DESCRIPTION_NON_RELEASE_TIMEBOMB_BUILD = 0x40000000;
}
