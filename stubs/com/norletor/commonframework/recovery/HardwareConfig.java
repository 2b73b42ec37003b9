/*
 * Stand-in for the common framework's hardware configuration that recovery applies.
 */
package com.norletor.commonframework.recovery;

import com.norletor.commonframework.ModuleType;

public final class HardwareConfig {
    private final Builder mValues;

    private HardwareConfig(Builder values) {
        mValues = values;
    }

    /** True when no setting is given. */
    public boolean isEmpty() {
        Builder b = mValues;
        return b.pin == null && b.usbMassStorage == null && b.micArray == null && b.wifiRadio == null
                && b.ethernet == null && b.nfc == null && b.bluetoothRadio == null && b.forceNoIq == null
                && b.useMode == null;
    }

    @Override
    public String toString() {
        Builder b = mValues;
        return "HardwareConfig{pin=" + b.pin + ", usb=" + b.usbMassStorage + ", mic=" + b.micArray + ", wifi="
                + b.wifiRadio + ", ethernet=" + b.ethernet + ", nfc=" + b.nfc + ", bluetooth=" + b.bluetoothRadio
                + ", noIq=" + b.forceNoIq + ", mode=" + b.useMode + '}';
    }

    public static class Builder {
        public String pin;
        public Boolean usbMassStorage;
        public Boolean micArray;
        public Boolean wifiRadio;
        public Boolean ethernet;
        public Boolean nfc;
        public Boolean bluetoothRadio;
        public Boolean forceNoIq;
        public ModuleType useMode;

        public HardwareConfig build() {
            return new HardwareConfig(this);
        }
    }
}
