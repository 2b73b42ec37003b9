/*
 * Static USB helpers that take the connection and endpoints as arguments. They cover raw bulk send
 * and receive on byte arrays, HID class control transfers built from UsbSetupPacket, and finding,
 * opening, claiming and releasing a device's first HID interface and its interrupt endpoints. The
 * wrapper uses the transfer methods once connected. sendData and receiveData log each frame and
 * report failure as -1 or null, while sendControl throws IOException.
 */
package com.obvenia.upgrade.device.utils;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obvenia.upgrade.device.usb.UsbSetupPacket;
import com.obvenia.upgrade.utils.CommonLog;

import java.io.IOException;
import java.util.Arrays;

public class UsbUtils {

    public static byte[] receiveData(UsbDeviceConnection usbConnection, UsbEndpoint epIn, int len) {
        // The endpoint must be non-null; a wrong direction is logged and gives null.
        if (epIn.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] bytes = new byte[len];
            // Waits at most 5000 ms; size is the number of bytes received.
            int size = usbConnection.bulkTransfer(epIn, bytes, bytes.length, 5000);
            // Zero bytes also counts as failure. On success the whole len-byte array is returned
            // even if fewer bytes arrived, with the rest left zero.
            if (size <= 0) {
                CommonLog.e("Receiving data error");
                return null;
            }
            CommonLog.d("[R] " + ByteUtils.byteArrayToString(bytes));
            return bytes;
        }
        CommonLog.e("receiveData error " + epIn.getDirection());
        return null;
    }

    public static int sendData(UsbDeviceConnection usbConnection, UsbEndpoint epOut, byte[] bytes, int len) {
        if (epOut != null) {
            if (epOut.getDirection() == UsbConstants.USB_DIR_OUT) {
                CommonLog.d("[S] " + ByteUtils.byteArrayToString(bytes));
                // Timeout 0 means the send waits without limit; only the first len bytes of the
                // array are sent.
                int count = usbConnection.bulkTransfer(epOut, bytes, len, 0);
                if (count <= 0) {
                    CommonLog.e("send data error");
                }
                // Returns the count even when it is zero or negative; callers such as
                // bulkTransferWithoutReceive test for a positive value.
                return count;
            }
            // Logs only the numeric direction of the wrong endpoint before returning -1.
            CommonLog.e("" + epOut.getDirection());
            return -1;
        }
        CommonLog.e("epOut == null");
        return -1;
    }

    /**
     * The index is always 0 and the timeout is 1000 ms. A failed transfer throws IOException.
     * Otherwise reads return the packet buffer and writes return null.
     */
    public static byte[] sendControl(UsbDeviceConnection connection, UsbSetupPacket packet) throws IOException {
        CommonLog.d("" + packet);
        // For a read, the transfer writes the device's reply into packet.getData(), which is why
        // that same array is returned below. ctlReturn is the number of bytes moved, or negative
        // on failure.
        int ctlReturn = connection.controlTransfer(packet.getRequestType(),
                packet.getRequest(), packet.getValue(), 0x00, packet.getData(),
                packet.getLength(), 1000);
        if (ctlReturn < 0) {
            throw new IOException("SendControl error! return: " + ctlReturn);
        }
        if (!packet.isWrite()) {
            CommonLog.d("[IN] " + Arrays.toString(packet.getData()));
            return packet.getData();
        }
        return null;
    }

    public static UsbDeviceConnection openDevice(UsbManager usbManager, UsbDevice usbDevice) {
        // Uses the same check as UsbHelper.openDevice: null when the device is null or not
        // permitted.
        return (usbDevice != null && usbManager.hasPermission(usbDevice)) ?
                usbManager.openDevice(usbDevice) : null;
    }

    public static UsbInterface getInterface(UsbDevice usbDevice) {
        // Unlike UsbHelper.getInterface, there is no null guard here, so usbDevice must not be
        // null.
        int interfaceCount = usbDevice.getInterfaceCount();
        CommonLog.d("getInterface  interfaceCount = " + interfaceCount);
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return usbInterface;
            }
        }
        return null;
    }

    public static UsbEndpoint getInEndpoint(UsbInterface usbInterface) {
        int endpointCount = usbInterface.getEndpointCount();
        CommonLog.d("getInEndpoint  interface count = " + endpointCount);
        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Only interrupt endpoints qualify; the first inbound one is returned, otherwise null.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return endpoint;
            }
        }
        return null;
    }

    public static boolean lockUsb(UsbInterface usbInterface, UsbDeviceConnection usbConnection) {
        // Forces the claim, detaching a kernel driver if needed; both arguments must be non-null.
        return usbConnection.claimInterface(usbInterface, true);
    }

    public static boolean unLockUsb(UsbInterface usbInterface, UsbDeviceConnection usbConnection) {
        // Returns false if the interface could not be released.
        return usbConnection.releaseInterface(usbInterface);
    }

    public static UsbEndpoint getOutEndpoint(UsbInterface usbInterface) {
        int endpointCount = usbInterface.getEndpointCount();
        CommonLog.d("getoutEndpoint  interface count = " + endpointCount);
        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Mirrors getInEndpoint for the host-to-device direction.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return null;
    }

}
