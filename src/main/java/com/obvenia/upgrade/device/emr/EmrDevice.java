/*
 * Updates the firmware of a USB HID device through its bootloader. enterBootLoader switches the
 * running device into bootloader mode. upgrade then finds the bootloader device, streams the image
 * to it as 1056-byte frames over control transfers, waits for a finish status and sends an exit
 * command. upgrade fails without sending anything when no bootloader device is present, so
 * enterBootLoader has to succeed first. Before each frame a status byte is polled until the device
 * reports it is ready, and every frame header is built in the one static array that getBurnHeader
 * rewrites for each frame.
 */
package com.obvenia.upgrade.device.emr;

import android.hardware.usb.UsbDevice;

import com.obvenia.upgrade.config.VidPidConfigs;
import com.obvenia.upgrade.device.base.BaseHidDevice;
import com.obvenia.upgrade.device.usb.UsbDeviceWrapper;
import com.obvenia.upgrade.device.usb.UsbSetupPacket;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class EmrDevice extends BaseHidDevice {

    /**
     * Frame header template: bytes 0 and 1 stay 0x01 and 0x00, bytes 2-5 are overwritten for each
     * frame with the start and end address, and bytes 6-15 stay 0xFF.
     */
    private static final byte[] ORIGINAL_HEADER = new byte[]{
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    /**
     * Sixteen 0xFF bytes appended after the 1024 data bytes of every frame.
     */
    private static final byte[] TAIL = new byte[]{
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    public EmrDevice() {
        super(3793, VidPidConfigs.EMR_HDX_PID,
                3793, 56506);
    }

    /**
     * HDX 发送command进入bootLoader模式.
     */
    @Override
    public void enterBootLoader() {
        // The switch command goes to the normal-mode device, so without it nothing is sent and the
        // method just returns.
        UsbDevice usbDevice = getUsbDevice();
        if (usbDevice == null) {
            CommonLog.e("[EmrDevice] cannot find UsbDevice when enter bootLoader.");
            return;
        }
        UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), usbDevice);
        boolean connectState = usbDeviceWrapper.connectDevice();
        if (!connectState) {
            CommonLog.e("[EmrDevice] enter bootLoader failed because connecting to UsbDevice failed.");
            return;
        }

        CommonLog.i("[EmrDevice] send command to enter bootloader mode(bulkTransfer).");
        // The first attempt is an empty bulk transfer, and the wait only runs if that transfer
        // reports success.
        final boolean bulkTransferResult = usbDeviceWrapper.bulkTransferWithoutReceive(new byte[]{});
        if (bulkTransferResult) {
            waitingToEnterBootloader();
        }
        // bulkTransfer 后仍未进入 bootloader 时，再发一次 controlTransfer.
        if (getBootLoaderDevice() == null) {
            CommonLog.i("[EmrDevice] send command to enter bootloader mode(controlTransfer).");

            // The result of this write is not checked, and enterBootLoader reports nothing; a
            // failure only shows up later, when upgrade cannot find the bootloader device.
            usbDeviceWrapper.control(UsbSetupPacket.write(0x0301, new byte[]{}));
            waitingToEnterBootloader();
        }

        // Reached on every path after a successful connect, so the connection is closed whether or
        // not bootloader mode was reached.
        usbDeviceWrapper.disConnectDevice();
    }

    @Override
    public boolean upgrade(String upgradeFilePath) {
        if (!FileUtil.isFileExist(upgradeFilePath)) {
            CommonLog.e("[EmrDevice] upgrade failed because upgrade file does not exist.");
            return false;
        }
        // The image is loaded with readHex, and an empty result stops the upgrade before any USB
        // work.
        byte[] binBuffer = FileUtil.readHex(upgradeFilePath);
        if (binBuffer.length == 0) {
            CommonLog.e("[EmrDevice] upgrade failed because binBuffer length is 0.");
            return false;
        }

        UsbDevice bootLoaderDevice = getBootLoaderDevice();
        if (bootLoaderDevice == null) {
            CommonLog.e("[EmrDevice] cannot find bootloader UsbDevice when upgrade.");
            return false;
        }

        boolean result = false;
        UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), bootLoaderDevice);
        boolean connectState = usbDeviceWrapper.connectDevice();
        if (!connectState) {
            CommonLog.e("[EmrDevice] upgrade failed because connecting to UsbDevice failed.");
        } else {
            // True only if every frame was sent and the device then reported the finish status.
            result = upgrade(usbDeviceWrapper, binBuffer);
        }
        // Runs after both branches, so it is called even when connecting failed or a frame could
        // not be sent.
        usbDeviceWrapper.disConnectDevice();
        return result;
    }

    private boolean upgrade(UsbDeviceWrapper usbDeviceWrapper, byte[] binBuffer) {
        // Full 1024-byte frames go first, then one padded frame for the remainder. For example, a
        // 2500-byte image gives 2 full frames at addresses 0 and 1024, and a last frame at 2048
        // holding 452 data bytes plus 572 0xFF fill bytes.
        int sendFrameCount = binBuffer.length / 1024;
        CommonLog.i("[EmrDevice] total packages count: " + sendFrameCount);
        for (int i = 0; i < sendFrameCount; i++) {
            byte[] sendFrame = new byte[1024 + ORIGINAL_HEADER.length + TAIL.length];
            byte[] header = getBurnHeader(i * 1024);
            // getBurnHeader returns the shared static array, so its contents are copied into this
            // frame before the next call rewrites them.
            System.arraycopy(header, 0, sendFrame, 0, header.length);
            System.arraycopy(binBuffer, i * 1024, sendFrame, header.length, 1024);
            System.arraycopy(TAIL, 0, sendFrame, header.length + 1024, TAIL.length);
            try {
                sendFrame(usbDeviceWrapper, sendFrame);
            } catch (IOException | TimeoutException e) {
                CommonLog.e("Send Frame fail!", e);
                // Returning here skips waitForFinish and exitBootLoader, but the caller still
                // disconnects.
                return false;
            }
            // When sendFrameCount is 0 (an image under 1024 bytes) the loop body never runs, so
            // this division never divides by zero.
            int progress = (i + 1) * 100 / sendFrameCount;
            CommonLog.i("[EmrDevice] upgrade progress: " + progress);
        }
        int lastFrameLength = binBuffer.length % 1024;
        if (lastFrameLength > 0) {
            byte[] sendFrame = new byte[1024 + ORIGINAL_HEADER.length + TAIL.length];
            byte[] header = getBurnHeader(sendFrameCount * 1024);
            System.arraycopy(header, 0, sendFrame, 0, header.length);
            System.arraycopy(binBuffer, sendFrameCount * 1024, sendFrame, header.length, lastFrameLength);
            // Fills the unused part of the data area with 0xFF so the frame keeps its fixed
            // 1056-byte size.
            for (int i = 0; i < 1024 - lastFrameLength; i++) {
                sendFrame[header.length + lastFrameLength + i] = (byte) 0xff;
            }
            System.arraycopy(TAIL, 0, sendFrame, header.length + 1024, TAIL.length);
            try {
                sendFrame(usbDeviceWrapper, sendFrame);
            } catch (IOException | TimeoutException e) {
                CommonLog.e("Send Frame fail!", e);
                return false;
            }
            CommonLog.d("[EmrDevice] upgrade progress: 100");
        }
        boolean finished = waitForFinish(usbDeviceWrapper);
        // Sent even when waitForFinish saw no finish status, so the device is asked to leave
        // bootloader mode in both cases.
        exitBootLoader(usbDeviceWrapper);

        return finished;
    }

    /**
     * Writes the start address and start + 1023 big-endian into bytes 2-3 and 4-5, keeping only
     * the low 16 bits of each. For example, 2048 gives 0x08 0x00, and the end address 3071 gives
     * 0x0B 0xFF.
     */
    private byte[] getBurnHeader(int burnAddress) {
        ORIGINAL_HEADER[2] = (byte) ((burnAddress >> 8) & 0xff);
        ORIGINAL_HEADER[3] = (byte) (burnAddress & 0xff);
        int nextBurnAddress = burnAddress + 1024 - 1;

        ORIGINAL_HEADER[4] = (byte) ((nextBurnAddress >> 8) & 0xff);
        ORIGINAL_HEADER[5] = (byte) (nextBurnAddress & 0xff);
        return ORIGINAL_HEADER;
    }

    private void sendFrame(UsbDeviceWrapper usbDeviceWrapper, byte[] buff) throws IOException, TimeoutException {
        // A frame is written only after the device reports a ready status; otherwise the
        // TimeoutException propagates and the upgrade stops.
        waitForWriting(usbDeviceWrapper);
        usbDeviceWrapper.control(UsbSetupPacket.write(0x0300, buff));
    }

    private void waitForWriting(UsbDeviceWrapper usbDeviceWrapper) throws TimeoutException {
        byte status = 0x00;
        // Up to ten reads, with a 10 ms sleep after each read that does not match. status keeps
        // byte 4 of the last 8-byte reply and stays 0 if no such reply arrives, which ends in the
        // exception below.
        for (int i = 0; i < 10; i++) {
            byte[] array = usbDeviceWrapper.control(UsbSetupPacket.read(0x0100, 8));
            if (array != null && array.length == 8) {
                status = array[4];
                if (status == 2 || status == 4) {
                    break;
                }
            }
            CommonUtils.safeSleep(10L);
        }
        CommonLog.d(status + "");
        if (status != 2 && status != 4) {
            throw new TimeoutException("[EmrDevice] device not ready for writing, status " + status);
        }
    }

    /**
     * @return true when the device reported the end of the burn
     */
    private boolean waitForFinish(UsbDeviceWrapper usbDeviceWrapper) {
        byte status = 0;
        // Same ten-try, 10 ms polling as waitForWriting, but only status 2 is accepted, and a miss
        // returns false instead of throwing.
        for (int i = 0; i < 10; i++) {
            byte[] array = usbDeviceWrapper.control(UsbSetupPacket.read(0x0100, 8));
            if (array != null && array.length == 8) {
                status = array[4];
                // 状态为 2 时表示烧写结束
                if (status == 2) {
                    break;
                }
            }
            CommonUtils.safeSleep(10L);
        }
        CommonLog.d(status + "");
        return status == 2;
    }

    private void exitBootLoader(UsbDeviceWrapper usbDeviceWrapper) {
        CommonLog.i("[EmrDevice] send command to exit bootloader mode.");

        // The result of the exit write is not checked; the method then calls
        // waitingToExitBootloader from the base class.
        usbDeviceWrapper.control(UsbSetupPacket.write(0x0200, new byte[]{}));
        waitingToExitBootloader();
    }
}
