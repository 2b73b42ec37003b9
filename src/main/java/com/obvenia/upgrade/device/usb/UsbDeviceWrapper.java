/*
 * Holds one USB device's HID connection state and offers two transfer paths: 64-byte ByteBuffer
 * frames go through UsbHelper, and raw byte arrays or control packets go through UsbUtils.
 * connectDevice must run first, because it fills the interface, endpoints and connection that
 * every transfer method reads. disConnectDevice or close releases them and clears those fields but
 * keeps the device, so connectDevice can be called again.
 */
package com.obvenia.upgrade.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obvenia.upgrade.device.utils.UsbUtils;
import com.obvenia.upgrade.utils.CommonLog;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbDeviceWrapper implements Closeable {
    private UsbHelper mUsbHelper;
    private UsbDevice mUsbDevice;

    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mOutPoint;
    private UsbEndpoint mInPoint;

    public UsbDeviceWrapper(UsbManager usbManager, UsbDevice usbDevice) {
        mUsbHelper = new UsbHelper(usbManager);
        mUsbDevice = usbDevice;
    }

    /**
     * Callers can tell the results apart: a failed transfer gives an empty array, a successful
     * write gives null, and a successful read gives the packet's filled buffer.
     */
    public byte[] control(final UsbSetupPacket usbSetupPacket) {
        try {
            return UsbUtils.sendControl(mConnection, usbSetupPacket);
        } catch (IOException e) {
            CommonLog.e(e);
            return new byte[0];
        }
    }

    /**
     * Writes with timeout 0, then reads back as many bytes as were sent with a 5000 ms timeout;
     * null means the read failed or returned no bytes.
     */
    public byte[] bulkTransfer(byte[] data) {
        UsbUtils.sendData(mConnection, mOutPoint, data, data.length);
        return UsbUtils.receiveData(mConnection, mInPoint, data.length);
    }

    public boolean bulkTransferWithoutReceive(byte[] data) {
        return UsbUtils.sendData(mConnection, mOutPoint, data, data.length) > 0;
    }

    public ByteBuffer writeAndReadOnce(ByteBuffer dataBuffer) {
        // The write uses timeout 0, so it waits without limit; the read happens whatever the write
        // returned.
        write(dataBuffer, 0);
        return readOnce();
    }

    public int write(ByteBuffer dataBuffer, int timeout) {
        return mUsbHelper.writeData(mConnection, mOutPoint, dataBuffer, timeout);
    }

    public ByteBuffer readOnce() {
        // Reads at most 64 bytes, matching the frame size of the protocol classes, with the
        // helper's 3000 ms timeout; it returns null on failure.
        return mUsbHelper.readOnce(mConnection, mInPoint, 64);
    }

    public boolean connectDevice() {
        // The order matters: the endpoints come from the chosen interface, and claiming needs both
        // the opened connection and the interface.
        mInterface = mUsbHelper.getInterface(mUsbDevice);
        mOutPoint = mUsbHelper.getOutEndPoint(mInterface);
        mInPoint = mUsbHelper.getInEndPoint(mInterface);
        mConnection = mUsbHelper.openDevice(mUsbDevice);
        mUsbHelper.lockInterface(mConnection, mInterface);
        // Reports true when the device, interface and connection are non-null; neither the
        // endpoint lookup nor the claim result affects it.
        return isConnected();
    }

    public void disConnectDevice() {
        // The helper methods skip a null connection or interface, so this also runs before
        // connectDevice or a second time.
        mUsbHelper.unLockInterface(mConnection, mInterface);
        mUsbHelper.closeDevice(mConnection);
        mConnection = null;
        mInterface = null;
        mInPoint = null;
        mOutPoint = null;
    }

    public boolean isConnected() {
        return mUsbDevice != null && mInterface != null && mConnection != null;
    }

    @Override
    public void close() {
        disConnectDevice();
    }
}
