/*
 * Picks the installer that applies an update on the running board. Each iQ model has its own
 * installer class, and only IQH811 also receives the DayOneUpdateManager. All other models fall to
 * the AMX0 installers, where the panel type from the supplied settings chooses between the BSq
 * variant and the generic one. Context, report sender, day-one manager, updater model and handler
 * are fixed at construction, while settings come with each call and reach only the two AMX0
 * installers.
 */
package com.norletor.kappsystemupdater.factories;

import android.content.Context;
import android.os.Handler;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;

import com.norletor.kappsystemupdater.installers.AMX0BsqUpdateInstaller;
import com.norletor.kappsystemupdater.installers.AMX0UpdateInstaller;
import com.norletor.kappsystemupdater.installers.IQH811UpdateInstaller;
import com.norletor.kappsystemupdater.installers.IQM995UpdateInstaller;
import com.norletor.kappsystemupdater.installers.IQV811UpdateInstaller;
import com.norletor.kappsystemupdater.installers.IUpdateInstaller;
import com.norletor.kappsystemupdater.interfaces.IReportSender;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.managers.DayOneUpdateManager;

public class UpdateInstallerFactory {
    @NonNull
    private final Context mContext;
    @NonNull
    private final IReportSender mReportSender;
    /**
     * Passed on only to the IQH811 installer, never to the other models' installers.
     */
    @NonNull
    private final DayOneUpdateManager mDayOneUpdateManager;
    @NonNull
    private final IUpdaterModel mModel;
    @NonNull
    private final Handler mHandler;

    public UpdateInstallerFactory(
            @NonNull final Context ctx,
            @NonNull final IReportSender reportSender,
            @NonNull final DayOneUpdateManager dayOneUpdateManager,
            @NonNull final IUpdaterModel model,
            @NonNull final Handler handler
    ) {
        mContext = ctx;
        mReportSender = reportSender;
        mDayOneUpdateManager = dayOneUpdateManager;
        mModel = model;
        mHandler = handler;
    }

    /**
     * The settings argument is read only in the default branch; the iQ cases ignore it.
     */
    public IUpdateInstaller getInstaller(final ISMARTSettings settings) {
        IUpdateInstaller installer;
        switch (SMARTBuild.MODEL) {
            case iQH811:
                installer = new IQH811UpdateInstaller(
                        mContext,
                        mReportSender,
                        mModel,
                        mHandler,
                        mDayOneUpdateManager
                );
                break;
            case iQM995:
                installer = new IQM995UpdateInstaller(
                        mContext,
                        mReportSender,
                        mModel,
                        mHandler
                );
                break;
            case iQV811:
                installer = new IQV811UpdateInstaller(
                        mContext,
                        mReportSender,
                        mModel,
                        mHandler
                );
                break;
            default:
                // The comparison is exact and case-sensitive, so any other value, for example bsq,
                // selects the generic AMX0 installer.
                if (settings.getPanelType().equals("BSq")) {
                    installer = new AMX0BsqUpdateInstaller(
                            mContext,
                            settings,
                            mReportSender,
                            mModel,
                            mHandler
                    );
                } else {
                    installer = new AMX0UpdateInstaller(
                            mContext,
                            settings,
                            mReportSender,
                            mModel,
                            mHandler
                    );
                }
                break;
        }
        return installer;
    }
}
