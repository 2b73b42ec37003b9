/*
 * Drives a firmware download to a USB-attached MCU by sending the image in 64-byte packages and
 * acting on each 64-byte reply. start opens and claims the device through connectDevice, then
 * upgrade queries the bootloader, logs its version and checksum, and loops over downloadFirmware
 * until a reply's second byte reads 5 or marks an error. upgrade and downloadFirmware share
 * mRecvBuf: each reply overwrites it, and the error cases write a marker into its second byte for
 * upgrade to read. mTotalSendPackages holds the index of the next package to send.
 */
package com.obvenia.upgrade.device.mcu;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.obvenia.upgrade.device.utils.ByteUtils;
import com.obvenia.upgrade.device.utils.UsbUtils;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.UsbManagerHolder;

/**
 * des：Upgrade helper
 */
public class UpgradeHelper {

    private UsbDevice mUsbDevice;
    private UsbEndpoint mIn;
    private UsbEndpoint mOut;
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mConnection;
    private int mTotalPackageNum;
    private byte[] mBinBuf;
    // Number of packages sent.
    private int mTotalSendPackages = 0;
    // Indicates whether I am updating firmware.
    private boolean ifInUpgrading = false;
    // Number of failed receives.
    private int mTotalReceivePackagesErrors = 0;
    // Received buffer.
    private byte[] mRecvBuf = new byte[64];

    /**
     * Instantiates a new Upgrade helper.
     *
     * @param usbDevice the usb device
     * @param binBuffer the bin buffer
     */
    public UpgradeHelper(UsbDevice usbDevice, byte[] binBuffer) {
        mUsbDevice = usbDevice;
        // Counts whole 64-byte packages only and is used in progress logs and in case 5; e.g. a
        // 130-byte image gives 2, though readNextPackage still sends the 2-byte tail as a third
        // package.
        mTotalPackageNum = binBuffer.length / 64;
        mBinBuf = binBuffer;
    }

    /**
     * start upgrade
     *
     * @return last status
     */
    public boolean start() {
        boolean result = false;
        try {
            // The && skips upgrade whenever connectDevice returns false.
            result = connectDevice() && upgrade();
        } catch (Exception e) {
            CommonLog.e(e);
        } finally {
            // Runs on success, failure and exception alike; both fields are set once openDevice
            // succeeds, so even a failed lock in connectDevice reaches unlock and close here.
            if (mUsbInterface != null && mConnection != null) {
                UsbUtils.unLockUsb(mUsbInterface, mConnection);
                mConnection.close();
            }
        }
        return result;
    }

    /**
     * connect upgrade-device with system
     *
     * @return connect status
     */
    private boolean connectDevice() {
        mUsbInterface = UsbUtils.getInterface(mUsbDevice);
        mConnection = UsbUtils.openDevice(UsbManagerHolder.i().getUsbManager(), mUsbDevice);
        // On a null connection mConnection stays null, so the finally block in start skips
        // release.
        if (mConnection == null) {
            CommonLog.e("[McuDevice] connect to mcu device failed.");
            return false;
        }

        try {
            UsbUtils.lockUsb(mUsbInterface, mConnection);
        } catch (Exception e) {
            CommonLog.e(e);
            return false;
        }

        // Endpoints are looked up only after the lock succeeds; every later send and receive uses
        // them.
        mIn = UsbUtils.getInEndpoint(mUsbInterface);
        mOut = UsbUtils.getOutEndpoint(mUsbInterface);

        return true;
    }

    /* get bootloader */
    private byte[] getBootloaderVersion() {
        // Sends a zeroed 64-byte request with only its first two bytes set and returns the raw
        // reply, or null when none arrives.
        byte sendBuff[] = new byte[64];
        sendBuff[0] = (byte) 0xfe;
        sendBuff[1] = 3;
        UsbUtils.sendData(mConnection, mOut, sendBuff, 64);
        return UsbUtils.receiveData(mConnection, mIn, 64);
    }

    /**
     * upgrade mcu
     *
     * @return status
     */
    private boolean upgrade() {
        // boot version
        byte[] bootByte = getBootloaderVersion();
        int maxTries = 5;
        // Up to five queries in all, the first plus retries with num 1 to 4, each retry followed
        // by a 500 ms pause; the loop stops early once a reply arrives whose second byte is not
        // -1.
        for (int num = 1; num < maxTries && (bootByte == null || bootByte[1] == -1); num++) {
            CommonLog.i("[McuDevice] get bootloader version failed(" + num + ")");
            bootByte = getBootloaderVersion();
            CommonUtils.safeSleep(500);
        }

        // Only a reply whose second byte is 3 goes on; that same value sends the first
        // downloadFirmware pass into case 3, which sends package 0.
        if (bootByte == null || bootByte[1] != 3) {
            CommonLog.i("[McuDevice] CHECK_BOOT_VERSION_ERROR");
            return false;
        }
        // Get bootloader version.
        CommonLog.i("[McuDevice] bootloaderVersion is " + ByteUtils.changeByteArrayToString(bootByte));
        // Parse bootloader version
        String bootloaderVersion = parseVersion(bootByte);
        String info = parseChecksum(bootByte);
        CommonLog.i("[McuDevice] info is " + bootloaderVersion + "\n" + info);

        // Seeding mRecvBuf with the bootloader reply makes the first pass start from case 3
        // instead of the null start-download branch.
        mRecvBuf = bootByte;
        mTotalSendPackages = 0;
        // Downloading.
        byte status = 0;
        do {
            downloadFirmware(mRecvBuf);
            updateProgress();
            if (mRecvBuf == null) {
                // No reply: downloadFirmware sends again, until receiveData reports the third miss.
                CommonLog.i("[McuDevice] no reply, retrying");
                // continue in a do-while jumps to the condition, so status keeps its value from
                // the previous pass (0 on the first) and the loop runs again.
                continue;
            }

            // downloadFirmware may have rewritten this byte: 10 after the third missed reply, 11
            // for an empty reply before any package went out, -1 for a failed send or an unknown
            // reply; each ends the method with false.
            status = mRecvBuf[1];
            if (status == 10) {
                CommonLog.e("[McuDevice] RESPONSE_RECEIVED_ERROR");
                return false;
            }

            if (status == 11) {
                CommonLog.e("[McuDevice] RESPONSE_NACK_ERROR");
                return false;
            }

            if (status < 0) {
                CommonLog.e("[McuDevice] RESPONSE_UNKNOWN_ERROR");
                return false;
            }
        } while (status != 5);
        CommonLog.i("[McuDevice] FINISH");
        return true;
    }

    /*
     * Updating progress.
     */
    private void updateProgress() {
        CommonLog.i("[McuDevice] total packages: " + mTotalPackageNum
                + ", sent packages: " + mTotalSendPackages);
    }

    private String parseVersion(byte[] versionByte) {
        String[] version = new String[64];
        // Reads bytes 2 to 17, so versionByte needs at least 18 entries; toHexString sign-extends,
        // so a byte of -1 becomes ffffffff.
        for (int num = 0; num < 16; num++) {
            version[num] = Integer.toHexString(versionByte[num + 2]);
        }

        CommonLog.i("[McuDevice] version=" + version[0] + "::" + version[1]
                + "::" + version[2] + "::" + version[3]
                + "::" + version[4] + "::" + version[5]
                + "::" + version[6] + "::" + version[7]
                + "::" + version[8]);

        String[] versionShow = new String[16];
        // Shown as byte 3, byte 2, byte 4; e.g. 0x05, 0x01, 0x0a at bytes 2 to 4 give
        // "BootloaderVersion：1.5.a".
        versionShow[0] = version[1];
        versionShow[1] = ".";
        versionShow[2] = version[0];
        versionShow[3] = ".";
        versionShow[4] = version[2];

        return "BootloaderVersion：" + versionShow[0]
                + versionShow[1] + versionShow[2]
                + versionShow[3] + versionShow[4];
    }

    private String parseChecksum(byte[] checksumByte) {
        String[] checksum = new String[64];
        for (int num = 0; num < 16; num++) {
            checksum[num] = bytes2HexString(checksumByte[num]);
        }

        String[] checksumShow = new String[16];
        checksumShow[0] = "0x";
        // Bytes 8 down to 5, most significant first; e.g. 0x78, 0x56, 0x34, 0x12 at bytes 5 to 8
        // give "CheckSum:0x12345678".
        checksumShow[1] = checksum[8];
        checksumShow[2] = checksum[7];
        checksumShow[3] = checksum[6];
        checksumShow[4] = checksum[5];

        return "CheckSum:" + checksumShow[0] + checksumShow[1]
                + checksumShow[2] + checksumShow[3] + checksumShow[4];
    }

    private String bytes2HexString(byte b) {
        // Masking with 0xFF keeps negative bytes from sign-extending: -1 gives "FF", and 10 is
        // padded to "0A".
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() == 1) {
            hex = '0' + hex;
        }
        return hex.toUpperCase();
    }

    private byte[] readNextPackage(int sendNum, byte[] buffer) {
        byte[] sendBuff = new byte[64];
        if (buffer != null) {
            // The last slice is zero-padded: for a 130-byte buffer, sendNum 2 copies the 2
            // remaining bytes and leaves 62 zeros; when the length is an exact multiple of 64,
            // sendNum equal to length/64 copies nothing. A null buffer also yields all zeros.
            if (((sendNum + 1) * 64) >= buffer.length) {
                System.arraycopy(buffer, sendNum * 64, sendBuff, 0,
                        buffer.length - sendNum * 64);
            } else {
                System.arraycopy(buffer, sendNum * 64, sendBuff, 0,
                        64);
            }
        }
        return sendBuff;
    }

    private byte[] receiveData() {
        byte[] getByteBoot = UsbUtils.receiveData(mConnection, mIn, 64);
        if (getByteBoot == null) {
            CommonLog.e("Received no data!");
            // The miss counter is never reset, so it counts misses across the whole download, not
            // consecutive ones; the first two misses return null and the third returns a made-up
            // reply with second byte 10, which upgrade reports as a receive error.
            mTotalReceivePackagesErrors = mTotalReceivePackagesErrors + 1;
            if (mTotalReceivePackagesErrors >= 3) {
                CommonLog.e("Receive data failed.");
                getByteBoot = new byte[64];
                // Mark as receive error.
                getByteBoot[1] = 10;
            }
        }
        return getByteBoot;
    }

    private int sendData(byte[] buffer) {
        // Returns UsbUtils.sendData's result; case 4 treats -1 as a failed send.
        return UsbUtils.sendData(mConnection, mOut, buffer, buffer.length);
    }

    private byte[] getRunBLBytes() {
        byte[] sendBuff = new byte[64];
        //run bootloader cmd
        sendBuff[0] = 0x2;
        return sendBuff;
    }

    private byte[] getFwUpdFinish() {
        byte[] sendBuff = new byte[64];
        sendBuff[0] = 0x1;
        return sendBuff;
    }

    private void downloadFirmware(byte[] receivedBuffer) {
        if (receivedBuffer != null) {
            switch (receivedBuffer[1]) {
                // Completed.
                case -2:
                    CommonLog.i("[McuDevice] [Completed] sent packages: " + mTotalSendPackages);
                    // Bytes 3, 6 and 7 of the reply choose which command follows; if neither
                    // pattern matches nothing is sent, but a reply is still read.
                    if (receivedBuffer[3] == -127 && receivedBuffer[6] == 1 && receivedBuffer[7] == 2) {
                        UsbUtils.sendData(mConnection, mOut, getRunBLBytes(),
                                64);
                    } else if (receivedBuffer[3] == -128 && receivedBuffer[7] == 1) {
                        UsbUtils.sendData(mConnection, mOut, getFwUpdFinish(),
                                64);
                    }
                    mRecvBuf = receiveData();
                    break;
                // Transmission complete.
                case 5:
                    CommonLog.i("[McuDevice] [Finished] sent packages: " + mTotalSendPackages);
                    // Pushes the counter past the total for the progress log; upgrade then stops
                    // because the status byte stays 5.
                    mTotalSendPackages = mTotalPackageNum + 1;
                    break;
                // Empty Reply.
                case 2:
                    if (ifInUpgrading) {
                        CommonLog.i("[McuDevice] [Empty Reply] sent packages: "
                                + mTotalSendPackages);
                        // Steps back one package and resends it, clamped at 0, since cases 3 and 4
                        // advance the counter right after each send.
                        mTotalSendPackages = Math.max(mTotalSendPackages - 1, 0);
                        sendData(readNextPackage(mTotalSendPackages, mBinBuf));
                        mRecvBuf = receiveData();
                    } else {
                        CommonLog.e(
                                "[McuDevice] [Empty Reply] failed to connect to the device, please power off and restart the system."
                        );
                        // Not connected.
                        mRecvBuf[1] = 11;
                    }
                    break;
                // Continue Download.
                case 4:
                    // Records that a package has gone out, which case 2 needs to resend instead of
                    // failing.
                    ifInUpgrading = true;
                    if (sendData(readNextPackage(mTotalSendPackages, mBinBuf)) == -1) {
                        CommonLog.e("[McuDevice] send data failed, sent packages: "
                                + mTotalSendPackages);
                        mTotalSendPackages = 0;
                        // The -1 marker makes upgrade end with an unknown-response error.
                        mRecvBuf[1] = -1;
                    } else {
                        CommonLog.d("[McuDevice] sent packages: " + mTotalSendPackages);
                        mRecvBuf = receiveData();
                        // The counter advances after the reply is read; if that reply is null, the
                        // null branch sends the package at the new index.
                        mTotalSendPackages = mTotalSendPackages + 1;
                    }
                    break;
                // Get Version.
                case 3:
                    CommonLog.i("[McuDevice] [Get Version] sent packages: "
                            + mTotalSendPackages);
                    sendData(readNextPackage(mTotalSendPackages, mBinBuf));
                    mRecvBuf = receiveData();
                    mTotalSendPackages = mTotalSendPackages + 1;
                    break;
                default:
                    CommonLog.i("[McuDevice] [Error] value: " + mRecvBuf[1] +
                            ", sent packages: " + mTotalSendPackages);
                    // Unknown reply: ends the download as failed.
                    mRecvBuf[1] = -1;
                    break;
            }
        } else {
            // Start Download.
            sendData(readNextPackage(mTotalSendPackages, mBinBuf));
            mRecvBuf = receiveData();
        }
    }

}
