/*
 * Tests how an update screen works with the command bar service in the system UI package. The test
 * reads the register request the app sends to that package, answers it with its own Messenger, and
 * inspects the state messages the app sends back. Dismissing the screen has to send an unregister
 * request.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norletor.commonframework.ModelType;
import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.ui.UpdateInterfaceManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** While an update screen shows, the board's command bar is hidden behind an overlay. */
public class CommandBarTest extends AppTest {
    private Intent commandBarRequest(String extra) {
        // Returns the first intent the board recorded for the system UI package that carries this
        // extra, or null if none has been seen.
        return host.hostRequests.stream().filter(i -> i.getComponent() != null
                && "com.norletor.smartsystemui".equals(i.getComponent().getPackageName()) && i.hasExtra(extra))
                .findFirst().orElse(null);
    }

    @Test
    public void anUpdateScreenRegistersAnOverlayAndHidesTheBar() throws RemoteException {
        boot(ModelType.AM40, "Gen5");
        // Opens the update screen directly, with no check or download before it.
        UpdateInterfaceManager.startUpdateActivity(host.app, new UpdateInfo(DialogType.CONFIRMATION, UpdateRequester.USER, null));
        assertTrue(host.runUntil(() -> commandBarRequest("command_bar_messenger") != null, WAIT));
        final Intent register = commandBarRequest("command_bar_messenger");
        // The request has to name this app's package and ask for the overlay.
        assertEquals(Host.PACKAGE, register.getStringExtra("command_bar_package"));
        assertTrue(register.getBooleanExtra("command_bar_overlay", false));

        // The command bar service answers with its messenger, and the app sends it its state.
        final List<Message> received = new ArrayList<>();
        // Plays the command bar service; each message is copied because the original is recycled
        // once handleMessage returns.
        final Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        final Message hello = Message.obtain(null, 100);
        // The reply address set here is where the app is expected to send its state.
        hello.replyTo = service;
        ((Messenger) register.getParcelableExtra("command_bar_messenger")).send(hello);
        assertTrue(host.runUntil(() -> !received.isEmpty(), WAIT));
        // The first reply is expected to be a 201 carrying a "messages" list; its first entry
        // holds the buttons lock, set to BUTTONS_LOCK_NONE.
        assertEquals(201, received.get(0).what);
        final List<Message> batch = received.get(0).getData().getParcelableArrayList("messages");
        assertEquals("BUTTONS_LOCK_NONE", batch.get(0).getData().getString("command_bar_buttons_lock"));
        // Of the messages in the list, the first 202 is expected to have arg1 equal to 0.
        final Message visibility = batch.stream().filter(m -> m.what == 202).collect(Collectors.toList()).get(0);
        assertEquals(0, visibility.arg1);

        host.click("Not now");
        assertTrue(host.runUntil(() -> commandBarRequest("command_bar_unregister") != null, WAIT));
    }
}
