/*
 * Stand-in for the board's vendor system service "SMARTBoardService" (a host).
 * AIDL-shaped: Stub.asInterface gives the in-process implementation a run registers, or null.
 */
package android.os;

public interface ISMARTBoardService extends IInterface {
    Messenger getMessenger() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTBoardService {
        private static final String DESCRIPTOR = "android.os.ISMARTBoardService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTBoardService asInterface(IBinder binder) {
            return binder == null ? null : (ISMARTBoardService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
