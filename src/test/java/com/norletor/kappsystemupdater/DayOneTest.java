/*
 * Checks that a board whose day-one property names version 1.1.0 goes, after boot, to the updating
 * screen and an install request, and that with nothing offered it shows the network error page
 * mentioning a firewall.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertTrue;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.recovery.RecoverySystem;
import com.norletor.dayoneupdate.NetworkErrorActivity;
import com.norletor.dayoneupdate.UpdatingActivity;

import org.junit.Test;

/** The day one update of a board whose build asks for a newer one at its first boot. */
public class DayOneTest extends AppTest {
    @Test
    public void theFirstBootUpdatesToTheDayOneVersion() throws Exception {
        offer("1.1.0");
        host.setProperty("ro.com.norletor.day_one", "1.1.0");
        boot(ModelType.AM40, "Gen5");
        // runUntil steps the host between checks, so the activity start and then the recovery
        // install request only need to appear within WAIT.
        assertTrue(host.runUntil(() -> host.started.contains(UpdatingActivity.class.getName()), WAIT));
        assertTrue(host.runUntil(() -> RecoverySystem.sRequests.stream().anyMatch(r -> r.startsWith("install package ")), WAIT));
    }

    @Test
    public void nothingOnTheServerShowsTheNetworkError() {
        // Unlike the first test, nothing is offered before boot.
        host.setProperty("ro.com.norletor.day_one", "1.1.0");
        boot(ModelType.AM40, "Gen5");
        assertTrue(host.runUntil(() -> host.activities.containsKey(NetworkErrorActivity.class.getName()), WAIT));
        assertTrue(host.screenTexts().stream().anyMatch(t -> t.contains("firewall")));
    }
}
