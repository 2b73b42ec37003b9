/*
 * Collects the list of components to download for a device that may carry panel and board firmware
 * besides the main system image. fetchDownloadInfo first checks the Aosp image (component 0)
 * through the injected info task. Only if that check succeeds or finds the current version does it
 * go on to check component 3 when the panel type is "BSq", and component 4 when the build model is
 * AM50. Each firmware checker gets its own URL factory but shares the Aosp task's channel, and it
 * takes its required version either from setReqComponentVersion or from the Aosp entry's
 * required-components map. The downgrade, beta and required-version settings are plain fields read
 * at each fetch, so they must be set before fetchDownloadInfo is called.
 */
package com.norletor.kappsystemupdater.downloaders;

import android.content.Context;
import android.os.Handler;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.commonframework.ModelType;
import com.norletor.kappsystemupdater.downloaders.task.DownloadComponent;
import com.norletor.kappsystemupdater.downloaders.task.IDownloadUpdateInfoTask;
import com.norletor.kappsystemupdater.downloaders.task.IUpdateChecker;
import com.norletor.kappsystemupdater.factories.ComponentVersionFactory;
import com.norletor.kappsystemupdater.factories.DownloadUpdateInfoTaskFactory;
import com.norletor.kappsystemupdater.factories.FwUrlFactory;
import com.norletor.kappsystemupdater.factories.UpdateCheckerFactory;
import com.norletor.kappsystemupdater.interfaces.IDownloadUpdateInfoTaskFactory;
import com.norletor.kappsystemupdater.interfaces.INetworkManager;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.CheckUpdateStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMX0UpdateDownloader implements IUpdateDownloader {

    private final @NonNull INetworkManager mNetworkManager;
    private final @NonNull UpdateCheckerFactory mCheckerFactory;
    private final @NonNull IDownloadUpdateInfoTask mDownloadInfoTask;
    private final @NonNull IUpdaterModel mModel;
    private final @NonNull ISMARTSettings mSettings;
    /**
     * Required versions keyed by component number, filled by setReqComponentVersion; a missing key
     * makes get return null, so the checker is handed no pinned version.
     */
    private @NonNull Map<Integer,Version> mReqComponentVersions = new HashMap<>();

    private boolean mAcceptDowngrade;
    private boolean mUpdateBetaFeatures;

    public AMX0UpdateDownloader(@NonNull Context ctx,
                                @NonNull INetworkManager networkManager,
                                @NonNull IDownloadUpdateInfoTask downloadInfoTask,
                                @NonNull IUpdaterModel model,
                                @NonNull ISMARTSettings settings,
                                @NonNull Handler handler) {

        mNetworkManager = networkManager;
        mDownloadInfoTask = downloadInfoTask;
        mModel = model;
        mSettings = settings;
        // One checker factory is created here and reused for the Aosp checker and for every
        // firmware checker.
        mCheckerFactory = new UpdateCheckerFactory(ctx, networkManager, settings, handler);
    }

    @Override
    public Result fetchDownloadInfo() {
        final List<DownloadComponent> downloadComponents = new ArrayList<>(10);

        // Check for Aosp Update (component 0)
        IUpdateChecker aospUpdateChecker = mCheckerFactory.build(mDownloadInfoTask, 0);
        aospUpdateChecker.setAcceptDowngrade(mAcceptDowngrade);
        aospUpdateChecker.setUpdateBetaFeatures(mUpdateBetaFeatures);
        // This is null unless a version was set for component 0.
        aospUpdateChecker.setReqVersion(mReqComponentVersions.get(0));
        final DownloadComponent aospComponent = aospUpdateChecker.checkForUpdate();

        // Any other status ends the whole fetch, returning that status with null components, and
        // no firmware check runs, because firmware required versions are read from this Aosp
        // result.
        if (aospComponent.status == CheckUpdateStatus.ALREADY_USING_LATEST_VERSION
                || aospComponent.status == CheckUpdateStatus.SUCCESS) {
            downloadComponents.add(aospComponent);
        } else {
            return new Result(aospComponent.status, null);
        }

        // Check for BSq panel firmware (component 3)
        if ("BSq".equals(mSettings.getPanelType())) {
            // The Aosp result is passed in so the firmware check can fall back to the version the
            // Aosp entry requires for component 3.
            IUpdateChecker updateChecker = buildFirmwareUpdateChecker(aospComponent, 3);
            DownloadComponent component = updateChecker.checkForUpdate();

            if (component.status == CheckUpdateStatus.ALREADY_USING_LATEST_VERSION
                    || component.status == CheckUpdateStatus.SUCCESS) {
                downloadComponents.add(component);
            } else {
                return new Result(component.status, null);
            }
        }

        // Check for AM50 firmware (component 4); a missing entry on the server is not an error
        //noinspection ConstantConditions
        if (SMARTBuild.MODEL == ModelType.AM50) {
            IUpdateChecker updateChecker = buildFirmwareUpdateChecker(aospComponent, 4);
            DownloadComponent component = updateChecker.checkForUpdate();

            if (component.status == CheckUpdateStatus.ALREADY_USING_LATEST_VERSION
                    || component.status == CheckUpdateStatus.SUCCESS
                    || component.status == CheckUpdateStatus.NO_ENTITY_ON_SERVER) {
                // NO_ENTITY_ON_SERVER is accepted but not added, so an AM50 with no component 4
                // entry still gets a result with just the Aosp component and any BSq component.
                if (component.status != CheckUpdateStatus.NO_ENTITY_ON_SERVER) {
                    downloadComponents.add(component);
                }
            } else {
                return new Result(component.status, null);
            }
        }

        // The returned status is the Aosp status only: with Aosp at ALREADY_USING_LATEST_VERSION
        // and component 3 at SUCCESS, the caller sees ALREADY_USING_LATEST_VERSION and must read
        // the components list to find the firmware update.
        return new Result(aospComponent.status, downloadComponents);
    }

    @Override
    public boolean isAcceptDowngrade() {
        return mAcceptDowngrade;
    }

    @Override
    public void setAcceptDowngrade(boolean acceptDowngrade) {
        mAcceptDowngrade = acceptDowngrade;
    }

    @Override
    public void setUpdateBetaFeatures(boolean updateBetaFeatures) {
        mUpdateBetaFeatures = updateBetaFeatures;
    }

    @Override
    public void setReqComponentVersion(int component, @Nullable Version version) {
        // Passing null removes any pinned version for that component, so later fetches no longer
        // pass one to its checker.
        if (version != null) {
            mReqComponentVersions.put(component, version);
        } else {
            mReqComponentVersions.remove(component);
        }
    }

    @Override
    public @NonNull Channel getChannel() {
        return mDownloadInfoTask.getChannel();
    }

    /**
     * Builds a checker for one firmware component, using a new info task whose URLs come from
     * FwUrlFactory for that component, on the same channel as the Aosp task. Only downgrade
     * acceptance and the required version are passed on; the beta flag is not set on this checker.
     */
    private @NonNull IUpdateChecker buildFirmwareUpdateChecker(@NonNull DownloadComponent aospComponent, int component) {
        IDownloadUpdateInfoTaskFactory fwInfoFactory
                = new DownloadUpdateInfoTaskFactory(mNetworkManager, new FwUrlFactory(mModel, component));
        IDownloadUpdateInfoTask downloadInfoTask
                = fwInfoFactory.getDownloadTaskFull(mDownloadInfoTask.getChannel());
        IUpdateChecker updateChecker = mCheckerFactory.build(downloadInfoTask, component);
        updateChecker.setReqVersion(getRequireFirmwareVersion(aospComponent, component));
        updateChecker.setAcceptDowngrade(mAcceptDowngrade);
        return updateChecker;
    }

    /**
     * A version pinned through setReqComponentVersion wins; otherwise the string the Aosp entry
     * lists for this component is parsed by ComponentVersionFactory. For example, with nothing
     * pinned for 3 and reqComponents holding an entry for key 3, the parsed version of that
     * entry's string is returned.
     */
    private @Nullable Version getRequireFirmwareVersion(@NonNull DownloadComponent aospComponent, int component) {
        // Try to find in already set versions
        Version version = mReqComponentVersions.get(component);
        if (version == null) {
            // Get required version from aosp component
            ComponentVersionFactory versionFactory = new ComponentVersionFactory(component);
            return versionFactory.parseAndBuildVersion(aospComponent.reqComponents.get(component));
        }

        return version;
    }

}
