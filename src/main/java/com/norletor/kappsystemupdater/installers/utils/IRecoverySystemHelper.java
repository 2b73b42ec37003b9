package com.norletor.kappsystemupdater.installers.utils;

import com.norletor.commonframework.recovery.RecoverySystem;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.commonframework.recovery.HardwareConfig;
import com.norletor.lib.Updater.Channel;

import java.io.File;
import java.io.IOException;

/**
 * Interface for RecoverySystem
 *
 */
public interface IRecoverySystemHelper {

    /**
     * Interface method of Recovery System for setting channel that will be used for
     * installation
     *
     * @param channel - channel to set
     */
    void setInstallUpdateChannel(@NonNull Channel channel);

    /**
     * Interface method of Recovery System for setting hardware configuration that will be applied
     * during installation
     *
     * @param hwConfig - hardware configuration to set
     */
    void setInstallUpdateHwConfig(@Nullable HardwareConfig hwConfig);

    /**
     * Interface method of Recovery System
     *
     * @param packageFile - update package file
     */
    void installPackage(@NonNull File packageFile) throws IOException;

    /**
     * Interface method of Recovery System
     *
     * @param packageFile
     */
    void installPackageAndWipeUserData(@NonNull File packageFile) throws IOException;

    /**
     * Interface method of Recovery System
     *
     * @param hwConfig
     * @throws IOException
     */
    void installHwConfiguration(@NonNull HardwareConfig hwConfig) throws IOException;

    /**
     * Interface method of Recovery System
     *
     * @param packageFile
     * @param listener
     * @param deviceCertsZipFile
     */
    boolean verifyPackage(@NonNull File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile);

}
