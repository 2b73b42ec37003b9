/*
 * Stand-in for the Gen5 panel's "SMARTSettingsGen5Service" system service (a host): its touch and
 * scaler firmware versions are the system properties sys.gen5.touch_version and
 * sys.gen5.scaler_version ("N/A" until set).
 */
package android.os;

public class SMARTSettingsGen5Service extends ISMARTSettingsGen5Service.Stub {
    @Override
    public String getTouchControllerFirmwareVersion() {
        return SystemProperties.get("sys.gen5.touch_version", "N/A");
    }

    @Override
    public String getScalarFirmwareVersion() {
        return SystemProperties.get("sys.gen5.scaler_version", "N/A");
    }
}
