/*
 * Updates an MCU's firmware. enterBootLoader sends a switch command ten times through
 * StmcuDevice.native_send, waits, then probes for the bootloader by asking it for its version over
 * bulk transfer. upgrade loads a binary image and hands it, together with the bootloader device,
 * to UpgradeHelper, then waits for the device to leave bootloader mode. upgrade fails early when
 * no bootloader device can be found.
 */
package com.obvenia.upgrade.device.mcu;

import android.hardware.usb.UsbDevice;

import com.obvenia.firmware.StmcuDevice;
import com.obvenia.upgrade.config.VidPidConfigs;
import com.obvenia.upgrade.device.base.BaseHidDevice;
import com.obvenia.upgrade.device.usb.UsbDeviceWrapper;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

public class McuDevice extends BaseHidDevice {

    public McuDevice() {
        super(2956, VidPidConfigs.MCU_PID,
                8183, 61694);
    }

    /**
     * MCU 发送command进入bootLoader模式.
     */
    @Override
    public void enterBootLoader() {
        CommonLog.i("[McuDevice] send command to enter bootloader mode.");

        // The command is repeated ten times, and none of the results are checked.
        for (int i = 0; i < 10; i++) {
            CommonUtils.executeCommand("");
            StmcuDevice.native_send(
                    (byte) 0,
                    (byte) 18,
                    (byte) 0,
                    new byte[]{0});
        }

        waitingToEnterBootloader();

        // At most five probes, 500 ms apart. The outcome is only logged, so enterBootLoader
        // returns normally even if every probe fails.
        for (int i = 0; i < 5; i++) {
            if (getBootloaderVersion()) {
                CommonLog.i("[McuDevice] get bootloader version succeeded.");
                break;
            } else {
                CommonLog.i("[McuDevice] get bootloader version failed(" + i + ")");
            }
            CommonUtils.safeSleep(500L);
        }
    }

    @Override
    public boolean upgrade(String upgradeFilePath) {
        if (!FileUtil.isFileExist(upgradeFilePath)) {
            CommonLog.e("[McuDevice] upgrade failed because upgrade file does not exist.");
            return false;
        }
        // Read with readBin, and an empty result ends the upgrade before any USB work.
        byte[] binBuffer = FileUtil.readBin(upgradeFilePath);
        if (binBuffer.length == 0) {
            CommonLog.e("[McuDevice] upgrade failed because binBuffer length is 0.");
            return false;
        }

        UsbDevice bootLoaderDevice = getBootLoaderDevice();
        if (bootLoaderDevice == null) {
            CommonLog.e("[McuDevice] cannot find bootloader UsbDevice when upgrade.");
            return false;
        }

        boolean result = new UpgradeHelper(bootLoaderDevice, binBuffer).start();
        // Runs whether or not UpgradeHelper succeeded, and result is returned unchanged.
        waitingToExitBootloader();
        return result;
    }

    /**
     * True only when the bootloader device exists, a connection opens, and the reply is non-null
     * with byte 1 not equal to 0xFF.
     */
    private boolean getBootloaderVersion() {
        UsbDevice device = getBootLoaderDevice();
        if (device != null) {
            UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), device);
            boolean connectSucceed = usbDeviceWrapper.connectDevice();
            if (connectSucceed) {
                byte[] version = getBootloaderVersion(usbDeviceWrapper);
                return version != null && version[1] != (byte) 0xFF;
            } else {
                return false;
            }
        }
        return false;
    }

    private byte[] getBootloaderVersion(final UsbDeviceWrapper usbDeviceWrapper) {
        // A 64-byte request with 0xFE and 0x03 in the first two bytes and zeros after them; the
        // bulk reply is returned as is.
        final byte[] sendBuff = new byte[64];
        sendBuff[0] = (byte) 0xFE;
        sendBuff[1] = (byte) 0x03;

        return usbDeviceWrapper.bulkTransfer(sendBuff);
    }
}
