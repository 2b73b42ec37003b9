/*
 * Assembles a UsbUpdateManager with the update artifacts the running board can take from USB
 * storage. Each artifact pairs a component id with a file filter that finds candidate files and a
 * validator that checks them. Every model gets the AOSP artifact with id 0. AM50 adds the EC-slot
 * firmware as id 4 and falls through to the AM40 branch, where a BSq panel adds its scaler
 * firmware as id 3. The iQ models instead set a finder for update-config.command and register a
 * hardware-config artifact with id -1, matched on config.command. Other models keep only the AOSP
 * artifact.
 */
package com.norletor.kappsystemupdater.factories;

import android.content.Context;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.kappsystemupdater.Constants;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdateFileFilter;
import com.norletor.kappsystemupdater.interfaces.IUpdateFileValidator;
import com.norletor.kappsystemupdater.interfaces.IUsbUpdateManager;
import com.norletor.kappsystemupdater.managers.UsbUpdateManager;
import com.norletor.kappsystemupdater.utils.AM50ECSlotFwUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.AM50ECSlotFwUpdateFileValidator;
import com.norletor.kappsystemupdater.utils.AospUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.AospUpdateFileValidator;
import com.norletor.kappsystemupdater.utils.BSqScalerUpdateFileValidator;
import com.norletor.kappsystemupdater.utils.BSqUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.HardwareConfigFileFilter;
import com.norletor.kappsystemupdater.utils.HardwareConfigFileValidator;

public class UsbUpdateManagerFactory {
    private final Context mContext;

    public UsbUpdateManagerFactory(@NonNull final Context ctx) {
        mContext = ctx;
    }

    public IUsbUpdateManager getManager(final ISMARTSettings settings) {
        UsbUpdateManager manager = new UsbUpdateManager(mContext);
        manager.addUpdateArtifact(buildAospUpdateArtifact(settings));
        // Trace for AM50 with a BSq panel: ids 0, 4 and 3 are added in that order; with any other
        // panel, ids 0 and 4 plus an info log.
        switch (SMARTBuild.MODEL) {
            case AM50:
                manager.addUpdateArtifact(buildECSlotFwUpdateArtifact(settings));
                // AM50 also gets the panel artifacts of AM40
            case AM40:
                String panelType = settings.getPanelType();
                // Comparing from the literal side means a null panel type takes the log branch
                // instead of throwing.
                if ("BSq".equals(panelType)) {
                    manager.addUpdateArtifact(buildBsqScalerFwUpdateArtifact(settings));
                } else {
                    Log.i("UsbUpdateManagerFactory", "this panel type: " + panelType + " without any panel specific fw update");
                }
                break;
            case iQH811:
            case iQM995:
            case iQV811:
                manager.setUpdateCommandFileFinder(buildUpdateCommandFileFilter());
                manager.addUpdateArtifact(buildHardwareConfigArtifact());
                break;
            default:
                break;
        }
        return manager;
    }

    /**
     * The filename prefix comes from Constants, so AOSP files are matched by name before the
     * settings-based validator checks them.
     */
    private static UsbUpdateManager.UpdateArtifact buildAospUpdateArtifact(ISMARTSettings settings) {
        IUpdateFileFilter filter = new AospUpdateFileFilter(Constants.getAospUpdateFilenamePrefix());
        IUpdateFileValidator validator = new AospUpdateFileValidator(settings);
        return new UsbUpdateManager.UpdateArtifact(0, filter, validator);
    }

    private static UsbUpdateManager.UpdateArtifact buildBsqScalerFwUpdateArtifact(ISMARTSettings settings) {
        IUpdateFileFilter filter = new BSqUpdateFileFilter("bsq-update-");
        IUpdateFileValidator validator = new BSqScalerUpdateFileValidator(settings);
        return new UsbUpdateManager.UpdateArtifact(3, filter, validator);
    }

    private static UsbUpdateManager.UpdateArtifact buildECSlotFwUpdateArtifact(ISMARTSettings settings) {
        IUpdateFileFilter filter = new AM50ECSlotFwUpdateFileFilter();
        IUpdateFileValidator validator = new AM50ECSlotFwUpdateFileValidator(settings);
        return new UsbUpdateManager.UpdateArtifact(4, filter, validator);
    }

    /**
     * Uses id -1 and a validator built without settings, unlike every other artifact here.
     */
    private static UsbUpdateManager.UpdateArtifact buildHardwareConfigArtifact() {
        IUpdateFileFilter filter = new HardwareConfigFileFilter("config.command");
        return new UsbUpdateManager.UpdateArtifact(-1, filter, new HardwareConfigFileValidator());
    }

    /**
     * Same filter class as the hardware-config artifact but a different file name, used as the
     * manager's command-file finder rather than as an artifact.
     */
    private static IUpdateFileFilter buildUpdateCommandFileFilter() {
        return new HardwareConfigFileFilter("update-config.command");
    }
}
