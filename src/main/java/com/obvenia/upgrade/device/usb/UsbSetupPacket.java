/*
 * Describes a USB HID class control request on interface 0. A write sends its data to the device;
 * a read reserves a zeroed buffer of the requested length, which UsbUtils.sendControl fills in
 * place. The factory methods set the direction, from which the request type and request code are
 * derived. toString prints the eight setup bytes plus the data for logging.
 */
package com.obvenia.upgrade.device.usb;

import java.util.Locale;

public class UsbSetupPacket {
    private boolean mIsWrite;
    private int mValue;
    private byte[] mData;

    public static UsbSetupPacket write(int value, byte[] data) {
        UsbSetupPacket packet = new UsbSetupPacket();
        packet.mIsWrite = true;
        packet.mValue = value;
        // The caller's array is kept, not copied, so later changes to it change the packet.
        packet.mData = data;
        return packet;
    }

    public static UsbSetupPacket read(int value, int length) {
        UsbSetupPacket packet = new UsbSetupPacket();
        packet.mIsWrite = false;
        packet.mValue = value;
        // The array starts zero-filled, and sendControl's transfer writes the device's reply into
        // it.
        packet.mData = new byte[length];
        return packet;
    }

    public boolean isWrite() {
        return mIsWrite;
    }

    public int getRequestType() {
        // 0x21 means host-to-device, class request, interface recipient; 0xA1 is the same with
        // device-to-host direction.
        return mIsWrite ? 0x21 : 0xA1;
    }

    public int getRequest() {
        // These are HID class request codes: 0x09 is SET_REPORT and 0x01 is GET_REPORT.
        return mIsWrite ? 0x09 : 0x01;
    }

    public int getValue() {
        return mValue;
    }

    public byte[] getData() {
        return mData;
    }

    public int getLength() {
        return mData.length;
    }

    @Override
    public String toString() {
        // Prints value and length low byte first. For example, a 64-byte read with value 0x0300
        // shows 0xA1 0x01 0x00 0x03 0x00 0x00 0x40 0x00. The index shows as zero because
        // sendControl always sends index 0.
        return String.format(Locale.getDefault(),
                "[CTL] 0x%02X 0x%02X 0x%02X 0x%02X 0x00 0x00 0x%02X 0x%02X \n[OUT] %s",
                getRequestType(), getRequest(), (mValue & 0xFF), (mValue & 0xFF00) >> 8,
                mData.length & 0xFF, (mData.length & 0xFF00) >> 8,
                getStringFromByteArray(mData));
    }

    private String getStringFromByteArray(byte[] data) {
        StringBuilder strBuilder = new StringBuilder();
        for (byte b : data) {
            int v = b & 0XFF;
            String hx = Integer.toHexString(v);
            strBuilder.append("0x");
            if (hx.length() == 1) {
                strBuilder.append("0");
            }
            strBuilder.append(hx).append(" ");
        }
        // Upper-casing also turns the prefix into 0X, so bytes 0x0A and 0xFF print as "0X0A 0XFF
        // ".
        return strBuilder.toString().toUpperCase();
    }
}
