/*
 * Receives wrapped intents as a started service and forwards USB-storage-mounted events to an
 * update manager, but only once the panel type is known. onCreate builds the settings from a panel
 * detector and subscribes this service for the panel type. Until onPanelDetected fires, incoming
 * intents are queued in arrival order. onPanelDetected then creates the manager from those
 * settings and replays the queue. onDestroy shuts the manager down and closes the settings.
 */
package com.norletor.kappsystemupdater.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.factories.PanelDetectionFactory;
import com.norletor.kappsystemupdater.factories.UsbUpdateManagerFactory;
import com.norletor.kappsystemupdater.interfaces.IPanelDetection;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUsbUpdateManager;
import com.norletor.kappsystemupdater.utils.SMARTSettings;

import java.util.LinkedList;

@SuppressWarnings("JavadocReference")
public final class UsbService extends Service implements IPanelDetection.Callback {
    /**
     * FIFO queue of unwrapped intents that arrived before detection, guarded by its own lock both
     * when adding and when draining.
     */
    private final LinkedList<Intent> mDeferredIntents = new LinkedList<>();
    private ISMARTSettings mSettings;
    /**
     * Stays null until onPanelDetected, and handleIntent calls into it, so intents may only be
     * dispatched after detection.
     */
    private IUsbUpdateManager mUsbUpdateManager;
    private Context mContext;
    /**
     * Switches onStartCommand from queueing to direct dispatch, and is set only after the queue
     * has been drained.
     */
    private boolean mPanelDetected = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mContext = getApplicationContext();

        //noinspection deprecation
        final PanelDetectionFactory panelDetectionFactory = new PanelDetectionFactory(mContext);
        mSettings = new SMARTSettings(mContext, panelDetectionFactory.create());
        // Subscribing passes this service as the callback, so onPanelDetected is the one place
        // where the manager gets created.
        mSettings.subscribeForPanelType(this);
    }

    @Override
    public int onStartCommand(@Nullable final Intent argsIntent, final int flags, final int startId) {
        if (argsIntent != null) {
            // The real action travels as a Parcelable extra under "intent"; a null start intent,
            // or one without that extra, does nothing.
            final Intent intent = argsIntent.getParcelableExtra(EXTRA_ACTION_INTENT);
            if (intent != null) {
                if (mPanelDetected) {
                    handleIntent(intent);
                } else {
                    // Intents arriving before the panel type is known are replayed in onPanelDetected
                    addDeferredIntent(intent);
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // its process is killed, and the in-memory queue is lost then.
        return START_NOT_STICKY;
    }

    @Override
    public void onPanelDetected() {
        final UsbUpdateManagerFactory usbUpdateManagerFactory = new UsbUpdateManagerFactory(mContext);
        // The manager must exist before the replay below, because each replayed mount intent calls
        // into it.
        mUsbUpdateManager = usbUpdateManagerFactory.getManager(mSettings);
        processDeferredIntents();
        mPanelDetected = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The manager is null if the panel was never detected, so shutdown is skipped in that
        // case.
        if (mUsbUpdateManager != null) {
            mUsbUpdateManager.shutDown();
        }
        if (mSettings != null) {
            // A failure to close is logged rather than thrown, so super.onDestroy still runs.
            try {
                mSettings.close();
            } catch (final Exception e) {
                Log.e(TAG, "Failed close smart settings", e);
            }
        }
        super.onDestroy();
    }

    private void handleIntent(@NonNull final Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "handleIntent, action " + action);

        // Only the mount action with a non-null storage-path extra reaches the manager; any other
        // action is logged and dropped.
        if (USB_STORAGE_MOUNTED_ACTION.equals(action)) {
            final String diskPath = intent.getStringExtra(EXTRA_STORAGE_PATH);
            if (diskPath != null) {
                Log.d(TAG, "usb drive inserted: " + diskPath);
                mUsbUpdateManager.onUsbDrivePlugged(diskPath);
            }
        }
    }

    private void addDeferredIntent(@NonNull final Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "addDeferredIntent, action " + action);

        synchronized (mDeferredIntents) {
            mDeferredIntents.offer(intent);
        }
    }

    private void processDeferredIntents() {
        Log.d(TAG, "processDeferredIntents");
        synchronized (mDeferredIntents) {
            try {
                Intent deferredIntent;
                // poll takes from the head, so intents replay in arrival order: mounts of drive A
                // then drive B reach the manager as A then B.
                while ((deferredIntent = mDeferredIntents.poll()) != null) {
                    handleIntent(deferredIntent);
                }
            } catch (final Exception e) {
                Log.e(TAG, "Failed process deferred intent: ", e);
                // After one failure the rest of the queue is discarded, not retried.
                mDeferredIntents.clear();
            }
        }
    }

    private final static String TAG = UsbService.class.getSimpleName();
    private static final String USB_STORAGE_MOUNTED_ACTION = "com.norletor.intent.USB_STORAGE_MOUNTED";
    private static final String EXTRA_STORAGE_PATH = "storage-path";
    private static final String EXTRA_ACTION_INTENT = "intent";
}
