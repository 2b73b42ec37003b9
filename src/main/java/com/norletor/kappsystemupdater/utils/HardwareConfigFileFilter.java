/*
 * Matches update files by exact file name alone. No version info is parsed from names, so
 * getUpdateFileInfo always returns null.
 */
package com.norletor.kappsystemupdater.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;

import java.io.File;

public final class HardwareConfigFileFilter implements IUpdateFileFilter {

	public HardwareConfigFileFilter(@NonNull String targetFileName) {
		mFileName = targetFileName;
	}

	@Override
	@Nullable
	public UpdateInfo getUpdateFileInfo(@NonNull String filename) {
		return null;
	}

	@Override
	@Nullable
	public File getNewestUpdateFile(@NonNull File[] files) {
		// Array order decides: the first file whose name matches wins, and null comes back when
		// none match or the array is empty.
		for (File file : files) {
			if (isUpdateFile(file)) {
				return file;
			}
		}

		return null;
	}

	@Override
	public boolean isUpdateFile(@NonNull File file) {
		return mFileName.equals(file.getName());
	}

	@NonNull
	private final String mFileName;
}
