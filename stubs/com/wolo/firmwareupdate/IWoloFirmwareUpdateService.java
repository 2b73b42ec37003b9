/*
 * Stand-in for the interface of the firmware update service in the app com.wolo.firmwareupdate (a host).
 * AIDL-shaped: Stub.asInterface gives the in-process implementation a run registers, or null.
 */
package com.wolo.firmwareupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoloFirmwareUpdateService extends IInterface {
    String getPartNumber() throws RemoteException;

    String getHardwareReversion() throws RemoteException;

    String getECVersion() throws RemoteException;

    String getBinaryFileVersion(String path) throws RemoteException;

    void startECUpdate(String path) throws RemoteException;

    String getECUpdateStatus() throws RemoteException;

    abstract class Stub extends Binder implements IWoloFirmwareUpdateService {
        private static final String DESCRIPTOR = "com.wolo.firmwareupdate.IWoloFirmwareUpdateService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoloFirmwareUpdateService asInterface(IBinder binder) {
            return binder == null ? null : (IWoloFirmwareUpdateService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
