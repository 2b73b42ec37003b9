/*
 * Stand-in for the Gen5 panel's vendor system service "SMARTSettingsGen5Service" (a host).
 * AIDL-shaped: Stub.asInterface gives the in-process implementation a run registers, or null.
 */
package android.os;

public interface ISMARTSettingsGen5Service extends IInterface {
    String getTouchControllerFirmwareVersion() throws RemoteException;

    String getScalarFirmwareVersion() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTSettingsGen5Service {
        private static final String DESCRIPTOR = "android.os.ISMARTSettingsGen5Service";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTSettingsGen5Service asInterface(IBinder binder) {
            return binder == null ? null : (ISMARTSettingsGen5Service) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
