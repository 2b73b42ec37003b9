/*
 * Checks the updater's settings surface the way another app on the board would use it, through the
 * UpdateSettings helpers and direct ContentResolver calls. Most tests set up a board with
 * host.board, write a value through one path and read it back through another. Together they cover
 * the status row, the system and selected channels, the board's part number, firmware and day-one
 * facts, and the auto-update options. The expected values pin both the stored format and the
 * defaults a fresh board reports.
 */
package com.norletor.kappsystemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.CheckUpdateStatus;
import com.norletor.lib.Updater.DownloadStatus;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

import org.junit.Test;

/** The updater's state, settings and board facts, as other apps read and write them. */
public class ProviderTest extends AppTest {
    @Test
    public void theUpdaterStatusIsWrittenAndReadBack() {
        host.board(ModelType.AM40, "Gen5", "1.0.0");
        final UpdateStatus.Builder builder = new UpdateStatus.Builder(UpdateState.DOWNLOADING);
        builder.setCheckUpdateStatus(CheckUpdateStatus.SUCCESS);
        builder.setDownloadingStatus(DownloadStatus.RUNNING);
        builder.setCheckUpdateTime(1234L);
        builder.setProgress(50f);
        // buildNoDefaults leaves out the fields that were never set; the write reports success as
        // true.
        assertTrue(UpdateSettings.setUpdaterStatus(host.app, builder.buildNoDefaults()));
        final UpdateStatus status = UpdateSettings.getUpdaterStatus(host.app);
        assertEquals(UpdateState.DOWNLOADING, status.state);
        // The builder never set prevState, yet it reads back IDLE, the fresh board's state before
        // DOWNLOADING.
        assertEquals(UpdateState.IDLE, status.prevState);
        assertEquals(CheckUpdateStatus.SUCCESS, status.checkUpdateStatus);
        assertEquals(Long.valueOf(1234L), status.checkUpdateTime);
        assertEquals(UpdateState.DOWNLOADING, UpdateSettings.getUpdaterState(host.app, null));
    }

    @Test
    public void aStatusIsRebuiltFromTheFieldsItsRowOrValuesHold() {
        // A cursor holding only check_update_time is enough to build a status; the missing columns
        // do not stop the build.
        final MatrixCursor cursor = new MatrixCursor(new String[]{"check_update_time"});
        cursor.addRow(new Object[]{1234L});
        cursor.moveToFirst();
        assertEquals(Long.valueOf(1234L), new UpdateStatus.Builder(cursor).build().checkUpdateTime);
        final ContentValues values = new ContentValues();
        // ContentValues hold prev_state as the enum's text form, and the builder parses it back
        // into the enum.
        values.put("prev_state", UpdateState.DOWNLOADING.toString());
        assertEquals(UpdateState.DOWNLOADING, new UpdateStatus.Builder(values).build().prevState);
    }

    @Test
    public void channelsAreSetAndReadBack() {
        host.board(ModelType.AM40, "Gen5", "1.0.0");
        // A fresh board starts on the stable system channel.
        assertEquals(Channel.STABLE, UpdateSettings.getSystemChannel(host.app));
        final ContentValues values = new ContentValues();
        values.put("SystemUpdateChannel", Channel.BETA.getIntegerValue());
        // The new SystemUpdateChannel goes through the provider's update, which counts one changed
        // row; the selected channel then follows the system channel.
        assertEquals(1, host.app.getContentResolver().update(UpdateSettings.SYSTEM_CHANNEL_URI, values, null, null));
        assertEquals(Channel.BETA, UpdateSettings.getSystemChannel(host.app));
        assertEquals(Channel.BETA, UpdateSettings.getSelectedChannel(host.app));
        // Once the Global "Channel" setting is written, the selected channel reads ALPHA from it,
        // so the selected and system channels can differ.
        Settings.Global.putInt(host.app.getContentResolver(), "Channel", Channel.ALPHA.getIntegerValue());
        assertEquals(Channel.ALPHA, UpdateSettings.getSelectedChannel(host.app));
        // For 99 the provider changes no row and returns 0.
        values.put("SystemUpdateChannel", 99);
        assertEquals(0, host.app.getContentResolver().update(UpdateSettings.SYSTEM_CHANNEL_URI, values, null, null));
    }

    @Test
    public void theBoardsPartNumberFirmwareAndDayOneStatusAreServed() {
        // The part number's dash is dropped when it is read: 1032111-05 is served as 103211105. A
        // day_one release of 1.1.0 on a 1.0.0 board makes the day-one update required.
        host.setProperty("persist.product.hw.partnum", "1032111-05").setProperty("ro.com.norletor.day_one", "1.1.0");
        host.board(ModelType.iQH811, "N/A", "1.0.0");
        assertEquals(103211105, UpdateSettings.getPartNumberAndHwRev(host.app));
        assertTrue(UpdateSettings.isDayOneUpdateRequired(host.app));

        // An empty day_one property means no day-one update is required, and the scaler version
        // stored as a board option is served as the firmware of component id 3.
        host.setProperty("ro.com.norletor.day_one", "");
        SMARTBoardSettings.create(host.app).setOption("SMART_SYSINFO_SCALER_VERSION", "2.1.4");
        host.board(ModelType.AM40, "BSq", "1.0.0");
        assertFalse(UpdateSettings.isDayOneUpdateRequired(host.app));
        assertEquals("2.1.4", UpdateSettings.getFirmwareVersion(host.app, Constants.getComponentFirmwareId(3)));
    }

    @Test
    public void autoUpdateSettingsAreSetAndReadBack() {
        host.board(ModelType.AM40, "Gen5", "1.0.0");
        assertTrue(UpdateSettings.isEnableAutoUpdate(host.app));
        // Auto-update is on by default, and the delay reads 0 rather than the -5 passed in; after
        // setting 3 it reads 3.
        assertEquals(0, UpdateSettings.getAutoUpdateDelay(host.app, -5));
        UpdateSettings.setEnableAutoUpdate(host.app, false);
        UpdateSettings.setAutoUpdateDelay(host.app, 3);
        assertFalse(UpdateSettings.isEnableAutoUpdate(host.app));
        assertEquals(3, UpdateSettings.getAutoUpdateDelay(host.app, -5));
    }
}
