/*
 * Stand-in for the board's vendor system service "SMARTSettingsService" (a host).
 * AIDL-shaped: Stub.asInterface gives the in-process implementation a run registers, or null.
 */
package android.os;

public interface ISMARTSettingsService extends IInterface {
    int getBoardModel() throws RemoteException;

    String getStringBoardModel() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTSettingsService {
        private static final String DESCRIPTOR = "android.os.ISMARTSettingsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTSettingsService asInterface(IBinder binder) {
            return binder == null ? null : (ISMARTSettingsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
