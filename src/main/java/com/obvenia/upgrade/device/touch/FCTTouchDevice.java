/*
 * Flashes a firmware image to a HID touch device over USB in two phases. enterBootLoader sends a
 * command to the device in normal mode and then waits. upgrade then works on the separate
 * bootloader device: it sends a start request with the package count, then the image in 57-byte
 * packages, then an end request carrying a checksum of the whole image. Each step reads one
 * response and checks part of it, and the first failed step stops the sequence. Once the
 * connection opens in upgrade, it is closed on both the failure and the success path.
 */
package com.obvenia.upgrade.device.touch;

import android.hardware.usb.UsbDevice;

import com.obvenia.upgrade.config.VidPidConfigs;
import com.obvenia.upgrade.device.base.BaseHidDevice;
import com.obvenia.upgrade.device.touch.protocol.FCTTouchProtocol;
import com.obvenia.upgrade.device.usb.UsbDeviceWrapper;
import com.obvenia.upgrade.device.utils.ByteUtils;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

import java.nio.ByteBuffer;

public class FCTTouchDevice extends BaseHidDevice {

    private static final int FCT_MAX_DATA_LENGTH = 57;
    private static final int FCT_RESPONSE_CHECK_OK = 79;

    public FCTTouchDevice() {
        super(10465,
                VidPidConfigs.TOUCH_FCT_PID,
                10465,
                57105);
    }

    @Override
    public void enterBootLoader() {
        UsbDevice usbDevice = getUsbDevice();
        if (usbDevice != null) {
            UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), usbDevice);
            if (!usbDeviceWrapper.connectDevice()) {
                CommonLog.e("[FCTTouchDevice] enter bootLoader failed because connecting to UsbDevice failed.");
            } else {
                CommonLog.i("[FCTTouchDevice] send command to enter bootloader mode.");
                // Uses a plain write with a timeout argument of 5000 and reads no response, unlike
                // the later steps.
                usbDeviceWrapper.write(FCTTouchProtocol.enterBootLoaderRequest(), 5000);
            }
            // The disconnect and the bootloader wait run whether or not the command was sent.
            usbDeviceWrapper.disConnectDevice();
            waitingToEnterBootloader();
        } else {
            CommonLog.e("[FCTTouchDevice] cannot find UsbDevice when enter bootLoader.");
        }
    }

    @Override
    public boolean upgrade(String upgradeFilePath) {
        if (!FileUtil.isFileExist(upgradeFilePath)) {
            CommonLog.e("[FCTTouchDevice] upgrade failed because upgrade file does not exist.");
            return false;
        }

        byte[] binBuffer = FileUtil.readBin(upgradeFilePath);
        if (binBuffer.length == 0) {
            CommonLog.e("[FCTTouchDevice] upgrade failed because binBuffer length is 0.");
            return false;
        }

        UsbDevice bootLoaderDevice = getBootLoaderDevice();
        if (bootLoaderDevice == null) {
            CommonLog.e("[FCTTouchDevice] cannot find bootloader UsbDevice when upgrade.");
            return false;
        }

        UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), bootLoaderDevice);
        if (!usbDeviceWrapper.connectDevice()) {
            CommonLog.e("[FCTTouchDevice] upgrade failed because connecting to bootloader UsbDevice failed.");
            CommonLog.i("[FCTTouchDevice] upgrade failed.");
            return false;
        }

        // Ceiling division: a 120-byte image gives (120 + 56) / 57 = 3 packages of 57, 57 and 6
        // bytes.
        int totalPkgNum = (binBuffer.length + FCT_MAX_DATA_LENGTH - 1) / FCT_MAX_DATA_LENGTH;
        CommonLog.d("[FCTTouchDevice] total package number is: " + totalPkgNum);

        // The || chain runs the steps in order and stops at the first one that returns false. Data
        // is only burned after the start request is accepted, and the end request is only sent
        // after every package was acknowledged.
        if (!startUpgrade(usbDeviceWrapper, totalPkgNum) ||
                !burnData(usbDeviceWrapper, binBuffer, totalPkgNum) ||
                !endUpgrade(usbDeviceWrapper, binBuffer)) {
            usbDeviceWrapper.disConnectDevice();
            CommonLog.i("[FCTTouchDevice] upgrade failed.");
            return false;
        }

        usbDeviceWrapper.disConnectDevice();
        CommonLog.i("[FCTTouchDevice] upgrade succeeded.");
        return true;
    }

    private boolean startUpgrade(UsbDeviceWrapper usbDeviceWrapper, int totalPkgNum) {
        ByteBuffer startResult = usbDeviceWrapper.writeAndReadOnce(FCTTouchProtocol.startUpgradeRequest(totalPkgNum));
        if (startResult != null) {
            // Byte 2 of the response carries the status. Any value other than
            // FCT_RESPONSE_CHECK_OK fails the start.
            if (startResult.get(2) == FCT_RESPONSE_CHECK_OK) {
                CommonLog.i("[FCTTouchDevice] send command to start upgrade succeeded.");
                return true;
            } else {
                CommonLog.e("[FCTTouchDevice] start upgrade failed because the response returned an incorrect value: " + startResult.get(2));
                return false;
            }
        } else {
            CommonLog.e("[FCTTouchDevice] start upgrade failed because the response is null.");
            return false;
        }
    }

    /**
     * The checksum adds one int per 4-byte group, with the bytes passed highest index first; a
     * short last group counts its missing bytes as 0. The int sum wraps on overflow.
     */
    private boolean endUpgrade(UsbDeviceWrapper usbDeviceWrapper, byte[] bin) {
        int checksum = 0;
        // For a 10-byte image, (10 + 3) / 4 = 3 groups. The third group takes bytes 8 and 9, and
        // byteAt supplies 0 for indexes 10 and 11. bin[i * 4] is read directly because i * 4 is
        // always below the length inside this loop.
        for (int i = 0; i < (bin.length + 3) / 4; i++) {
            checksum += ByteUtils.combineByte(byteAt(bin, i * 4 + 3),
                    byteAt(bin, i * 4 + 2),
                    byteAt(bin, i * 4 + 1),
                    bin[i * 4]);
        }
        ByteBuffer endResult = usbDeviceWrapper.writeAndReadOnce(FCTTouchProtocol.endUpgradeRequest(checksum));

        boolean isSuccess = false;
        if (endResult != null) {
            if (endResult.get(2) == FCT_RESPONSE_CHECK_OK) {
                CommonLog.i("[FCTTouchDevice] send command to end upgrade succeeded.");
                isSuccess = true;
            } else {
                CommonLog.e("[FCTTouchDevice] end upgrade failed because the response returned an incorrect value: " + endResult.get(2));
            }
        } else {
            CommonLog.e("[FCTTouchDevice] end upgrade failed because the response is null.");
        }

        // The exit request and the exit wait run even when the end response failed, and the exit
        // response is not checked.
        CommonLog.i("[FCTTouchDevice] send command to exit bootloader mode.");
        usbDeviceWrapper.writeAndReadOnce(FCTTouchProtocol.exitBootLoaderRequest());

        waitingToExitBootloader();

        return isSuccess;
    }

    private static byte byteAt(byte[] bin, int index) {
        return index < bin.length ? bin[index] : 0;
    }

    private boolean burnData(UsbDeviceWrapper usbDeviceWrapper, byte[] bin, int totalPkgNum) {
        for (int i = 0; i < totalPkgNum; i++) {
            // Every package is full except possibly the last, which takes the remainder. With 120
            // bytes, package 2 gets 120 - 114 = 6 bytes.
            int dataLength = Math.min(FCT_MAX_DATA_LENGTH, bin.length - i * FCT_MAX_DATA_LENGTH);
            byte[] sendBuff = new byte[dataLength];
            System.arraycopy(bin, i * FCT_MAX_DATA_LENGTH, sendBuff, 0, sendBuff.length);
            ByteBuffer sendResult = usbDeviceWrapper.writeAndReadOnce(FCTTouchProtocol.packageDownloadRequest(i, sendBuff));
            // Integer percent of packages sent: with 3 packages it logs 33, 66 and 100. It is
            // logged before the response is checked.
            int progress = (i + 1) * 100 / totalPkgNum;
            CommonLog.i("[FCTTouchDevice] upgrade progress: " + progress);
            if (sendResult != null) {
                // The package number read back from response bytes 2 and 3 must equal i. A
                // mismatch or a null response aborts the burn.
                int index = ByteUtils.combineByte(sendResult.get(3), sendResult.get(2));
                if (index != i) {
                    CommonLog.e("[FCTTouchDevice] start upgrade failed because the response returned an " +
                            "incorrect value, return index is " + index + ", expected index is " + i);
                    return false;
                }
            } else {
                CommonLog.e("[FCTTouchDevice] upgrade failed because the response is null.");
                return false;
            }
        }
        CommonLog.i("[FCTTouchDevice] burn data succeeded.");
        return true;
    }

}
