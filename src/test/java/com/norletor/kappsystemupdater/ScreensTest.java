/*
 * Opens each of the app's screens on a simulated board and checks the texts they show. It polls
 * host.screenTexts() until every expected string appears or WAIT runs out. Update dialogs are
 * started through UpdateInterfaceManager with a user-requested UpdateInfo. The restart prompt
 * comes from a local broadcast, and the day-one network screens from booting with a day_one
 * property and no active network. The last test also checks that a dialog takes the IQ video input
 * and gives the earlier input back when it closes.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTIOControlManager;
import com.norletor.commonframework.VideoInput;
import com.norletor.dayoneupdate.EnableNetworkActivity;
import com.norletor.dayoneupdate.EthernetActivity;
import com.norletor.dayoneupdate.UpdatingActivity;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.ui.RestartActivity;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Each screen of the app opens with its content. */
public class ScreensTest extends AppTest {
    /**
     * Boots an AM40 BSq board, opens the given dialog type as a user request and waits until all
     * the texts show.
     */
    private void show(DialogType type, String... texts) {
        boot(ModelType.AM40, "BSq");
        UpdateInterfaceManager.startUpdateActivity(host.app, new UpdateInfo(type, UpdateRequester.USER, null));
        assertShows(texts);
    }

    private void assertShows(String... texts) {
        // The current screen texts are the failure message, so a mismatch shows what the screen
        // held instead.
        assertTrue(host.screenTexts().toString(), host.runUntil(() -> host.screenTexts().containsAll(Arrays.asList(texts)), WAIT));
    }

    @Test
    public void theConfirmationScreen() {
        show(DialogType.CONFIRMATION, "A system update is ready to install.", "Not now", "Update now");
    }

    @Test
    public void theCountdownScreen() {
        // The countdown text is matched exactly at 1:59.
        show(DialogType.COUNTDOWN, "The update starts in 1:59.", "Install now", "OK");
    }

    @Test
    public void theProgressScreen() {
        show(DialogType.PROGRESS, "Updating. Don't turn off the display.");
    }

    @Test
    public void theErrorScreen() {
        boot(ModelType.AM40, "Gen5");
        // Error code 1 gives the not-enough-space message with a 29-second restart; startsWith
        // lets the message go on after the code.
        UpdateInterfaceManager.startUpdateFailedDialog(host.app, new UpdateInfo(UpdateRequester.USER, null), 1, true);
        assertTrue(host.runUntil(() -> host.screenTexts().stream().anyMatch(t -> t.startsWith(
                "The update failed: there is not enough space.\nThe display restarts in 29 seconds to recover.\nError code: 1")), WAIT));
        assertShows("Restart");
    }

    @Test
    public void theRestartScreen() {
        boot(ModelType.AM40, "Gen5");
        host.run(1500);
        // The restart prompt is requested through LocalBroadcastManager, so only receivers inside
        // the app get it.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.norletor.intent.SHOW_RESTART_INTERFACE"));
        assertTrue(host.runUntil(() -> host.activities.containsKey(RestartActivity.class.getName()), WAIT));
        assertShows("The display needs to restart to finish its changes.", "Not now", "Restart");
        // A pause without a stop, such as a system dialog over it, keeps the one prompt.
        host.activities.get(RestartActivity.class.getName()).pause().resume();
        assertEquals(1, Collections.frequency(host.screenTexts(), "Restart"));
    }

    @Test
    public void theDayOneNetworkScreensWithoutANetwork() {
        // No active network and a day_one release make the boot open the network prompt.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.setProperty("ro.com.norletor.day_one", "1.1.0");
        boot(ModelType.AM40, "Gen5");
        assertTrue(host.runUntil(() -> host.activities.containsKey(EnableNetworkActivity.class.getName()), WAIT));
        assertShows("Connect the display to a network to get its first update.", "Wi-Fi", "Ethernet");
        // The board's settings have no text for the picker's continue button.
        host.installResourcePackage("com.android.settings");
        // Wi-Fi starts the system's network picker for a result, which is read from the shadow
        // rather than shown.
        host.click("Wi-Fi");
        final Activity enableNetwork = host.activities.get(EnableNetworkActivity.class.getName()).get();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(enableNetwork).peekNextStartedActivityForResult().intent.getAction());
        // Ethernet opens the app's own Ethernet screen.
        host.click("Ethernet");
        assertTrue(host.runUntil(() -> host.activities.containsKey(EthernetActivity.class.getName()), WAIT));
        assertShows("Ethernet port", "Back");
        // The back key leaves the screen; without the graphics package it opens again with its button only.
        final Activity ethernet = host.activities.get(EthernetActivity.class.getName()).get();
        // A full back press, down and then up.
        ethernet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ethernet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ethernet.isFinishing());
        // Deleting the graphics package and stepping once lets the next Ethernet screen find it
        // gone.
        shadowOf(host.app.getPackageManager()).deletePackage("com.norletor.app.PanelGraphic");
        host.step();
        host.click("Ethernet");
        assertTrue(host.runUntil(() -> host.activities.containsKey(EthernetActivity.class.getName()), WAIT));
        assertShows("Back");
        assertFalse(host.screenTexts().contains("Ethernet port"));
        // Connecting Ethernet leads on to UpdatingActivity.
        host.connect(ConnectivityManager.TYPE_ETHERNET);
        assertTrue(host.activities.containsKey(UpdatingActivity.class.getName()));
    }

    @Test
    public void aScreenTakesTheIqInputAndWakesTheBoardUntilItCloses() {
        // HDMI1 is selected first, so the test can see the dialog take the IQ input and hand HDMI1
        // back when it closes.
        final SMARTIOControlManager videoInputs = new SMARTIOControlManager(host.app);
        videoInputs.selectVideoInput(VideoInput.HDMI1);
        show(DialogType.CONFIRMATION, "Not now");
        assertEquals(VideoInput.IQ, videoInputs.getCurrentVideoInput());
        assertTrue(host.boardService.received.contains(53));
        host.click("Not now");
        assertTrue(host.runUntil(() -> videoInputs.getCurrentVideoInput() == VideoInput.HDMI1, WAIT));
    }
}
