/*
 * Wraps UsbManager and UsbDeviceConnection calls for an HID device. It finds the device's first
 * HID interface and that interface's interrupt endpoints, opens and claims the interface, and
 * moves 64-byte frames over the endpoints. Most methods return null, false or -1 instead of
 * throwing when the device, interface or endpoint is missing. The wrapper calls them in this
 * order: interface, endpoints, open, claim, transfers, then release and close.
 */
package com.obvenia.upgrade.device.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obvenia.upgrade.device.utils.ByteUtils;
import com.obvenia.upgrade.utils.CommonLog;

import java.nio.ByteBuffer;

public class UsbHelper {
    private UsbManager mUsbManager;

    public UsbHelper(UsbManager usbManager) {
        mUsbManager = usbManager;
    }

    public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
        // Returns null when the app lacks permission for the device; no permission request is made
        // here.
        return (usbDevice != null && mUsbManager.hasPermission(usbDevice)) ?
                mUsbManager.openDevice(usbDevice) : null;
    }

    public int writeData(UsbDeviceConnection connection, UsbEndpoint outPoint, ByteBuffer dataBuffer, int timeout) {
        // Rejects a missing endpoint, or one pointing device-to-host, before the connection is
        // touched.
        if (null == outPoint || outPoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            CommonLog.e("out point error when writeData: " + ByteUtils.getStringFromByteArray(dataBuffer.array()));
            return -1;
        }
        CommonLog.d("send data: " + ByteUtils.getStringFromByteBuffer(dataBuffer));
        // Sends the full backing array and ignores position and limit, so a 64-byte frame buffer
        // always goes out as 64 bytes. The buffer must be array-backed, as ByteBuffer.allocate
        // buffers are.
        byte[] data = dataBuffer.array();
        // Returns the number of bytes transferred, or a negative value on failure.
        return connection.bulkTransfer(outPoint, data, data.length, timeout);
    }

    public ByteBuffer readOnce(UsbDeviceConnection connection, UsbEndpoint inPoint, int requestLen) {
        if (null == inPoint || inPoint.getDirection() != UsbConstants.USB_DIR_IN) {
            CommonLog.e("in point error when readOnce");
            return null;
        }
        byte[] data = new byte[requestLen];
        // len is the number of bytes received, or negative on failure or after the 3000 ms
        // timeout; the log below prints the whole array either way.
        int len = connection.bulkTransfer(inPoint, data, data.length, 3000);
        CommonLog.d("receive data: " + ByteUtils.getStringFromByteArray(data));
        // After put, the returned buffer's position is at requestLen, so readers must flip or
        // rewind it, or use array(). A zero-length read still returns a buffer.
        return len >= 0 ? ByteBuffer.allocate(requestLen).put(data) : null;
    }

    public UsbInterface getInterface(UsbDevice usbDevice) {
        if (null != usbDevice) {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                // Only the first HID-class interface is used; a device with none yields null.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    return usbInterface;
                }
            }
            return null;
        }
        return null;
    }

    public UsbEndpoint getOutEndPoint(UsbInterface usbInterface) {
        return getEndPoint(usbInterface, UsbConstants.USB_DIR_OUT);
    }

    public UsbEndpoint getInEndPoint(UsbInterface usbInterface) {
        return getEndPoint(usbInterface, UsbConstants.USB_DIR_IN);
    }

    public boolean lockInterface(UsbDeviceConnection connection, UsbInterface usbInterface) {
        // Passing true forces the claim, detaching any kernel driver bound to the interface if
        // needed.
        return connection != null && usbInterface != null && connection.claimInterface(usbInterface, true);
    }

    public boolean unLockInterface(UsbDeviceConnection connection, UsbInterface usbInterface) {
        return connection != null && usbInterface != null && connection.releaseInterface(usbInterface);
    }

    public void closeDevice(UsbDeviceConnection connection) {
        if (null != connection) {
            connection.close();
        }
    }

    private UsbEndpoint getEndPoint(UsbInterface usbInterface, int direction) {
        if (null != usbInterface) {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                // Only interrupt endpoints match, and the first one in the given direction is
                // returned.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                        && endpoint.getDirection() == direction) {
                    return endpoint;
                }
            }
            return null;
        }
        return null;
    }

}
