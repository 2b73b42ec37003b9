package com.norletor.kappsystemupdater.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public class FileUtils {
	private FileUtils(){}

	public static boolean isFileExist(String existFilePath){

		File existFile = null;

		if (!TextUtils.isEmpty(existFilePath)) {
			existFile = new File(existFilePath);
		}

		return existFile != null && existFile.exists();
	}

	public static void cleanupDir(@NonNull File updateDir){
		if(updateDir.exists()) {
			File[] dirFiles = updateDir.listFiles();
			if(dirFiles != null) {
				for (File dirFile : dirFiles) {
					boolean success = dirFile.delete();
					Log.d(FILE_UTILS_TAG, "Removing file , success " + success);
				}
			} else {
				Log.w(FILE_UTILS_TAG, "Dir files list is null");
			}
		} else {
			Log.d(FILE_UTILS_TAG, "Dir not exist");
		}
	}

	/**
	 * Removes the files in the dir that have the given name or are accepted by the filter.
	 */
	public static void cleanupDir(File updateDir, String removeFileName, IUpdateFileFilter removeFilter){
		if(updateDir.exists()) {
			File[] dirFiles = updateDir.listFiles();
			if(dirFiles != null) {
				for (File dirFile : dirFiles) {
					if(dirFile.getName().equals(removeFileName) || removeFilter.isUpdateFile(dirFile)) {
						boolean success = dirFile.delete();
						Log.d(FILE_UTILS_TAG, "Removing file , success " + success);
					}
				}
			} else {
				Log.w(FILE_UTILS_TAG, "Dir files list is null");
			}
		} else {
			Log.d(FILE_UTILS_TAG, "Dir not exist");
		}
	}

	/**
	 * Remove file if it is writable
	 * @param rootDir full path of the dir containing the file
	 * @param shortPath contain path to file in the rootDir and name file
	 * (may contain subdirectory)
	 */
	public static void removeWritableFile(final String rootDir, final String shortPath){

		try{
			File f = new File(rootDir, shortPath);
			if(f.canWrite()){
				f.delete();
			}
		} catch (SecurityException e) {
			Log.e(FILE_UTILS_TAG, "Error! Write access denied " + e.getMessage());
		}
	}

	public static boolean copyFile(String inputPath, String outputPath) {
		InputStream in;
		OutputStream out;
		boolean result;
		File entryInput = new File(inputPath);
		File entryOutput = new File(outputPath);

		Log.d(FILE_UTILS_TAG, "Path to output file: " + entryOutput.getAbsolutePath());
		if (entryInput.exists()) {

			Log.d(FILE_UTILS_TAG, "Input file exist!");
			in = null;
			out = null;
			try {
				if (entryOutput.createNewFile()) {

					String newFilePath = entryOutput.getAbsolutePath();
					Log.d(FILE_UTILS_TAG, "File is created: " + newFilePath);

					in = new FileInputStream(entryInput);

					out = new FileOutputStream(entryOutput);
					byte fileContent[] = new byte[1024];
					int dataLen;
					while ((dataLen = in.read(fileContent)) > 0) {
						out.write(fileContent, 0, dataLen);
					}

					Log.d(FILE_UTILS_TAG, "Input file is copied");
					Log.d(FILE_UTILS_TAG, "Path to the new file: " + newFilePath);
					result = true;
				} else {
					Log.e(FILE_UTILS_TAG, "Error of creation file");
					result = false;
				}
			} catch (FileNotFoundException e) {
				Log.e(FILE_UTILS_TAG, "Error! File not found!");
				result = false;
				e.printStackTrace();
			}catch (IOException e) {
				Log.e(FILE_UTILS_TAG, "Error! Copy File!");
				result = false;
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(FILE_UTILS_TAG, "Error! " + e.getMessage());
				result = false;
			}  finally {
				if (in != null) {
					FileUtils.closeQuietly(in);
				}
				if(out != null && !FileUtils.closeQuietly(out)) {
					Log.e(FILE_UTILS_TAG, "Failed close or flush file data!");
					result = false;
				}
			}

		} else {
			Log.e(FILE_UTILS_TAG, "File is not created!");
			result = false;
		}

		return result;
	}

	/**
	 * Wait for any of the files to exist
	 * @param filenames files names to check
	 * @param timeout millis to timeout
	 * @return status if wait for any file was successful or not
	 * @throws InterruptedException
	 */
	public static boolean waitForAnyFile(@NonNull Collection<String> filenames, final int timeout) throws InterruptedException {
		if(filenames.isEmpty()){ //no files to wait
			return true;
		}

		int timeoutLeft = timeout;
		while(true) {
			for (String filename : filenames) {
				File  file = new File(filename);
				if(file.exists()){
					return true;
				}
			}

			if (timeoutLeft < 1000) { // not enough timeout left for more prolonged wait
				Thread.sleep(timeoutLeft);
			} else {
				Thread.sleep(1000);
			}

			timeoutLeft -= 1000;
			if(timeoutLeft <= 0){
				break;
			}
		}

		return false;
	}

	public static boolean closeQuietly(@NonNull Closeable closeable) {
		try {
			closeable.close();
			return true;
		} catch (IOException ignored) {
			return false;
		}
	}

	public static boolean removeFile(@NonNull File file) {
		boolean fileDeleted = file.delete();
		if (!fileDeleted && file.exists()) {
			Log.e(FILE_UTILS_TAG, "Failed remove file: " + file.getAbsolutePath());
			return false;
		}

		return true;
	}

	/**
	 * Skips exactly n bytes of the stream; false when the stream ends first or can't be read.
	 */
	public static boolean skipStreamBytes(@NonNull InputStream stream, long n) {
		try {
			final byte[] buffer = new byte[4096];
			while (n > 0) {
				final int read = stream.read(buffer, 0, (int) Math.min(buffer.length, n));
				if (read < 0) {
					return false;
				}
				n -= read;
			}
			return true;
		} catch (IOException e) {
			Log.e(FILE_UTILS_TAG, "Failed skip stream bytes: ", e);
			return false;
		}
	}

	private static final String FILE_UTILS_TAG = "FileUtils";
}
