/*
 * Long-lived service that turns update-related broadcasts into calls on UpdateManager and a
 * panel-specific installer. onCreate builds the settings, model and managers and subscribes for
 * the panel type; until onPanelDetected fires, intents passed in by the receivers are queued in
 * mDeferredIntents. onPanelDetected creates the installer and beta features manager, starts
 * UpdateManager with the downloads handler, registers the receivers and the channel observer, then
 * drains the queue. handleIntent dispatches each action to UpdateManager or a local helper and
 * then passes the intent to the installer, so it cannot run before the panel is detected.
 * Installer results come back through the IUpdateInstallResult callbacks and are relayed to
 * UpdateManager.
 */
package com.norletor.kappsystemupdater.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norletor.commonframework.hardware.Hardware;
import com.norletor.commonframework.hardware.Legacy;
import com.norletor.commonframework.nfc.NfcUi;
import com.norletor.commonframework.provider.AudioSettings;
import com.norletor.kappsystemupdater.PlatformConfig;
import com.norletor.kappsystemupdater.UpdateInfo;
import com.norletor.kappsystemupdater.analytics.ReportSender;
import com.norletor.kappsystemupdater.downloaders.task.DownloadFileInfo;
import com.norletor.kappsystemupdater.enums.Action;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.factories.PanelDetectionFactory;
import com.norletor.kappsystemupdater.factories.UpdateInstallerFactory;
import com.norletor.kappsystemupdater.installers.IUpdateInstallResult;
import com.norletor.kappsystemupdater.installers.IUpdateInstaller;
import com.norletor.kappsystemupdater.interfaces.IPanelDetection;
import com.norletor.kappsystemupdater.interfaces.IRegionManager;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.managers.BetaFeaturesManager;
import com.norletor.kappsystemupdater.managers.DayOneUpdateManager;
import com.norletor.kappsystemupdater.managers.RegionManager;
import com.norletor.kappsystemupdater.managers.UpdateManager;
import com.norletor.kappsystemupdater.managers.UpdateServiceManager;
import com.norletor.kappsystemupdater.models.UpdaterModel;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.SMARTSettings;
import com.norletor.kappsystemupdater.utils.UpdateJson;
import com.norletor.kappsystemupdater.utils.Utils;
import com.norletor.lib.Updater.InstallDelay;
import com.norletor.lib.Updater.UpdateSettings;

import java.util.Arrays;
import java.util.LinkedList;

public class UpdateService extends Service implements IUpdateInstallResult, IPanelDetection.Callback {

    private Context mContext;

    private UpdateManager mUpdateManager;
    private UpdateServiceManager mUpdateServiceManager;
    /**
     * Holds actions received before panel detection in arrival order; processDeferredIntents
     * drains it once the installer exists.
     */
    private final LinkedList<Intent> mDeferredIntents = new LinkedList<>();

    private DayOneUpdateManager mDayOneManager;
    private IRegionManager mRegionManager;
    private IUpdaterModel mModel;
    private ISMARTSettings mSettings;

    private UserActionReceiver mReceiver;
    private LocalBroadcastReceiver mLocalReceiver;

    /**
     * All three handlers are created in onCreate, so they run their work on the thread that
     * created the service.
     */
    private Handler mDownloaderHandler, mInstallerHandler, mChangeChannelHandler;

    private ContentObserver mObserver;
    private IReportSender mReportSender;
    private IUpdateInstaller mUpdateInstaller;
    /**
     * Stays null until onPanelDetected; the downloads handler and handleBeforeAospUpdate check for
     * null, so earlier events skip beta features.
     */
    private @Nullable BetaFeaturesManager mBetaFeaturesManager;
    /**
     * Set once the panel is detected; onStartCommand uses it to choose between handling an intent
     * and queuing it.
     */
    private boolean mPanelDetected = false;
    /**
     * Ensures BOOT_COMPLETED is acted on only once and keeps USB device updates from being offered
     * before boot has completed.
     */
    private boolean mBootCompleted = false;
    /**
     * Both attachment flags become true the first time a matching device is offered and are never
     * reset, so each device type is offered at most once per service instance.
     */
    private boolean mMicArrayDeviceAttached;
    private boolean mNfcDeviceAttached;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("UpdateService", "onCreate");
        mContext = getApplicationContext();

        mChangeChannelHandler = new Handler();
        mInstallerHandler = new Handler();
        // The downloads handler is first handed out in onPanelDetected, when UpdateManager is
        // started with it.
        mDownloaderHandler = new DownloadsHandler();

        mReportSender = new ReportSender(mContext);

        PanelDetectionFactory panelDetectionFactory = new PanelDetectionFactory(mContext);
        // The settings wrap the created panel detection; subscribeForPanelType below later calls
        // onPanelDetected, where the rest of the setup happens.
        mSettings = new SMARTSettings(mContext, panelDetectionFactory.create());
        mModel = new UpdaterModel(mContext);
        mDayOneManager = new DayOneUpdateManager(mContext, mModel);
        mUpdateServiceManager = new UpdateServiceManager(mContext, mDayOneManager);
        // UpdateManager receives the same model, day-one manager and service manager instances
        // used here, so state changed through any of them is visible to it.
        mUpdateManager = new UpdateManager(mContext, mSettings, mModel, mDayOneManager,
                mUpdateServiceManager, mReportSender);

        mSettings.subscribeForPanelType(this);

        mRegionManager = new RegionManager(mContext);
        // Only after a successful region mapping fetch, and only while the setup wizard is
        // disabled, the UI is asked through a local broadcast to show the restart interface, with
        // 15000 as the initial delay extra and a fixed reason.
        mRegionManager.setRequestListener(new IRegionManager.IRequestListener() {
            @Override
            public void onMappingFetchResult(boolean success) {
                if (success && mDayOneManager.isSetupWizardDisabled()) {
                    Intent intent = new Intent("com.norletor.intent.SHOW_RESTART_INTERFACE");
                    intent.putExtra("show_initial_delay", 15000);
                    intent.putExtra("restart_reason", "Region mapping updated");

                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public void onPanelDetected() {
        Log.d("UpdateService", "onPanelDetected");

        // Order matters: the installer must exist and be wired to this callback before
        // UpdateManager starts and before deferred intents reach handleIntent, which calls the
        // installer at its end.
        mBetaFeaturesManager = new BetaFeaturesManager(mContext, mModel, mSettings);
        mUpdateInstaller = new UpdateInstallerFactory(mContext, mReportSender,
                mUpdateManager.getDayOneUpdateManager(), mModel, mInstallerHandler)
                .getInstaller(mSettings);
        mUpdateInstaller.setResultCb(this);
        mUpdateManager.start(mUpdateInstaller, mDownloaderHandler);
        registerReceivers();
        registerListeners();
        processDeferredIntents();

        final String panelType = mSettings.getPanelType();

        Log.d("UpdateService", "onPanelDetected: " + panelType + ", board: " + mSettings.getBoardModel());

        // From here on onStartCommand handles intents directly instead of queuing them.
        mPanelDetected = true;
        // The initial day-one check passes false, whereas the CHECK_FOR_1_DAY_UPDATE action passes
        // true.
        mUpdateManager.checkDayOneUpdate(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only starts from the receivers carry the wrapped broadcast in the "intent" extra; a null
        // intent or one without the extra is ignored.
        if (intent != null && intent.getParcelableExtra("intent") != null) {
            final Intent actionIntent = intent.getParcelableExtra("intent");
            if (mPanelDetected) {
                handleIntent(actionIntent);
            } else {
                addDeferredIntent(actionIntent);
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, and such a restart
        // may arrive with a null intent, which the check above skips.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("UpdateService", "onDestroy");
        super.onDestroy();
        // Each unregister step does nothing for what was never registered, as when the service is
        // destroyed before panel detection.
        unregisterReceiver();
        unregisterListeners();
        if (mUpdateInstaller != null) {
            mUpdateInstaller.shutDown();
        }
        if (mSettings != null) {
            try {
                mSettings.close();
            } catch (Exception ex) {
                Log.e("UpdateService", "Failed close smart settings", ex);
            }
        }
        mUpdateManager.stop();
    }

    @Override
    public void onUpdateStart(@NonNull UpdateInfo updateInfo, int requestSource) {
        // These installer callbacks are registered through setResultCb in onPanelDetected, and
        // each one only relays to UpdateManager.
        mUpdateManager.installStarted(updateInfo, requestSource);
    }

    @Override
    public void onUpdateSucceed(@Nullable UpdateInfo updateInfo) {
        mUpdateManager.installCompleted(updateInfo);
    }

    @Override
    public void onUpdateFailed(@Nullable UpdateInfo updateInfo, int reason) {
        mUpdateManager.installFailed(updateInfo, reason);
    }

    /**
     * Dispatches on the action string; an action matching no branch still reaches the installer at
     * the end, and since mUpdateInstaller is only set in onPanelDetected this must not run
     * earlier.
     */
    private void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        Log.d("UpdateService", "handleIntent, action " + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Only the first BOOT_COMPLETED per service instance is acted on; it clears a pending
            // reboot-required flag before notifying UpdateManager.
            if (!mBootCompleted) {
                mBootCompleted = true;
                Log.d("UpdateService", "boot completed");
                if (mModel.isRebootRequired()) {
                    Log.d("UpdateService", "clear reboot required flag");
                    mModel.setRebootRequired(false);
                }
                mUpdateManager.bootCompleted();
            }
        } else if ("com.norletor.kappsystemupdater.ui.apply_restart_request".equals(action)) {
            mUpdateManager.launchReboot(intent.getStringExtra("restart_reason"));

        } else if ("com.norletor.intent.wifi_update".equals(action)) {
            Log.d("UpdateService", "got wifi update request " + mModel.getSelectedChannel());
            mUpdateManager.checkForUpdate(UpdateRequester.USER, false);

        } else if ("com.norletor.kappsystemupdater.ui.install_update_request".equals(action)) {
            final UpdateInfo update =
                    (UpdateInfo) intent.getSerializableExtra("update_info");
            // This branch installs without a delay argument, unlike apply_update_request below.
            mUpdateManager.installUpdate(update);

        } else if ("com.norletor.kappsystemupdater.ui.apply_update_request".equals(action)) {
            final UpdateInfo update =
                    (UpdateInfo) intent.getSerializableExtra("update_info");
            // track the action for MixPanel
            Utils.trackMixPanelUserUpdateRequest(update.getUpdateRequester() == UpdateRequester.USER);
            // A missing update_delay extra defaults to DELAY_NONE.
            final InstallDelay delay = InstallDelay.fromInteger(intent.getIntExtra(
                    "update_delay", InstallDelay.DELAY_NONE.toInteger()));
            mUpdateManager.installUpdate(update, delay);

        } else if ("com.norletor.kappsystemupdater.ui.cancel_update_request".equals(action)) {
            final UpdateInfo update =
                    (UpdateInfo) intent.getSerializableExtra("update_info");

            // The update is skipped when none is attached or when its dialog type is not ERROR;
            // cancelling an error dialog leaves the update unskipped.
            if (update == null || update.getDialogType() != DialogType.ERROR) {
                mUpdateManager.skipUpdate(update);
            }

        } else if ("norletor.intent.action.SETUP_COMPLETED".equals(action)) {
            Log.d("UpdateService", "OOBE finished");
            mUpdateManager.setupCompleted();

        } else if ("norletor.intent.action.SHOW_DIALOG".equals(action)) {
            mUpdateManager.showInstallConfirm(true);

        } else if ("norletor.intent.action.CLEAN_DOWNLOADS".equals(action)) {
            mUpdateManager.downloadClean();

        } else if ("com.android.server.smartfirmwareupdater.POWER_STATE_ON".equals(action)) {
            Log.d("UpdateService", "Power state on received");
            // A missing status extra reads as false, which is the value that can start an
            // inactivity update check.
            boolean powerState = intent.getBooleanExtra("status", false);
            handlePowerStateOn(powerState);

        } else if ("com.norletor.intent.INSTALL_UPDATE_COMPLETED".equals(action)) {
            Log.d("UpdateService", "Aosp update completed");
            // The completion is reported only when the previousVersion extra parses into an
            // AospVersion.
            final AospVersion prevVersion = AospVersion.fromString(intent.getStringExtra("previousVersion"));
            if (prevVersion != null) {
                mReportSender.trackSystemCompleteUpdateFirmware(prevVersion);
            }

        } else if ("com.norletor.intent.apply_1day_update".equals(action)) {
            Log.d("UpdateService", "got apply 1 day update");
            mUpdateManager.checkForUpdate(UpdateRequester.DAY_ONE, false);

        } else if ("com.norletor.intent.CHECK_FOR_1_DAY_UPDATE".equals(action)) {
            Log.d("UpdateService", "Check for 1 day update");
            mUpdateManager.checkDayOneUpdate(true);
        } else if ("com.norletor.intent.SCHEDULE_REMOTE_UPDATE".equals(action)) {
            final InstallDelay updateDelay = InstallDelay.fromInteger(
                    intent.getIntExtra("update_delay",
                            InstallDelay.DELAY_NONE.toInteger()));
            Log.d("UpdateService", "schedule update from remote management: " + updateDelay);
            mUpdateManager.scheduleRemoteUpdate(updateDelay);

        } else if ("norletor.intent.action.BEFORE_AOSP_UPDATE".equals(action)) {
            Log.d("UpdateService", "Aosp update ready");
            final boolean wipeUserData = intent.getBooleanExtra("wipeUserData", false);
            final boolean updateFromUsb = intent.getBooleanExtra("usbUpdate", false);
            handleBeforeAospUpdate(wipeUserData, updateFromUsb);

        } else if ("com.norletor.kappsystemupdater.download_complete".equals(action)) {
            // A missing network extra becomes -1, which downloadUpdateComplete reports as None.
            final long startTimestamp = intent.getLongExtra("startTime", 0);
            final Object[] files = (Object[]) intent.getSerializableExtra("files");
            final int network = intent.getIntExtra("network", -1);

            // The files extra is read as Object[]; Arrays.copyOf builds a DownloadFileInfo[] of
            // the same length and throws ArrayStoreException if any element has another type.
            downloadUpdateComplete(startTimestamp, Arrays.copyOf(files, files.length, DownloadFileInfo[].class), network);

        } else if ("com.norletor.kappsystemupdater.download_failed".equals(action)) {
            final long startTimestamp = intent.getLongExtra("startTime", 0);
            final Object[] files = (Object[]) intent.getSerializableExtra("files");
            final int reason = intent.getIntExtra("reason", 0);

            downloadUpdateFailed(startTimestamp, Arrays.copyOf(files, files.length, DownloadFileInfo[].class), reason);

        } else if ("com.norletor.kappsystemupdater.AUTO_UPDATE_DOWNLOAD_TRIGGER".equals(action)) {
            Log.d("UpdateService", "check for auto update download available");
            mUpdateManager.checkForAutoDownload();

        } else if ("com.norletor.kappsystemupdater.AUTO_UPDATE_INSTALL_TRIGGER".equals(action)) {
            int responseCode = intent.getIntExtra("responseCode", 0);
            Log.d("UpdateService", "check for auto update install: " + responseCode);
            // Any responseCode other than 1, including a missing extra read as 0, passes true.
            mUpdateManager.checkForAutoUpdate(responseCode != 1);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // The device check comes last: it marks the device as attached, so it runs only when
            // its update is offered.
            if (device != null
                    && mBootCompleted
                    && (!mModel.isInitialUpdateApplied() || UpdateSettings.isEnableAutoFirmwareRecovery(mContext))
                    && !UpdateSettings.isUpdateDisabled(mContext)
                    && isUpgradableUsbDevice(device)
            ) {
                final DialogType type;
                // Before the initial update is applied the install runs with a progress dialog;
                // afterwards this point is reached only with auto firmware recovery enabled, and
                // the user is asked to confirm.
                if (mModel.isInitialUpdateApplied()) {
                    type = DialogType.CONFIRMATION;
                } else
                    type = DialogType.PROGRESS;
                mUpdateManager.installUpdate(
                        new UpdateInfo(type, UpdateRequester.INITIAL, null),
                        1000L);
            }
        }

        // Every intent handled here, including actions matched by no branch above, is also passed
        // to the installer.
        mUpdateInstaller.handleIntent(intent);
    }

    /**
     * Reports at most one downloaded-firmware event, for the first file whose component is 0, then
     * tells UpdateManager the download completed even when no such file was found.
     */
    private void downloadUpdateComplete(long startTime, DownloadFileInfo[] files, int network) {
        Log.d("UpdateService", "download complete: files count = " + files.length);
        for (DownloadFileInfo info : files) {
            // only the first AOSP component is reported
            if (info.component == 0) {
                String networkName = "None";
                // Connectivity types map to report labels: TYPE_WIFI gives Wi-Fi, TYPE_ETHERNET
                // gives Ethernet, and anything else, such as the default -1, stays None.
                switch (network) {
                    case ConnectivityManager.TYPE_WIFI: networkName = "Wi-Fi"; break;
                    case ConnectivityManager.TYPE_ETHERNET: networkName = "Ethernet"; break;
                }
                mReportSender.trackSystemDownloadedFirmware((AospVersion) info.version, startTime, networkName);
                break;
            }
        }
        mUpdateManager.downloadedCompleted();
    }

    private void downloadUpdateFailed(long startTime, DownloadFileInfo[] files, int reason) {
        Log.d("UpdateService", "download failed: files count = " + files.length + ", reason = " + reason);
        // The file list is only logged; just the reason reaches UpdateManager.
        mUpdateManager.downloadedFailed(reason);
    }

    /**
     * Queued intents are handled in arrival order; if any of them throws, the stack trace is
     * printed and the rest of the queue is discarded rather than retried.
     */
    private void processDeferredIntents() {
        Intent intent;
        try {
            Log.d("UpdateService", "processDeferredIntents");
            while ((intent = mDeferredIntents.poll()) != null) {
                handleIntent(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mDeferredIntents.clear();
        }
    }

    private void addDeferredIntent(@NonNull Intent intent) {
        final String action = intent.getAction();
        Log.d("UpdateService", "addDeferredIntent, action " + action);
        mDeferredIntents.offer(intent);
    }

    private void handlePowerStateOn(boolean status){
        // Only a false status while auto-update is enabled starts an update check attributed to
        // inactivity; a true status does nothing.
        if(!status && mUpdateManager.getAutoUpdateManager().isAutoUpdateEnabled()){
            mUpdateManager.checkForUpdate(UpdateRequester.INACTIVITY, false);
        }
    }

    private void handleBeforeAospUpdate(boolean wipeUserData, boolean isUsbUpdate) {
        // Only updates from USB clear the stored beta features, and only once onPanelDetected has
        // created the manager.
        if (isUsbUpdate && mBetaFeaturesManager != null) {
            mBetaFeaturesManager.clearUpdateBetaFeatures();
        }
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            // Fields are nulled after unregistering, so a second call, or a call before
            // registerReceivers, does nothing.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mLocalReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalReceiver);
            mLocalReceiver = null;
        }
    }

    private void registerListeners() {
        // Any change to the selected channel starts an update check as USER with true as its
        // second argument; onChange runs on the change-channel handler.
        ContentObserver observer = new ContentObserver(mChangeChannelHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                mUpdateManager.checkForUpdate(UpdateRequester.USER, true);
            }
        };

        // The observer is kept in mObserver so unregisterListeners removes the same instance.
        mModel.registerSelectedChannelObserver(mObserver = observer);
    }

    private void unregisterListeners() {
        if (mObserver != null) {
            mModel.unregisterSelectedChannelObserver(mObserver);
            mObserver = null;
        }
    }

    private void registerReceivers() {
        mReceiver = new UserActionReceiver();
        // UserActionReceiver is registered for global broadcasts, while LocalBroadcastReceiver
        // only sees broadcasts sent through LocalBroadcastManager in this process.
        mContext.registerReceiver(mReceiver, mReceiver.getIntentFilter());
        mLocalReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mLocalReceiver, mLocalReceiver.getIntentFilter());
    }

    /**
     * Returns true at most once per device type: for the first mic array matching the configured
     * VID and PID when hardware JSON is available and internal microphones are not unavailable, or
     * for the first NFC device with the given IDs when NFC is allowed. Because a match also sets
     * its flag, the caller checks this condition last.
     */
    private boolean isUpgradableUsbDevice(@NonNull UsbDevice device) {
        if (!mMicArrayDeviceAttached
                && PlatformConfig.isHwJsonAvailable()
                && !AudioSettings.STATUS_UNAVAILABLE.equals(AudioSettings.getInternalMicrophonesStatus()) // check if the mics are present
                && device.getVendorId() == MicArrayUsbProps.VID
                && device.getProductId() == MicArrayUsbProps.PID) {
            Log.i("UpdateService", "mic array usb device with upgradable firmware attached");
            mMicArrayDeviceAttached = true;
            return true;
        }
        if (!mNfcDeviceAttached
                && PlatformConfig.isHwJsonAvailable()
                && device.getVendorId() == 0x1FF7 && device.getProductId() == 0x0f5f
                && NfcUi.isAndroidNfcAllowed()
                && NfcUi.isFeatureAllowed(getApplicationContext())) {
            Log.i("UpdateService", "nfc usb device with upgradable firmware attached");
            mNfcDeviceAttached = true;
            return true;
        }
        return false;
    }

    private static final class MicArrayUsbProps {

        /**
         * Both IDs are resolved once, when this class is first used, from hardware configuration
         * keys.
         */
        public static final int VID = Hardware.intValue("audio.microphones.vid", Legacy.fallback(0x0));
        public static final int PID = Hardware.intValue("audio.microphones.pid", Legacy.fallback(0x0));

    }

    private class UserActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.d("UpdateService", "UserActionReceiver, onReceive " + intent.getAction());

                // A missing STATE_INFO reads as 0 and counts as disconnected; any other value,
                // such as 1 or 2, counts as connected.
                int state = intent.getIntExtra("STATE_INFO", 0);
                mUpdateManager.getInactivityManager().onAction(state == 0 ? Action.USER_DISCONNECTED : Action.USER_CONNECTED);
            }
        }

        public IntentFilter getIntentFilter() {
            return new IntentFilter("com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED");
        }
    }

    private class DownloadsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages 1 and 2 carry an UpdateJson in obj and are dropped while
            // mBetaFeaturesManager is still null; 2 also stores the JSON's version, and 3 requests
            // region mapping, whose result reaches the listener set in onCreate.
            switch (msg.what) {
                case 1:
                    Log.i("UpdateService", "DownloadsHandler: received MSG_UPDATE_JSON_LOADED");
                    if (mBetaFeaturesManager != null) {
                        final UpdateJson json = (UpdateJson) msg.obj;
                        mBetaFeaturesManager.checkAndUpdateBetaFeatures(json.json, json.channel);
                    }
                    break;
                case 2:
                    Log.i("UpdateService", "DownloadsHandler: received MSG_UPDATE_JSON_SAVE");
                    if (mBetaFeaturesManager != null) {
                        final UpdateJson json = (UpdateJson) msg.obj;
                        mBetaFeaturesManager.saveUpdateBetaFeatures(json.json, json.channel, (AospVersion) json.version);
                    }
                    break;
                case 3:
                    mRegionManager.requestRegionMapping();
                    break;
                default: Log.w("UpdateService", "DownloadsHandler: unexpected message"); break;
            }
        }
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching local broadcasts go through the same dispatch as service start intents but
            // without deferral, since this receiver is only registered after panel detection.
            handleIntent(intent);
        }

        public IntentFilter getIntentFilter() {
            // Five actions are accepted: the UI apply, cancel and restart requests, plus the
            // download complete and failed results.
            final IntentFilter filter = new IntentFilter("com.norletor.kappsystemupdater.ui.apply_update_request");
            filter.addAction("com.norletor.kappsystemupdater.ui.cancel_update_request");
            filter.addAction("com.norletor.kappsystemupdater.ui.apply_restart_request");
            filter.addAction("com.norletor.kappsystemupdater.download_complete");
            filter.addAction("com.norletor.kappsystemupdater.download_failed");
            return filter;
        }
    }
}
