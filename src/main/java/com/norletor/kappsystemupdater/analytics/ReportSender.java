/*
 * Reports firmware-update lifecycle events to Mixpanel through MixPanelWrapper: download finished,
 * install started, install failed, install completed and update skipped. The constructor
 * initializes the wrapper's common data, and every tracking method then funnels into track with a
 * string-resource event id and resource-keyed property pairs. Install events add the current
 * date-time from MixPanelFormatter and pair the running build version with the package version.
 * buildPrefixedVersion adds an "iQ " prefix only to AospVersion values.
 */
package com.norletor.kappsystemupdater.analytics;

import android.content.Context;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.norletor.kappiq.analytics.MixPanelFormatter;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.R;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.Version;

import java.util.Calendar;

public final class ReportSender implements IReportSender {

    private static final String TAG = ReportSender.class.getSimpleName();
    /**
     * Debug logging happens only when both the general log flag and the reporting flag are set in
     * the build.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_REPORTING;

    @NonNull
    private final Context mContext;

    /**
     * Constructor
     *
     * @param context Context
     */
    public ReportSender(@NonNull final Context context) {
        mContext = context;
        // Initialize MixPanel
        Log.i(TAG, "Initialize Mixpanel");
        // The constructor runs this, so it happens before any event can be tracked through this
        // instance.
        MixPanelWrapper.initializeCommonData(context);
    }

    /**
     * This method tracks events with mixpanel API.
     *
     * @param eventId         is mandatory.
     * @param dynamicamPorams is zero or more properties for event.
     */
    public void track(int eventId, Pair<Integer, Object>... dynamicamPorams) {
        // Event ids and property keys are string resource ids, and the property values are passed
        // through unchanged.
        MixPanelWrapper.track(mContext, eventId, dynamicamPorams);
    }

    /**
     * IReportSender implementation
     */
    @Override
    public void trackSystemStartUpdateFirmware(@NonNull final Version updatePackageVersion, boolean isUsbUpdate) {
        if (DEBUG) {
            Log.d(TAG, "trackSystemStartUpdateFirmware: " + updatePackageVersion.toString());
        }
        // Calendar.getInstance() uses the device's default time zone, so the reported date-time is
        // local time.
        Calendar cal = Calendar.getInstance();
        String today = MixPanelFormatter.formatDateTime(cal.getTime());
        // The running build is reported as the previous firmware because the new package has not
        // been installed yet.
        track(R.string.mpevent_system_fw_update_started,
                Pair.create(R.string.mpevent_param_fw_new_version, buildPrefixedVersion(updatePackageVersion)),
                Pair.create(R.string.mpevent_param_fw_install_source, isUsbUpdate ? "USB" : "OTA"),
                Pair.create(R.string.mpevent_param_fw_prev, SMARTBuild.BUILD_VERSION),
                Pair.create(R.string.mpevent_param_fw_install_date, today));
    }

    @Override
    public void trackSystemFailedUpdateFirmware(@NonNull final Version updatePackageVersion, int reason) {
        if (DEBUG) {
            Log.d(TAG, "trackSystemFailedUpdateFirmware: " + updatePackageVersion.toString());
        }
        Calendar cal = Calendar.getInstance();
        String today = MixPanelFormatter.formatDateTime(cal.getTime());
        // The failure reason is sent as the raw integer, with no mapping to text.
        track(R.string.mpevent_system_fw_update_failed,
                Pair.create(R.string.mpevent_param_fw_new_version, buildPrefixedVersion(updatePackageVersion)),
                Pair.create(R.string.mpevent_param_fw_prev, SMARTBuild.BUILD_VERSION),
                Pair.create(R.string.mpevent_param_fw_install_error, reason),
                Pair.create(R.string.mpevent_param_fw_install_date, today));

    }

    @Override
    public void trackSystemCompleteUpdateFirmware(@NonNull final AospVersion previousVersion) {
        if (DEBUG) {
            Log.d(TAG, "trackSystemCompleteUpdateFirmware: " + previousVersion.toString());
        }
        Calendar cal = Calendar.getInstance();
        String today = MixPanelFormatter.formatDateTime(cal.getTime());
        // After completion the running build is the newly installed version, so the caller
        // supplies the version that was replaced.
        track(R.string.mpevent_system_fw_updated,
                // Installed version name
                Pair.create(R.string.mpevent_param_fw_latest_installed, SMARTBuild.BUILD_VERSION),
                Pair.create(R.string.mpevent_param_fw_prev, buildPrefixedVersion(previousVersion)),
                Pair.create(R.string.mpevent_param_fw_install_date, today));
    }

    @Override
    public void trackSystemDownloadedFirmware(@NonNull final AospVersion updatePackageVersion, final long startTime, final String networkType) {
        if (DEBUG) {
            Log.d(TAG, "trackSystemDownloadedFirmware: " + updatePackageVersion.toString() + ", start time = " + startTime);
        }
        // This is elapsed whole seconds, and integer division truncates: a startTime 2,500 ms
        // before now gives 2. It assumes startTime was taken from System.currentTimeMillis().
        final Long downloadTime = (System.currentTimeMillis() - startTime) / 1000;
        track(R.string.mpevent_system_fw_downloaded,
                Pair.create(R.string.mpevent_param_fw_download_ver, buildPrefixedVersion(updatePackageVersion)),
                // Download type
                Pair.create(R.string.mpevent_param_fw_download_method, networkType),
                // Download time
                Pair.create(R.string.mpevent_param_fw_download_time, downloadTime));
    }

    @Override
    public void trackUpdateSkipped() {
        if (DEBUG) {
            Log.d(TAG, "trackUpdateSkipped");
        }
        // A skipped update records only the version that stays installed.
        track(R.string.mpevent_system_fw_update_skipped,
                Pair.create(R.string.mpevent_param_fw_existing_ver, SMARTBuild.BUILD_VERSION));
    }

    @NonNull
    private static String buildPrefixedVersion(@NonNull final Version version) {
        // Example: an AospVersion whose toString() is "1.2.3" is reported as "iQ 1.2.3", while any
        // other Version reports its toString() unchanged.
        if (version instanceof AospVersion) {
            return "iQ " + version.toString();
        }
        return version.toString();
    }
}
