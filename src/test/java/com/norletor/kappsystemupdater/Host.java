package com.norletor.kappsystemupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.SMARTBoardService;
import android.os.SMARTSettingsGen5Service;
import android.os.SMARTSettingsService;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.recovery.RecoverySystem;
import com.norletor.kappsystemupdater.beta.BetaFeaturesProvider;
import com.norletor.kappsystemupdater.beta.BetaFeaturesSettingsProvider;
import com.norletor.kappsystemupdater.provider.UpdateProvider;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.wolo.firmwareupdate.WoloFirmwareUpdateService;
import com.wolo.service.WoloAM40Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part of a run under Robolectric, as a board's system does it for the app: it starts
 * the services and activities the app asks for, runs the download manager's requests, and idles
 * the main looper. The shadows below give what Robolectric lacks: a network for the app's uid and
 * a download manager that filters by status.
 */
public final class Host {
    public static final String PACKAGE = "com.norletor.kappsystemupdater";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
    /** The class of every activity of the app that the host has started, also those finished since. */
    public final List<String> started = new ArrayList<>();
    /** Every intent the app started outside itself, such as the command bar service. */
    public final List<Intent> hostRequests = new ArrayList<>();

    /** The board's services that the app looks up by name or binds. */
    public final SMARTBoardService boardService = new SMARTBoardService();
    public final WoloFirmwareUpdateService firmwareUpdateService = new WoloFirmwareUpdateService();
    private static volatile Host sCurrent;

    /** The board's clocks run in real time, also while the app blocks the main thread. */
    public Host() {
        sCurrent = this;
        final Thread clock = new Thread(() -> {
            while (sCurrent == this) {
                ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "host clock");
        clock.setDaemon(true);
        clock.start();
        RecoverySystem.sRequests.clear();
        MixPanelWrapper.sEvents.clear();
        HostDownloadManager.sManagers.clear();
        final ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("SMARTBoardService", boardService);
        context.setSystemService("SMARTSettingsService", new SMARTSettingsService());
        context.setSystemService("SMARTSettingsGen5Service", new SMARTSettingsGen5Service());
        bindable(new ComponentName("com.wolo.firmwareupdate", "com.wolo.firmwareupdate.WoloFirmwareUpdateService"),
                firmwareUpdateService);
        bindable(new ComponentName("com.wolo.service", "com.wolo.service.WoloAM40Service"), new WoloAM40Service());
        installResourcePackage("com.norletor.app.PanelGraphic");
    }

    /**
     * Installs a package of this name whose resources are the stand-in package that the build
     * makes from stubs/panelgraphic.
     */
    public void installResourcePackage(String packageName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "target/panelgraphic.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public Host setProperty(String key, String value) {
        SystemProperties.set(key, value);
        return this;
    }

    private void bindable(ComponentName component, IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, service);
    }

    /**
     * The board the app runs on. Its providers start again, as they do when the board boots, so
     * that they read this board.
     */
    public Host board(ModelType model, String panelType, String version) {
        setProperty("ro.com.norletor.model", model.name()).setProperty("ro.com.norletor.panel_type", panelType);
        SMARTBuild.MODEL = model;
        SMARTBuild.BUILD_VERSION_WITHOUT_PREFIX = version;
        SMARTBuild.BUILD_VERSION = "iQ " + version;
        Robolectric.setupContentProvider(UpdateProvider.class, "com.norletor.kappsystemupdater.updater_provider");
        Robolectric.setupContentProvider(BetaFeaturesProvider.class, "com.norletor.kappsystemupdater.beta");
        Robolectric.setupContentProvider(BetaFeaturesSettingsProvider.class, "com.norletor.kappsystemupdater.beta_settings");
        return this;
    }

    /** The setup wizard has finished: its welcome screen is disabled. */
    public Host setupWizardDone() {
        app.getPackageManager().setComponentEnabledSetting(new ComponentName("com.norletor.smartsetupwizard",
                        "com.norletor.smartsetupwizard.pages.welcomescreen.WelcomeScreenActivity"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        return this;
    }

    public Host broadcast(Intent intent) {
        app.sendBroadcast(intent);
        return this;
    }

    public Host boot() {
        return broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(PACKAGE));
    }

    /**
     * The board shuts down: the app's components are destroyed and its work that is still running
     * ends, so none of it reaches the next board.
     */
    public void shutdown() {
        for (ActivityController<? extends Activity> controller : activities.values()) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        ShadowLooper.idleMainLooper();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A worker still busy with the app's work; idle ones wait in a queue.
            if (thread.getKey().getName().matches("install|ota|usb|updater") && Arrays.stream(thread.getValue())
                    .anyMatch(frame -> frame.getClassName().startsWith("com.norletor"))) {
                thread.getKey().interrupt();
                try {
                    thread.getKey().join(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        sCurrent = null;
    }

    /** Does the host's part until the condition holds; false when it still doesn't after timeoutMs. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        final long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Moves the board's clocks on by ms, so the app's timers and delayed work come due. */
    public void advance(long ms) {
        ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS);
        step();
    }

    /**
     * The board's network of this type (a ConnectivityManager.TYPE_*) connects: it becomes the
     * active network, the system announces it, and a Wi-Fi picker that an activity of the app
     * opened returns to it.
     */
    public void connect(int type) {
        final NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        final ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(type, network);
        connectivity.setActiveNetworkInfo(network);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities.values())) {
            final ShadowActivity.IntentForResult picker = type == ConnectivityManager.TYPE_WIFI
                    ? shadowOf(controller.get()).getNextStartedActivityForResult() : null;
            if (picker != null && "android.net.wifi.PICK_WIFI_NETWORK".equals(picker.intent.getAction())) {
                shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, null);
            }
        }
        step();
    }

    /** Fires the alarms the app set for this action, as the alarm manager does when they come due. */
    public void fireAlarms(String action) {
        fireAlarms(alarm -> action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()));
    }

    private void fireAlarms(Predicate<ShadowAlarmManager.ScheduledAlarm> which) {
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && which.test(alarm)) {
                alarms.fireAlarm(alarm);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public void step() {
        ShadowLooper.idleMainLooper();
        // Robolectric hands the started activities back newest first, the services oldest first;
        // the system starts them in order.
        final List<Intent> services = new ArrayList<>();
        final List<Intent> activities = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) services.add(intent);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) activities.add(0, intent);
        services.forEach(this::startService);
        activities.forEach(this::startActivity);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(this.activities.values())) {
            if (controller.get().isFinishing()) {
                this.activities.values().remove(controller);
                controller.pause().stop().destroy();
            }
        }
        HostDownloadManager.transfer(app);
        fireAlarms(alarm -> alarm.triggerAtTime <= (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP
                ? SystemClock.elapsedRealtime() : System.currentTimeMillis()));
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        final ComponentName component = intent.getComponent();
        if (component == null || !PACKAGE.equals(component.getPackageName())) {
            hostRequests.add(intent);
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            controller = Robolectric.buildService(classOf(component, Service.class), intent).create();
            services.put(component.getClassName(), controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void startActivity(Intent intent) {
        final ComponentName component = intent.getComponent();
        if (component == null || !PACKAGE.equals(component.getPackageName())) {
            hostRequests.add(intent);
            return;
        }
        started.add(component.getClassName());
        ActivityController<? extends Activity> controller = activities.get(component.getClassName());
        if (controller != null && !controller.get().isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            // The top activity is paused for its new intent, and resumed unless it finishes.
            controller.pause().newIntent(intent);
            if (!controller.get().isFinishing()) controller.resume();
        } else {
            if (controller != null) controller.pause().stop().destroy();
            activities.put(component.getClassName(), Robolectric.buildActivity(classOf(component, Activity.class), intent).setup());
        }
    }

    private static <T> Class<? extends T> classOf(ComponentName component, Class<T> type) {
        try {
            return Class.forName(component.getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible text of the windows on screen: the activities' and the dialogs added to the window manager. */
    public List<String> screenTexts() {
        final List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) texts.addAll(texts(root));
        }
        return texts;
    }

    public static List<String> texts(View root) {
        final List<String> texts = new ArrayList<>();
        for (TextView view : textViews(root)) {
            if (view.getText().length() > 0) texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Clicks the shown view with this text, as the user does; a row of a list is picked through
     * its list. False when none shows it.
     */
    public boolean click(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            for (TextView view : root.isShown() ? textViews(root) : new ArrayList<TextView>()) {
                if (text.contentEquals(view.getText())) {
                    if (view.getParent() instanceof ListView) {
                        final ListView list = (ListView) view.getParent();
                        final int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    } else {
                        view.performClick();
                    }
                    step();
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown view with this id, or null. */
    public View view(int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            final View view = root.isShown() ? root.findViewById(id) : null;
            if (view != null) return view;
        }
        return null;
    }

    private static List<TextView> textViews(View view) {
        final List<TextView> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return views;
        if (view instanceof TextView) views.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Broadcasts that the app sends from its own threads are handed to the main looper, where the
     * system's broadcast queue delivers them one at a time.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContextImpl extends ShadowContextImpl {
        @RealObject
        private Context mContext;

        private static void onMainLooper(Runnable send) {
            if (Looper.myLooper() == Looper.getMainLooper()) send.run();
            else new Handler(Looper.getMainLooper()).post(send);
        }

        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            onMainLooper(() -> super.sendBroadcast(intent));
        }

        @Implementation
        @Override
        protected void sendBroadcastAsUser(Intent intent, UserHandle user) {
            onMainLooper(() -> super.sendBroadcastAsUser(intent, user));
        }

        /**
         * An ordered broadcast reaches its receivers in turn, each delivery with its own result,
         * and then its result receiver, on the main looper. Robolectric's ordered delivery gives a
         * receiver its result when the broadcast is sent, so that a broadcast still queued for the
         * same receiver took that result and finished it.
         */
        @Implementation
        @Override
        protected void sendOrderedBroadcastAsUser(Intent intent, UserHandle user, String permission,
                BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
            onMainLooper(() -> {
                super.sendBroadcastAsUser(intent, user);
                if (resultReceiver != null) {
                    new Handler(Looper.getMainLooper()).post(() -> resultReceiver.onReceive(mContext, intent));
                }
            });
        }
    }

    /** Observers hear a change whatever user the notifying URI names, as the system's content service does. */
    @Implements(ContentResolver.class)
    public static class HostContentResolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer) {
            super.notifyChange(ContentProvider.getUriWithoutUserId(uri), observer);
        }
    }

    /** A network for the app's uid, as the board's connectivity service gives it. */
    @Implements(ConnectivityManager.class)
    public static class HostConnectivityManager extends ShadowConnectivityManager {
        @Implementation
        protected Network getActiveNetworkForUid(int uid, boolean ignoreBlocked) {
            return getActiveNetworkInfo() != null && getActiveNetworkInfo().isConnected() ? getActiveNetwork() : null;
        }
    }

    /** Connections of a network go out through this machine's own network. */
    @Implements(Network.class)
    public static class HostNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    /**
     * The download manager: a query honours its status filter, and transfer fetches each pending
     * request into its destination and reports it done, as the system's download service does.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        private static final List<HostDownloadManager> sManagers = new CopyOnWriteArrayList<>();
        private final List<Long> mIds = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            final long id = super.enqueue(request);
            mIds.add(id);
            if (!sManagers.contains(this)) sManagers.add(this);
            return id;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            final Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
            final MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                final DownloadManager.Request request = getRequest(id);
                if (request == null) continue;
                final ShadowRequest r = Shadow.extract(request);
                final int status = r.getStatus() == 0 ? DownloadManager.STATUS_PENDING : r.getStatus();
                if (statusFlags == null || (status & statusFlags) != 0) {
                    cursor.addRow(new Object[]{id, status, 0, r.getBytesSoFar(), r.getTotalSize()});
                }
            }
            return cursor;
        }

        static void transfer(Application app) {
            for (HostDownloadManager manager : sManagers) {
                for (long id : manager.mIds) {
                    final DownloadManager.Request request = manager.getRequest(id);
                    if (request == null) {
                        manager.mIds.remove(id);
                        continue;
                    }
                    final ShadowRequest shadowRequest = Shadow.extract(request);
                    if (shadowRequest.getStatus() != 0 && shadowRequest.getStatus() != DownloadManager.STATUS_PENDING) {
                        continue;
                    }
                    long size = fetch(shadowRequest.getUri().toString(), new File(shadowRequest.getDestination().getPath()));
                    if (size >= 0) {
                        shadowRequest.setTotalSize(size);
                        shadowRequest.setBytesSoFar(size);
                        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    } else {
                        shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
                    }
                    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                }
            }
        }

        private static long fetch(String url, File destination) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200) return -1;
                destination.getParentFile().mkdirs();
                long size = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; size += n) {
                        out.write(buffer, 0, n);
                    }
                }
                return size;
            } catch (IOException e) {
                return -1;
            }
        }
    }
}
