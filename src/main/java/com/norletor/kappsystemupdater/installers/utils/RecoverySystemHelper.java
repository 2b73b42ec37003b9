/*
 * Implements IRecoverySystemHelper by forwarding each call to the matching static RecoverySystem
 * method, logging each install and verify call. Every method that RecoverySystem gives a Context
 * receives the one stored at construction. verifyPackage is the one forwarded call that takes no
 * Context.
 */
package com.norletor.kappsystemupdater.installers.utils;

import android.content.Context;
import com.norletor.commonframework.recovery.RecoverySystem;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.recovery.HardwareConfig;
import com.norletor.lib.Updater.Channel;

import java.io.File;
import java.io.IOException;

public final class RecoverySystemHelper implements IRecoverySystemHelper {
	
	@NonNull private final Context mContext;

	public RecoverySystemHelper(@NonNull Context context) {
		mContext = context;
	}

	@Override
	public void setInstallUpdateChannel(@NonNull Channel channel) {
		// UNKNOWN is sent as null rather than as an integer; every other channel is sent as its
		// getIntegerValue().
		if (channel == Channel.UNKNOWN) {
			RecoverySystem.setInstallUpdateChannel(mContext, null);
		} else {
			RecoverySystem.setInstallUpdateChannel(mContext, channel.getIntegerValue());
		}
	}

	@Override
	public void setInstallUpdateHwConfig(@Nullable HardwareConfig hwConfig) {
		// A null config is forwarded unchanged.
		RecoverySystem.setInstallUpdateHwConfig(mContext, hwConfig);
	}

	public void cancelInstall() { }
	
	public boolean resumeInstall() {
		return false;
	}

    /**
     * An IOException is logged and rethrown, so callers see the failure; the same holds for the
     * wipe below. installHwConfiguration only logs it.
     */
    @Override
    public void installPackage(@NonNull File packageFile) throws IOException {
        Log.d("RecoverySystemHelper", "installPackage()");
        try {
            RecoverySystem.installPackage(mContext, packageFile);
        } catch (IOException e) {
            Log.e("RecoverySystemHelper", "InstallPackageException", e);
            throw e;
        }
    }

	@Override
    public void installPackageAndWipeUserData(@NonNull File packageFile) throws IOException {
        Log.d("RecoverySystemHelper", "installPackageAndWipeUserData()");
        try {
			RecoverySystem.installPackageAndWipeUserData(mContext, packageFile);
		} catch (IOException e) {
			Log.e("RecoverySystemHelper", "InstallPackageException", e);
			throw e;
		}
	}

	@Override
	public void installHwConfiguration(@NonNull HardwareConfig hwConfig) {
		Log.d("RecoverySystemHelper", "installHwConfiguration()");
			try {
				RecoverySystem.installHwConfiguration(mContext, hwConfig);
			} catch (IOException e) {
				Log.e("RecoverySystemHelper", "installHwConfiguration failed: ", e);
			}
	}

	@Override
	public boolean verifyPackage(@NonNull File packageFile, @Nullable RecoverySystem.ProgressListener listener,
			@Nullable File deviceCertsZipFile) {
        Log.d("RecoverySystemHelper", "verifyPackage()");
        // The result is true only when RecoverySystem.verifyPackage returns without throwing. Any
        // exception, runtime ones included, is logged and turned into false. The listener and
        // certs file may be null and are passed on as given.
        try {
            RecoverySystem.verifyPackage(packageFile, listener, deviceCertsZipFile);
		} catch (Exception e) {
			Log.e("RecoverySystemHelper", "VerifyPackageException", e);
			return false;
		}
        Log.d("RecoverySystemHelper", "verifyPackage return true");
		return true;
	}
}
