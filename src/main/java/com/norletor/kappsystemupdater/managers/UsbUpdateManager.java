/*
 * Scans a newly mounted USB drive for update files and beta-feature overrides. onUsbDrivePlugged
 * moves the work onto this manager's executor. There, each registered UpdateArtifact adds its
 * newest valid file from the drive's top-level listing to one UpdateInfo builder. If any file was
 * found, the request is sent to UpdateService for the owner user, with a progress dialog when an
 * update command file is also present; a beta_features.json at the drive root then sets
 * per-feature overrides. Artifacts and the command-file filter are read when each drive is
 * handled, so only those registered by then take part.
 */
package com.norletor.kappsystemupdater.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.concurrent.SMARTExecutors;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.beta.BetaFeature;
import com.norletor.kappsystemupdater.beta.BetaFeatureHelper;
import com.norletor.kappsystemupdater.beta.BetaFeatures;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;
import com.norletor.kappsystemupdater.interfaces.IUpdateFileValidator;
import com.norletor.kappsystemupdater.interfaces.IUsbUpdateManager;
import com.norletor.kappsystemupdater.services.UpdateService;
import com.norletor.kappsystemupdater.utils.NotificationSender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;

public class UsbUpdateManager implements IUsbUpdateManager {
    private static final String TAG = "UsbUpdateManager";

    private final ExecutorService mExecutor = SMARTExecutors.newSingleThreadExecutor("usb", 60000L);

    private final Context mContext;

    /**
     * Searched in insertion order; each artifact adds at most one component to the update request.
     */
    private final List<UpdateArtifact> mUpdateArtifacts = new ArrayList<>();

    /**
     * When null, every update that is found is sent as a USER request with a confirmation dialog.
     */
    @Nullable
    private IUpdateFileFilter mUpdateCommandFileFilter;


    /**
     * Pairs a component id with the filter that finds its update file and an optional validator;
     * without a validator, any file the filter picks is accepted.
     */
    public static final class UpdateArtifact {
        private final int mComponentId;
        @NonNull
        private final IUpdateFileFilter mFileFilter;
        @Nullable
        private final IUpdateFileValidator mFileValidator;

        public UpdateArtifact(int componentId,
                              @NonNull IUpdateFileFilter fileFilter,
                              @Nullable IUpdateFileValidator fileValidator) {
            mComponentId = componentId;
            mFileFilter = fileFilter;
            mFileValidator = fileValidator;
        }

        void searchAndFillUpdateInfo(@NonNull File[] listOfFiles, @NonNull UpdateInfo.Builder builder) {
            // Only the newest file the filter picks is considered; if it fails validation, older
            // matching files are not tried.
            final File updateFile = mFileFilter.getNewestUpdateFile(listOfFiles);
            if (updateFile != null) {
                if (mFileValidator == null || mFileValidator.isValidUpdateFile(updateFile)) {
                    Log.d(TAG, "found update component id " + mComponentId + " at path " + updateFile.getAbsolutePath());
                    // The version is taken from the file name; when the filter cannot parse it,
                    // the component is added with a null version.
                    final IUpdateFileFilter.UpdateInfo info = mFileFilter.getUpdateFileInfo(updateFile.getName());
                    builder.addUpdateComponent(mComponentId, updateFile.getAbsolutePath(),
                            info != null ? info.version : null);
                } else {
                    Log.d(TAG, "skip update component id " + mComponentId + " at path " + updateFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Update files are handled before beta features, and checkForUpdateFiles returns early without
     * stopping this method, so overrides are applied even when no update is found or the drive is
     * not accessible to the owner.
     */
    private void handleUsbInserted(String path) {
        checkForUpdateFiles(path);
        checkForBetaFeatures(path);
    }
    public UsbUpdateManager(@NonNull Context context) {
        mContext = context;
    }

    public void addUpdateArtifact(UpdateArtifact artifact) {
        mUpdateArtifacts.add(artifact);
    }

    public void setUpdateCommandFileFinder(@Nullable IUpdateFileFilter finder) {
        mUpdateCommandFileFilter = finder;
    }

    @Override
    public void onUsbDrivePlugged(final String path) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handleUsbInserted(path);
            }
        });
    }

    @Override
    public void shutDown() {
        // Follows the ExecutorService shutdown contract: drive scans already submitted still run,
        // and new submissions are rejected.
        mExecutor.shutdown();
    }

    private void checkForUpdateFiles(@NonNull String pathToCheck) {
        final File baseFile = new File(pathToCheck);
        // Only the top level of the drive is listed. listFiles returns null when the path is not a
        // readable directory, and that case is treated like an empty drive.
        final File[] listOfFiles = baseFile.listFiles();
        if (listOfFiles == null || listOfFiles.length <= 0) {
            Log.d(TAG, "no any files at usb");
            return;
        }

        final UpdateInfo.Builder updateInfoBuilder = new UpdateInfo.Builder();

        updateInfoBuilder.setUsbUpdateDrive(pathToCheck);
        for (final UpdateArtifact u : mUpdateArtifacts) {
            u.searchAndFillUpdateInfo(listOfFiles, updateInfoBuilder);
        }
        if (updateInfoBuilder.hasUpdateFiles()) {

            // Ownership is checked only after update files are found, so a non-owner drive without
            // updates produces no notification.
            if (!isUsbStorageAccessibleByOwner(baseFile)) {
                Log.i(TAG, "usb with update mounted for non owner user");
                NotificationSender notificationSender = new NotificationSender(mContext);
                notificationSender.showSignOutAndReinsertUsbNotification();
                return;
            }

            //fill install command info
            if (mUpdateCommandFileFilter != null && mUpdateCommandFileFilter.getNewestUpdateFile(listOfFiles) != null) {
                updateInfoBuilder.setDialogType(DialogType.PROGRESS);
                updateInfoBuilder.setUpdateRequester(UpdateRequester.LC_USB);
            } else {
                updateInfoBuilder.setDialogType(DialogType.CONFIRMATION);
                updateInfoBuilder.setUpdateRequester(UpdateRequester.USER);
            }


            final Intent intent = new Intent("com.norletor.kappsystemupdater.ui.install_update_request");
            intent.putExtra("update_info", updateInfoBuilder.build());
            // The install request intent is wrapped as an extra of the service intent and started
            // for the owner user, matching the owner check above.
            final Intent startService = new Intent(mContext, UpdateService.class);
            startService.putExtra("intent", intent);
            mContext.startServiceAsUser(startService, UserHandle.OWNER);
        } else {
            Log.d(TAG, "no valid update files available at usb");
        }
    }


    private void checkForBetaFeatures(@NonNull String pathToCheck) {
        Log.d(TAG, "searching for beta-features at " + pathToCheck);
        final File file = new File(pathToCheck, "beta_features.json");
        if (!file.exists()) return;
        try {
            final BetaFeatures features = new BetaFeatures(file, 0);
            if (features.isEmpty()) {
                Log.d(TAG, "json file for beta features found. no overrides");
                return;
            } else {
                Log.d(TAG, "json file for beta features found. apply overrides");
            }
            for (BetaFeature ft : features.getElements()) {
                Log.d(TAG, "override feature=" + ft.getName() + " enabled=" + ft.isEnabled());
                // -1 is written when the JSON entry has no enabled value, otherwise 1 or 0; for
                // example, an entry with enabled false gives 0.
                int enable = -1;
                if (ft.hasEnabled()) {
                    enable = ft.isEnabled() ? 1 : 0;
                }
                BetaFeatureHelper.setFeatureOverrideValue(mContext, ft.getName(), enable);
            }
        } catch (IOException ioex) {
            Log.e(TAG, "failed to read " + file.getAbsolutePath(), ioex);
        } catch (JSONException jex) {
            Log.e(TAG, "error parsing json", jex);
        }
    }

    private boolean isUsbStorageAccessibleByOwner(@NonNull File usbPath) {
        // The volume owner is checked only on API level P (28); every other SDK level, and a
        // missing storage service, count as accessible.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                StorageVolume volume = sm.getStorageVolume(usbPath);
                if (volume != null) {
                    Log.i(TAG, "isUsbStorageAccessibleByOwner: " + volume.getOwner().hashCode());
                } else {
                    Log.i(TAG, "isUsbStorageAccessibleByOwner: null");
                }

                // A path that resolves to no storage volume counts as not accessible to the owner.
                return volume != null && volume.getOwner().equals(UserHandle.OWNER);
            }
        }
        return true;
    }
}
