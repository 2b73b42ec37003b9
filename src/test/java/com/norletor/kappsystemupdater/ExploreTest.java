package com.norletor.kappsystemupdater;

import android.content.Intent;

import com.norletor.lib.Updater.UpdateSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.HostConnectivityManager.class, Host.HostNetwork.class, Host.HostDownloadManager.class})
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        UpdateServer server = new UpdateServer(new File("/tmp/srv"));
        Host host = new Host().setupWizardDone().setProperty("persist.update.local.host", server.getHost());
        host.boot();
        host.run(3000);
        System.out.println("STATUS " + describe(UpdateSettings.getUpdaterStatus(host.app)));
        host.broadcast(new Intent("com.norletor.intent.wifi_update").setPackage(Host.PACKAGE));
        host.run(5000);
        System.out.println("STATUS " + describe(UpdateSettings.getUpdaterStatus(host.app)));
        System.out.println("REQ " + server.getRequests());
        System.out.println("SCREENS " + host.screenTexts() + " " + host.activities.keySet());
    }
    static String describe(com.norletor.lib.Updater.UpdateStatus s) {
        return s.state + " " + s.checkUpdateStatus + " " + s.downloadingStatus + " " + s.progress + " " + s.systemVersion + " t=" + s.checkUpdateTime;
    }
}
