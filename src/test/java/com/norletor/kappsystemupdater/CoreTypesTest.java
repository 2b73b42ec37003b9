/*
 * Checks rules of the updater's own types on their own, with no board or server. UpdateInfo is
 * sent through a Parcel as an intent extra, stored as JSON with and without components, and copied
 * with a new dialog type. The file filter's choice between full and incremental packages and the
 * order of update channels are checked too.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.SMARTBuild;

import com.norletor.kappsystemupdater.enums.DialogType;
import com.norletor.kappsystemupdater.enums.UpdateRequester;
import com.norletor.kappsystemupdater.utils.AM50ECSlotVersion;
import com.norletor.kappsystemupdater.utils.AospUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.ScalerVersion;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.InstallDelay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The rules of the updater's own types that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTypesTest {
    private static UpdateInfo usbUpdate() {
        // Builds a new USB update on each call, with components 0, 3 and 4 and one more file under
        // id -1 that has no version.
        return new UpdateInfo.Builder().setUsbUpdateDrive("/mnt/usb").setDialogType(DialogType.CONFIRMATION)
                .setUpdateRequester(UpdateRequester.LC_USB)
                .addUpdateComponent(0, "/mnt/usb/aosp.zip", AospVersion.fromString("1.2.3"))
                .addUpdateComponent(3, "/mnt/usb/bsq.zip", ScalerVersion.fromString("2.1.5"))
                .addUpdateComponent(4, "/mnt/usb/docking_b.bin", AM50ECSlotVersion.fromString("01.04.02"))
                .addUpdateComponent(-1, "/mnt/usb/config.command", null).build();
    }

    private static void assertSameUpdate(UpdateInfo expected, UpdateInfo actual) {
        assertEquals(expected.getDialogType(), actual.getDialogType());
        assertEquals(expected.getUpdateRequester(), actual.getUpdateRequester());
        assertEquals(expected.getUsbUpdateDrive(), actual.getUsbUpdateDrive());
        assertEquals(expected.getComponentVersions(), actual.getComponentVersions());
        // The file maps are compared by their string forms, so both have to list their entries in
        // the same order.
        assertEquals(expected.getUpdateFiles().toString(), actual.getUpdateFiles().toString());
    }

    @Test
    public void anUpdateTravelsAsAnIntentExtra() {
        final Parcel parcel = Parcel.obtain();
        new Intent("request").putExtra("update_info", usbUpdate()).writeToParcel(parcel, 0);
        // The parcel has to be rewound to position 0 before the intent is read back from it.
        parcel.setDataPosition(0);
        final Intent received = Intent.CREATOR.createFromParcel(parcel);
        assertSameUpdate(usbUpdate(), (UpdateInfo) received.getSerializableExtra("update_info"));
    }

    @Test
    public void anUpdateIsStoredAsJsonWithOrWithoutItsComponents() throws Exception {
        final UpdateInfo update = usbUpdate();
        // With true the JSON keeps the components; with false only the request remains, still
        // marked as a USB update but with no files and no versions.
        assertSameUpdate(update, new UpdateInfo(update.toJSONObject(true), true));
        final UpdateInfo request = new UpdateInfo(update.toJSONObject(false), false);
        assertTrue(request.isUsbUpdate());
        assertFalse(request.hasAnyUpdateFile());
        assertTrue(request.getComponentVersions().isEmpty());
    }

    @Test
    public void changingTheDialogTypeLeavesTheOriginal() {
        final UpdateInfo update = usbUpdate();
        // changeDialogType returns a new UpdateInfo; clearing component 3 in that copy must leave
        // the original's path in place.
        final UpdateInfo progress = UpdateInfo.changeDialogType(update, DialogType.PROGRESS);
        assertEquals(DialogType.CONFIRMATION, update.getDialogType());
        assertEquals(DialogType.PROGRESS, progress.getDialogType());
        assertEquals("/mnt/usb/bsq.zip", progress.getUpdateFilePath(3));
        progress.clearComponentInfo(3);
        assertNull(progress.getUpdateFilePath(3));
        assertEquals("/mnt/usb/bsq.zip", update.getUpdateFilePath(3));
        // An automatic request with no dialog type gets PROGRESS.
        assertEquals(DialogType.PROGRESS, new UpdateInfo(UpdateRequester.AUTO, null).getDialogType());
    }

    @Test
    public void anIncrementalPackageIsChosenOnlyForTheVersionItWasBuiltFrom() {
        // The board's version is set to 1.0.0 because incremental packages are judged against it.
        SMARTBuild.BUILD_VERSION_WITHOUT_PREFIX = "1.0.0";
        final String prefix = Constants.getAospUpdateFilenamePrefix();
        final AospUpdateFileFilter filter = new AospUpdateFileFilter(prefix);
        final File full = new File(prefix + "1.1.0.zip");
        // The package from 1.0.5 to 1.2.0 does not apply to 1.0.0, so the full 1.1.0 package wins.
        assertEquals(full, filter.getNewestUpdateFile(new File[]{full, new File(prefix + "1.0.5-1.2.0.zip")}));
        final File incremental = new File(prefix + "1.0.0-1.2.0.zip");
        // The package from 1.0.0 to 1.2.0 does apply and goes further, so it beats the full 1.1.0.
        assertEquals(incremental, filter.getNewestUpdateFile(new File[]{full, incremental}));
    }

    @Test
    public void onlyAMoreStableKnownChannelRanksHigher() {
        // STABLE ranks above BETA and BETA above ALPHA; no channel ranks above itself, and UNKNOWN
        // neither ranks above nor below another channel.
        assertTrue(Channel.STABLE.isMoreStableThan(Channel.BETA));
        assertTrue(Channel.BETA.isMoreStableThan(Channel.ALPHA));
        assertFalse(Channel.ALPHA.isMoreStableThan(Channel.STABLE));
        assertFalse(Channel.STABLE.isMoreStableThan(Channel.STABLE));
        assertFalse(Channel.UNKNOWN.isMoreStableThan(Channel.ALPHA));
        assertFalse(Channel.STABLE.isMoreStableThan(Channel.UNKNOWN));
        // An unknown number maps to UNKNOWN for a channel and to DELAY_NONE for an install delay.
        assertEquals(Channel.UNKNOWN, Channel.fromInteger(42));
        assertEquals(InstallDelay.DELAY_NONE, InstallDelay.fromInteger(42));
    }
}
