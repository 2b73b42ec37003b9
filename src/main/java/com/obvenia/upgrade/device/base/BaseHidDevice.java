/*
 * Base class for HID devices that are flashed through a bootloader. It finds the normal-mode
 * device by vendor id plus a product-id range, and the bootloader device by a fixed vendor and
 * product id, each by scanning the current USB device list. Subclasses implement `enterBootLoader`
 * and `upgrade`. They may use the two waiting helpers to poll until the device switches modes.
 */
package com.obvenia.upgrade.device.base;

import android.hardware.usb.UsbDevice;
import android.util.Range;

import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.UsbManagerHolder;
import com.obvenia.upgrade.utils.UsbUtil;

import java.util.List;

public abstract class BaseHidDevice {

    private int mVendorId;
    private Range<Integer> mProductIdRange;
    private int mBootLoaderVendorId;
    private int mBootLoaderProductId;

    public BaseHidDevice(int vendorId, Range<Integer> productIdRange, int bootLoaderVendorId, int bootLoaderProductId) {
        mVendorId = vendorId;
        mProductIdRange = productIdRange;
        mBootLoaderVendorId = bootLoaderVendorId;
        mBootLoaderProductId = bootLoaderProductId;
    }

    /**
     * Returns the first matching device in list order, or null when none matches.
     */
    public UsbDevice getUsbDevice() {
        List<UsbDevice> deviceList = UsbUtil.getDevices(UsbManagerHolder.i().getUsbManager());
        for (UsbDevice device : deviceList) {
            if (UsbUtil.isTargetDevice(device, mVendorId, mProductIdRange)) {
                return device;
            }
        }
        return null;
    }

    public UsbDevice getBootLoaderDevice() {
        List<UsbDevice> deviceList = UsbUtil.getDevices(UsbManagerHolder.i().getUsbManager());
        for (UsbDevice device : deviceList) {
            if (UsbUtil.isTargetDevice(device, mBootLoaderVendorId, mBootLoaderProductId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Polls at most 10 times, sleeping 2 s before each check, so it waits up to about 20 s. On
     * timeout it returns silently, so callers must re-check `getBootLoaderDevice` themselves.
     */
    protected void waitingToEnterBootloader() {
        for (int i = 0; i < 10; i++) {
            CommonUtils.safeSleep(2_000L);
            if (getBootLoaderDevice() != null) {
                CommonLog.i("[" + this.getClass().getSimpleName() + "] " + "enter bootloader mode succeeded.");
                return;
            }
            CommonLog.i("[" + this.getClass().getSimpleName() + "] " + "waiting to enter bootloader mode - " + i);
        }
    }

    /**
     * Mirrors the bootloader wait, but looks for the normal-mode device. A timeout is again only
     * logged, not reported.
     */
    protected void waitingToExitBootloader() {
        for (int i = 0; i < 10; i++) {
            CommonUtils.safeSleep(2_000L);
            if (getUsbDevice() != null) {
                CommonLog.i("[" + this.getClass().getSimpleName() + "] " + "exit bootloader mode succeeded.");
                return;
            }
            CommonLog.i("[" + this.getClass().getSimpleName() + "] " + "waiting to exit bootloader mode - " + i);
        }
    }

    public abstract void enterBootLoader();

    public abstract boolean upgrade(String filePath);
}
