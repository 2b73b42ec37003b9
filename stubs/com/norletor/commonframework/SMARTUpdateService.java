/*
 * Stand-in for the client of the board's system update service (a host): wake locks over
 * PowerManager, alarms over AlarmManager, and the update power manager's answers sent back as the
 * broadcasts that the installers wait for. Inactivity alarms run on the elapsed realtime clock, the
 * others on the wall clock. The update power state is the system property
 * sys.smart.update_power_state, which a run sets.
 */
package com.norletor.commonframework;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SMARTUpdateService {
    private static final String TAG = "SMARTUpdateService";
    private static final String ACTION_PREFIX = "com.android.server.smartfirmwareupdater.";
    private static SMARTUpdateService sInstance;

    private final Context mContext;
    private final Map<String, Long> mAlarms = new HashMap<>();
    private final Set<String> mElapsedAlarms = new HashSet<>();
    private boolean mBootUpdatesCompleted;
    private Boolean mBsqFirmwareReadable;

    private SMARTUpdateService(Context context) {
        mContext = context;
    }

    /** One per application. */
    public static synchronized SMARTUpdateService create(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SMARTUpdateService(context.getApplicationContext());
        }
        return sInstance;
    }

    public WakeLock newWakeLock(int levelAndFlags, String tag) {
        PowerManager pm = mContext.getSystemService(PowerManager.class);
        return new WakeLock(pm.newWakeLock(levelAndFlags == PowerManager.PARTIAL_WAKE_LOCK
                ? PowerManager.PARTIAL_WAKE_LOCK : PowerManager.SCREEN_BRIGHT_WAKE_LOCK, tag));
    }

    public boolean isUpdatePowerState() {
        return SystemProperties.getBoolean("sys.smart.update_power_state", false);
    }

    public synchronized boolean isBootUpdatesCompleted() {
        return mBootUpdatesCompleted;
    }

    public synchronized void sendBootUpdatesCompleted() {
        Log.i(TAG, "boot updates completed");
        mBootUpdatesCompleted = true;
    }

    /** The board takes the pending update and lets the install proceed. */
    public boolean sendPendingUpdate() {
        return answer("UPDATE_PROCEED", true);
    }

    public boolean sendPendingUserUpdate() {
        return answer("UPDATE_PROCEED", true);
    }

    /** The board reads the scaler firmware file when it is asked for. */
    public synchronized boolean sendBsqFirmwareUpdate(String updateFilename) {
        mBsqFirmwareReadable = new File(updateFilename).canRead();
        Log.i(TAG, "BSq firmware update " + updateFilename + " readable " + mBsqFirmwareReadable);
        return true;
    }

    /** After a scaler firmware request, proceeding flashes it and completes with its result. */
    public synchronized boolean sendUpdateProceed(boolean success) {
        Log.i(TAG, "update proceed " + success);
        if (mBsqFirmwareReadable != null) {
            final boolean flashed = success && mBsqFirmwareReadable;
            mBsqFirmwareReadable = null;
            return answer("UPDATE_COMPLETED", flashed);
        }
        return true;
    }

    public boolean sendUpdateCompleted(boolean success) {
        Log.i(TAG, "update completed " + success);
        SystemProperties.set("sys.smart.update_power_state", "false");
        return true;
    }

    /** Answers as the system does, from its own thread of control: the main looper here. */
    private boolean answer(String action, boolean status) {
        new Handler(Looper.getMainLooper()).post(() -> mContext.sendBroadcast(new Intent(ACTION_PREFIX + action)
                .putExtra("status", status).setPackage(mContext.getPackageName())));
        return true;
    }

    /**
     * Fires once delayMs have passed, on the elapsed realtime clock; a negative flags value keeps
     * an alarm already set.
     */
    public synchronized void setInactivityAlarm(int flags, int type, long delayMs, String tag, SMARTPendingIntent operation) {
        set(flags, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, tag, operation);
    }

    /** Fires at the wall clock time triggerAtMillis; a negative flags value keeps an alarm already set. */
    public synchronized void setAlarm(int flags, long triggerAtMillis, String tag, SMARTPendingIntent operation) {
        set(flags, AlarmManager.RTC_WAKEUP, triggerAtMillis, tag, operation);
    }

    private void set(int flags, int type, long triggerAt, String tag, SMARTPendingIntent operation) {
        if (flags < 0 && getAlarmScheduledTime(operation) >= 0) {
            return;
        }
        Log.i(TAG, "alarm " + tag + " at " + triggerAt);
        final String key = operation.getIntent().getAction();
        mAlarms.put(key, triggerAt);
        if (type == AlarmManager.ELAPSED_REALTIME_WAKEUP) mElapsedAlarms.add(key); else mElapsedAlarms.remove(key);
        mContext.getSystemService(AlarmManager.class).set(type, triggerAt, pending(operation));
    }

    public synchronized void cancelAlarm(SMARTPendingIntent operation) {
        mAlarms.remove(operation.getIntent().getAction());
        mContext.getSystemService(AlarmManager.class).cancel(pending(operation));
    }

    /** Time of the alarm in ms on its own clock, or -1 when none is set or it has fired. */
    public synchronized long getAlarmScheduledTime(SMARTPendingIntent operation) {
        final String key = operation.getIntent().getAction();
        final Long time = mAlarms.get(key);
        final long now = mElapsedAlarms.contains(key) ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
        return time != null && time > now ? time : -1;
    }

    private PendingIntent pending(SMARTPendingIntent operation) {
        return PendingIntent.getBroadcast(mContext, 0, operation.getIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static class WakeLock {
        private final PowerManager.WakeLock mWakeLock;

        WakeLock(PowerManager.WakeLock wakeLock) {
            mWakeLock = wakeLock;
            mWakeLock.setReferenceCounted(false);
        }

        public void acquire() {
            mWakeLock.acquire();
        }

        public void acquire(Handler handler, long timeoutMs) {
            mWakeLock.acquire();
            handler.postDelayed(this::release, timeoutMs);
        }

        public void release() {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }

        public boolean isHeld() {
            return mWakeLock.isHeld();
        }

        public void setHeldState(boolean held) {
            if (held) acquire(); else release();
        }
    }
}
