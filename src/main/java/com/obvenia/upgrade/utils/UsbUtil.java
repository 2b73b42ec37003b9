/*
 * Static helpers that read the USB devices currently attached through an UsbManager. They can
 * return them as a list, format them as one text line per device, or test a device against a
 * vendor id and a product id or product-id range. A null manager is logged and yields an empty
 * list or an empty string instead of an exception.
 */
package com.obvenia.upgrade.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbUtil {
    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private UsbUtil() {

    }

    /**
     * Copies the values of the manager's device map into a new list. The order follows the map's
     * iteration, so callers should not rely on it.
     */
    public static List<UsbDevice> getDevices(UsbManager usbManager) {
        if (null != usbManager) {
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            List<UsbDevice> usbDeviceList = new ArrayList<>();
            for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
                UsbDevice usbDevice = entry.getValue();
                usbDeviceList.add(usbDevice);
            }
            return usbDeviceList;
        } else {
            CommonLog.e("[UsbUtil] UsbManager is null when getDevices.");
            return new ArrayList<>();
        }
    }

    public static String getDevicesInfo(UsbManager usbManager) {
        if (null != usbManager) {
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
                UsbDevice device = entry.getValue();
                // "%02X" pads to at least two uppercase hex digits: vendor 5 prints "0x05", while
                // 0x1A86 prints in full. The map key is the device name, and a null product name
                // is appended as the text "null".
                String msg = "[vid] " + String.format("0x%02X", device.getVendorId()) + " [pid] "
                        + String.format("0x%02X [", device.getProductId()) + entry.getKey() + "] "
                        + device.getProductName() + "\n";
                builder.append(msg);
            }
            return builder.toString();
        } else {
            CommonLog.e("[UsbUtil] UsbManager is null when getDevicesInfo.");
            return "";
        }
    }

    /**
     * Requires an exact match on both ids, and a null device gives false.
     */
    public static boolean isTargetDevice(UsbDevice device, int vid, int pid) {
        return null != device && device.getVendorId() == vid && device.getProductId() == pid;
    }

    /**
     * A null range always gives false.
     */
    public static boolean isTargetDevice(UsbDevice device, int vid, Range<Integer> pidRange) {
        // Range.contains includes both bounds, so a range of [0x10, 0x20] accepts product id 0x20.
        return null != device && null != pidRange && device.getVendorId() == vid
                && pidRange.contains(device.getProductId());
    }
}
