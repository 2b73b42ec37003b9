/*
 * Runs the app once under Robolectric the way a board starts it, driven by system properties
 * instead of assertions. It sets up the board, boots it against a local update server served from
 * a folder, and replays a list of steps. After each step it prints the updater's status, the
 * system requests made and any new dialog window, which it also saves as a PNG under
 * target/screens. start does the setup and the loop, run parses one step, report prints a step's
 * result and saveScreen draws a window. The shown list and the two counters carry across steps, so
 * each host request is printed once, and each window once while it stays open.
 */
package com.norletor.kappsystemupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.commonframework.recovery.RecoverySystem;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import updateserver.UpdateServer;

/**
 * Starts the app as a board does, from the boot broadcast, and prints what it does. Options are
 * system properties (see the README): app.model, app.panel, app.version, app.wizardDone,
 * app.props, app.options, app.network, app.server and app.steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Host host = new Host();
    /**
     * Screens are written here, relative to the working directory.
     */
    private final File screens = new File("target/screens");
    /**
     * Windows already printed; after each step it is trimmed to the open windows, so a window that
     * closes and shows again is printed again.
     */
    private final List<View> shown = new ArrayList<>();
    /**
     * Numbers the PNG files in the order the screens appear, starting at 01.
     */
    private int screenCount;
    /**
     * How many of host.hostRequests have been printed; each report prints only the newer ones.
     */
    private int hostRequestCount;

    @Test
    public void start() throws IOException {
        // The real stderr is kept so that lines which pass the filter still reach it.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                // Bytes collect until a newline, and only then is the whole line printed or
                // dropped.
                line.write(b);
                if (b != '\n') return;
                // Robolectric reports each broadcast it delivers; the run's own output is enough.
                if (!line.toString().startsWith("Intent = ")) err.print(line);
                line.reset();
            }
        }, true));
        // app.props and app.options are comma-separated key=value lists: props become host
        // properties, options become board settings.
        pairs("app.props", host::setProperty);
        pairs("app.options", SMARTBoardSettings.create(host.app)::setOption);
        // Any app.network value except "true" (in any case) removes the active network; when unset
        // it defaults to true.
        if (!Boolean.parseBoolean(System.getProperty("app.network", "true"))) {
            shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        // The defaults give an AM40 Gen5 board on 1.0.0.
        host.board(ModelType.fromName(System.getProperty("app.model", "AM40")), System.getProperty("app.panel", "Gen5"),
                System.getProperty("app.version", "1.0.0"));
        // Setup counts as done unless app.wizardDone is set to something other than "true".
        if (Boolean.parseBoolean(System.getProperty("app.wizardDone", "true"))) host.setupWizardDone();
        // The server serves the app.server folder and closes once the steps end; its address
        // reaches the app through persist.update.local.host before boot.
        try (UpdateServer server = new UpdateServer(new File(System.getProperty("app.server", "stubs/updateserver/example")))) {
            host.setProperty("persist.update.local.host", server.getHost());
            screens.mkdirs();
            // Boot is reported like a step, so its status and screens print first.
            report("boot", () -> host.boot());
            // app.steps is split on semicolons with blank entries dropped: "send:X;wait:1000" runs
            // two steps.
            for (String step : split(System.getProperty("app.steps", ""), ";")) {
                report(step, () -> run(step));
            }
            System.out.println("update server requests: " + server.getRequests());
        }
        // These lists are printed after the server closes and cover the whole run.
        System.out.println("analytics events: " + MixPanelWrapper.sEvents);
        System.out.println("recovery: " + RecoverySystem.sRequests);
        System.out.println("reboots: " + shadowOf(host.app.getSystemService(PowerManager.class)).getRebootReasons());
    }

    /**
     * A step: send:ACTION[,key=text|key:int=N|key:long=N|key:bool=B]..., click:TEXT, wait:MS,
     * alarm:ACTION or network:wifi|ethernet.
     */
    private void run(String step) {
        // The verb is the text before the first colon and the argument everything after it, so
        // "click:Time: 5" keeps its later colon; a step without a colon throws from substring.
        final String verb = step.substring(0, step.indexOf(':'));
        final String argument = step.substring(step.indexOf(':') + 1);
        switch (verb) {
            case "send":
                // Extras follow the action after commas: "send:A,n:int=5,on:bool=true,name=x" puts
                // int n=5, boolean on=true and string name=x. Because of that split, no extra can
                // hold a comma.
                final List<String> parts = split(argument, ",");
                // setPackage limits the broadcast to the app under test.
                final Intent intent = new Intent(parts.get(0)).setPackage(Host.PACKAGE);
                for (String extra : parts.subList(1, parts.size())) {
                    // The key ends at the first '=', so a text value may itself contain '='.
                    final String key = extra.substring(0, extra.indexOf('='));
                    final String value = extra.substring(extra.indexOf('=') + 1);
                    // The type suffix is cut off by its length: ":int" is 4 characters, ":long"
                    // and ":bool" are 5.
                    if (key.endsWith(":int")) intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                    else if (key.endsWith(":long")) intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
                    else if (key.endsWith(":bool")) intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
                    else intent.putExtra(key, value);
                }
                host.broadcast(intent);
                break;
            case "click":
                // A missing text is printed rather than thrown, so the later steps still run.
                if (!host.click(argument)) System.out.println("  nothing shows \"" + argument + "\"");
                break;
            case "wait":
                // wait takes milliseconds, as the step syntax gives.
                host.advance(Long.parseLong(argument));
                break;
            case "network":
                // Any network argument other than "wifi" connects Ethernet.
                host.connect(argument.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_ETHERNET);
                break;
            case "alarm":
                host.fireAlarms(argument);
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /**
     * Runs one step, then lets the host run app.stepMs milliseconds (4000 by default) so the
     * step's jobs can finish before anything is printed.
     */
    private void report(String step, Runnable action) throws IOException {
        System.out.println("> " + step);
        action.run();
        host.run(Long.getLong("app.stepMs", 4000));
        final UpdateStatus status = UpdateSettings.getUpdaterStatus(host.app);
        System.out.println("  updater: " + status.state + " (was " + status.prevState + "), check " + status.checkUpdateStatus
                + ", download " + status.downloadingStatus + ", progress " + status.progress + ", system "
                + status.systemVersion + ", firmware " + status.firmwareVersions + ", checked at " + status.checkUpdateTime);
        // Only the requests added since the last report are printed, and the counter then moves to
        // the end of the list.
        for (Intent intent : host.hostRequests.subList(hostRequestCount, host.hostRequests.size())) {
            System.out.println("  asked the system for: " + intent + " " + intent.getExtras());
        }
        hostRequestCount = host.hostRequests.size();
        final List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (View window : windows) {
            // An activity's own window is transparent; its screen is the dialog window it adds.
            if (!shown.contains(window) && window.isShown() && !Host.texts(window).isEmpty()) {
                saveScreen(window);
            }
        }
        // Dropping closed windows lets one that shows again be printed again.
        shown.retainAll(windows);
    }

    /**
     * Names a window after the activity whose decor view it is, and otherwise after its context's
     * class; if more than one activity matches, the last one wins.
     */
    private void saveScreen(View window) throws IOException {
        shown.add(window);
        String name = window.getContext().getClass().getSimpleName();
        for (ActivityController<? extends Activity> activity : host.activities.values()) {
            if (activity.get().getWindow().getDecorView() == window) name = activity.get().getClass().getSimpleName();
        }
        // The third screen, from RestartActivity, becomes 03-RestartActivity.png; the count rises
        // even when no file is written.
        final File file = new File(screens, String.format("%02d-%s.png", ++screenCount, name));
        System.out.println("  screen " + name + ": " + Host.texts(window) + " -> " + file);
        // A window without a size cannot back a bitmap, so only its texts are printed.
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                // The quality of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Hands each key=value of this option's comma-separated list to the action. */
    private static void pairs(String option, BiConsumer<String, String> action) {
        for (String pair : split(System.getProperty(option, ""), ",")) {
            // A pair without '=' throws from substring; the value is everything after the first
            // '='.
            action.accept(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
    }

    /**
     * Splits text, trims each part and drops blank ones, so an empty option gives an empty list
     * and "a, ,b" gives [a, b].
     */
    private static List<String> split(String text, String separator) {
        final List<String> parts = new ArrayList<>();
        for (String part : text.split(separator)) {
            if (!part.trim().isEmpty()) parts.add(part.trim());
        }
        return parts;
    }
}
