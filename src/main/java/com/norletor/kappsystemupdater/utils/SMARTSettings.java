/*
 * Collects device facts for the updater from several sources: the AOSP build string, stored
 * firmware versions per component, a binder settings service for the board model, an optional
 * panel detector, and, on AM50 models only, a firmware-update service reached through
 * AM50HwPropsReader. The settings service is looked up once in the constructor and may be null, so
 * every call on it is guarded and falls back to UNKNOWN or "N/A". The hardware props reader is
 * created lazily on the first EC slot request and released by close(); a later request creates a
 * fresh one.
 */
package com.norletor.kappsystemupdater.utils;

import android.content.Context;
import android.os.IBinder;
import android.os.ISMARTSettingsService;
import android.os.RemoteException;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.kappsystemupdater.Constants;
import com.norletor.kappsystemupdater.factories.ComponentVersionFactory;
import com.norletor.kappsystemupdater.interfaces.IPanelDetection;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.utils.hw.AM50HwPropsReader;
import com.norletor.lib.PanelGraphic.BoardModel;
import com.norletor.lib.Updater.UpdateSettings;
import com.wolo.firmwareupdate.IWoloFirmwareUpdateService;

import java.io.File;

public class SMARTSettings implements ISMARTSettings {
    private static final String TAG = "SMARTSettings";

    @NonNull
    private final Context mContext;
    @Nullable
    private final IPanelDetection mPanelDetection;
    /**
     * Proxy built from the binder fetched at construction; null when no such system service was
     * returned, since AIDL asInterface yields null for a null binder.
     */
    @Nullable
    private final ISMARTSettingsService mService;
    /**
     * Not final because getECSlotUpdateService creates it on demand and close() clears it.
     */
    @Nullable
    private AM50HwPropsReader mAM50HwPropsReader;


    public SMARTSettings(@NonNull Context ctx, @Nullable IPanelDetection panelDetection) {
        mContext = ctx;
        mPanelDetection = panelDetection;
        IBinder service = getService(ctx);
        mService = ISMARTSettingsService.Stub.asInterface(service);
    }


    @Override
    public void close() {
        // Nulling the field after closing makes a second close() do nothing.
        if (mAM50HwPropsReader != null) {
            mAM50HwPropsReader.close();
            mAM50HwPropsReader = null;
        }
    }

    //
    // #################################### Public ####################################
    //
    @NonNull
    @Override
    public AospVersion getAospVersion() {
        // fromString gives null for a build string it cannot parse; the ZERO fallback keeps this
        // method from ever returning null.
        AospVersion aospVersion = AospVersion.fromString(SMARTBuild.BUILD_VERSION_WITHOUT_PREFIX);
        if (aospVersion != null) return aospVersion;

        return AospVersion.ZERO;
    }

    @Nullable
    @Override
    public Version getComponentVersion(int componentTypeId) {
        if (componentTypeId == 0) {
            // Component id 0 is the Android system itself
            return getAospVersion();
        }
        // Any other id is mapped to its firmware id and read from the stored update settings;
        // ComponentVersionFactory then picks the Version subclass for that component id.
        String firmwareVersion = UpdateSettings.getFirmwareVersion(mContext,
                                                  Constants.getComponentFirmwareId(componentTypeId));
        if (firmwareVersion != null) {
            ComponentVersionFactory factory = new ComponentVersionFactory(componentTypeId);
            return factory.parseAndBuildVersion(firmwareVersion);
        } else {
            Log.e(TAG, "Unable to get version of component id: " + componentTypeId);
        }
        // Reached only when no firmware version string is stored for the component.
        return null;
    }

    @NonNull
    @Override
    public BoardModel getBoardModelId() {
        if (mService != null) {
            try {
                // The raw integer is mapped to the enum; unmapped ids come back as UNKNOWN and are
                // logged but still returned.
                int id = mService.getBoardModel();
                BoardModel model = BoardModel.fromInteger(id);
                if (model == BoardModel.UNKNOWN) Log.w(TAG, "Unknown board model id: " + id);
                return model;
            } catch (RemoteException e) {
                // A failed remote call falls through to the UNKNOWN fallback below.
                e.printStackTrace();
            }
        }
        return BoardModel.UNKNOWN;
    }

    @NonNull
    @Override
    public String getBoardModel() {
        if (mService != null) {
            try {
                return mService.getStringBoardModel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Used both when the service is missing and when the remote call fails.
        return "N/A";
    }

    @NonNull
    @Override
    public String getPanelType() {
        if (mPanelDetection != null) {
            return mPanelDetection.getPanelType();
        }
        return "N/A";
    }

    @Nullable
    @Override
    public IWoloFirmwareUpdateService getECSlotUpdateService() {
        // Only AM50 models have an EC slot service; every other model gets null.
        if (SMARTBuild.MODEL == ModelType.AM50) {
            // Built once with these fixed arguments and reused until close() clears it.
            if (mAM50HwPropsReader == null) mAM50HwPropsReader = new AM50HwPropsReader(mContext, 1030624,
                                                                                       0, false);
            return mAM50HwPropsReader.getService();
        }
        return null;
    }

    @Nullable
    @Override
    public AM50ECSlotVersion getECSlotBinaryVersion(@NonNull File binaryFile) {
        IWoloFirmwareUpdateService updateService = getECSlotUpdateService();
        if (updateService != null) {
            try {
                String binVersion = updateService.getBinaryFileVersion(binaryFile.getAbsolutePath());
                // Both null and the literal "unknown" count as no version; any other string is
                // handed to AM50ECSlotVersion.fromString.
                if (binVersion != null && !binVersion.equals("unknown")) {
                    return AM50ECSlotVersion.fromString(binVersion);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Failed get update binary version: ", e);
            }
        } else Log.w(TAG, "EC slot update service is null");
        return null;
    }

    @Override
    public void subscribeForPanelType(@NonNull final IPanelDetection.Callback callback) {
        // With a detector, the callback fires whenever that detector reports.
        if (mPanelDetection != null) mPanelDetection.subscribeForPanelType(callback);
        else callback.onPanelDetected(); // No panel detection available, report detection right away
    }

    @Override
    public boolean requestUpdateSystemInfo() {
        // Requests a system info refresh by setting the option with a null value; returns true
        // whenever the board settings object could be created, false otherwise.
        SMARTBoardSettings boardSettings = SMARTBoardSettings.create(mContext);
        if (boardSettings != null){
            boardSettings.setOption("SMART_SYSINFO_UPDATE_REQ", null);
            return true;
        }
        return false;
    }
    // #################################### Private #####################################
    // ************************************* Helpers *****************************************
    private static IBinder getService(Context ctx) {
        // The returned Object is cast directly; a null result passes through and makes mService
        // null.
        return (IBinder) ctx.getSystemService("SMARTSettingsService");
    }
}
