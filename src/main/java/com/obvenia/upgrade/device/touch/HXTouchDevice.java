/*
 * Flashes a firmware image to a HID touch device over USB. enterBootLoader sends a command to the
 * device in normal mode, disconnects and waits. upgrade then connects to the bootloader device and
 * streams the image in fixed 64-byte packages, reading one response per package. Byte 1 of each
 * response is mapped to an UpgradeStatus, which decides whether to go on, resend the package,
 * stop, or record success.
 */
package com.obvenia.upgrade.device.touch;

import android.hardware.usb.UsbDevice;

import com.obvenia.upgrade.config.VidPidConfigs;
import com.obvenia.upgrade.device.base.BaseHidDevice;
import com.obvenia.upgrade.device.touch.protocol.HXTouchProtocol;
import com.obvenia.upgrade.device.usb.UsbDeviceWrapper;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

import java.nio.ByteBuffer;

public class HXTouchDevice extends BaseHidDevice {

    private static final int HX_MAX_DATA_LENGTH = 64;

    public HXTouchDevice() {
        super(8183,
                VidPidConfigs.TOUCH_PID_HX,
                8183,
                61694);
    }

    @Override
    public void enterBootLoader() {
        UsbDevice usbDevice = getUsbDevice();
        if (usbDevice != null) {
            UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), usbDevice);
            if (!usbDeviceWrapper.connectDevice()) {
                CommonLog.e("[HXTouchDevice] enter bootLoader failed because connecting to UsbDevice failed.");
            } else {
                CommonLog.i("[HXTouchDevice] send command to enter bootloader mode.");
                usbDeviceWrapper.write(HXTouchProtocol.enterBootLoaderRequest(), 5000);
            }
            usbDeviceWrapper.disConnectDevice();
            waitingToEnterBootloader();
        } else {
            CommonLog.e("[HXTouchDevice] cannot find UsbDevice when enter bootLoader.");
        }
    }

    /**
     * Outcome of one package write as decided by parseUpgradeStatus.
     */
    enum UpgradeStatus {
        NEXT,
        FINISH,
        NOACK,
        ERROR
    }

    /**
     * isSuccess holds the outcome of the latest FINISH response. NEXT leaves it unchanged, so it
     * stays false until a FINISH arrives; an ERROR response ends the flash as failed.
     */
    @Override
    public boolean upgrade(String upgradeFilePath) {
        boolean isSuccess = false;

        if (!FileUtil.isFileExist(upgradeFilePath)) {
            CommonLog.e("[HXTouchDevice] upgrade failed because upgrade file does not exist.");
            return false;
        }

        byte[] binBuff = FileUtil.readBin(upgradeFilePath);
        if (binBuff.length == 0) {
            CommonLog.e("[HXTouchDevice] upgrade failed because binBuffer length is 0.");
            return false;
        }

        UsbDevice bootLoaderDevice = getBootLoaderDevice();
        if (bootLoaderDevice == null) {
            CommonLog.e("[HXTouchDevice] cannot find bootloader UsbDevice when upgrade.");
            return false;
        }

        UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), bootLoaderDevice);
        if (!usbDeviceWrapper.connectDevice()) {
            CommonLog.e("[HXTouchDevice] upgrade failed because connecting to bootloader UsbDevice failed.");
            return false;
        }

        // Ceiling division: a 130-byte image gives (130 + 63) / 64 = 3 packages.
        int totalPkgNum = (binBuff.length + HX_MAX_DATA_LENGTH - 1) / HX_MAX_DATA_LENGTH;
        for (int i = 0; i < totalPkgNum; i++) {
            // Each package is always 64 bytes long. The last one copies only the remaining 130 -
            // 128 = 2 bytes and keeps the other 62 as zeros.
            byte[] buff = new byte[HX_MAX_DATA_LENGTH];
            System.arraycopy(binBuff, i * HX_MAX_DATA_LENGTH, buff, 0, Math.min(HX_MAX_DATA_LENGTH, binBuff.length - i * HX_MAX_DATA_LENGTH));
            ByteBuffer byteBuffer = usbDeviceWrapper.writeAndReadOnce(HXTouchProtocol.packageDownloadRequest(i, buff));
            UpgradeStatus status = parseUpgradeStatus(byteBuffer);
            switch (status) {
                case NEXT:
                    CommonLog.i("[HXTouchDevice] upgrade progress: " + (i + 1) + "/" + totalPkgNum);
                    break;
                case NOACK:
                    // resend the same package
                    i--;
                    break;
                case ERROR:
                    usbDeviceWrapper.disConnectDevice();
                    return false;
                // The loop goes on after FINISH, so any packages left are still sent, and a later
                // ERROR still returns false.
                case FINISH:
                    isSuccess = true;
                    break;
                default:
            }
        }

        // Reached after every package is sent. Together with the ERROR branch, this means the
        // connection is closed on every path once it has opened.
        usbDeviceWrapper.disConnectDevice();
        return isSuccess;
    }

    private UpgradeStatus parseUpgradeStatus(ByteBuffer byteBuffer) {
        if (byteBuffer != null) {
            // Status byte values 2, 4 and 5 map to NOACK, NEXT and FINISH. Any other value, or a
            // null response, counts as ERROR.
            switch (byteBuffer.get(1)) {
                case 2:
                    return UpgradeStatus.NOACK;
                case 4:
                    return UpgradeStatus.NEXT;
                case 5:
                    return UpgradeStatus.FINISH;
                default:
                    return UpgradeStatus.ERROR;
            }
        } else {
            return UpgradeStatus.ERROR;
        }
    }
}
