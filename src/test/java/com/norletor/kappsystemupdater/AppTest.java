package com.norletor.kappsystemupdater;

import android.content.Intent;

import com.norletor.commonframework.ModelType;
import com.norletor.kappsystemupdater.services.UpdateService;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

/**
 * A board running the app, with the update server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** How long a job may take: the first ones in a run also load the app's classes. */
    protected static final long WAIT = 30000;
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    protected Host host;
    protected File serverFolder;
    protected UpdateServer server;

    @Before
    public void startServer() throws IOException {
        host = new Host();
        serverFolder = folder.newFolder("server");
        server = new UpdateServer(serverFolder);
        host.setProperty("persist.update.local.host", server.getHost());
    }

    @After
    public void shutdown() {
        host.shutdown();
        server.close();
    }

    /** Boots a board at version 1.0.0 whose setup wizard has finished, and waits for the updater. */
    protected void boot(ModelType model, String panelType) {
        host.setupWizardDone();
        bootInSetup(model, panelType);
    }

    /** Boots a board at version 1.0.0 that is still in its setup wizard. */
    protected void bootInSetup(ModelType model, String panelType) {
        host.board(model, panelType, "1.0.0").boot();
        host.runUntil(() -> host.services.containsKey(UpdateService.class.getName()), WAIT);
        host.run(300);
    }

    protected void send(String action) {
        send(new Intent(action));
    }

    protected void send(Intent intent) {
        host.broadcast(intent.setPackage(Host.PACKAGE));
    }

    protected UpdateStatus status() {
        return UpdateSettings.getUpdaterStatus(host.app);
    }

    protected boolean waitFor(UpdateState state) {
        return host.runUntil(() -> status().state == state, WAIT);
    }

    /** The server offers this AOSP version, as a package named as the app expects. */
    protected File offer(String version) throws IOException {
        return offer(version, "");
    }

    /** The same, asking for firmware components: "requirements" lists their {id, version} entries. */
    protected File offer(String version, String requirements) throws IOException {
        final String name = Constants.getAospUpdateFilenamePrefix() + version + ".zip";
        write("firmware-0.json", "[{\"componentVersion\": \"" + version + "\", \"firmwareInfo\": \"{\\\"update\\\": "
                + "{\\\"url\\\": \\\"{server}/files/" + name + "\\\", \\\"componentRequirements\\\": [" + requirements
                + "]}}\"}]");
        return otaPackage(new File(serverFolder, name), version);
    }

    protected void write(String name, String text) throws IOException {
        Files.write(new File(serverFolder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A SMART OTA package: the 40-byte header, then a zip as the payload. */
    protected static File otaPackage(File file, String version) throws IOException {
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("payload.bin"));
            out.write(("system " + version).getBytes(StandardCharsets.UTF_8));
        }
        final String[] v = version.split("\\.");
        final ByteBuffer header = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt((Integer.parseInt(v[0]) << 24) | (Integer.parseInt(v[1]) << 16) | Integer.parseInt(v[2]));
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(zip.toByteArray())) {
                header.put(String.format("%02x", b).getBytes(StandardCharsets.US_ASCII));
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        header.putInt(0);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(zip.toByteArray());
        }
        return file;
    }
}
