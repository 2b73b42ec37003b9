/*
 * Stand-in for the interface of the AM40 board service in the app com.wolo.service (a host).
 * AIDL-shaped: Stub.asInterface gives the in-process implementation a run registers, or null.
 */
package com.wolo.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoloAM40Service extends IInterface {
    String ReadWoloDataForAM40(int selector) throws RemoteException;

    abstract class Stub extends Binder implements IWoloAM40Service {
        private static final String DESCRIPTOR = "com.wolo.service.IWoloAM40Service";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoloAM40Service asInterface(IBinder binder) {
            return binder == null ? null : (IWoloAM40Service) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
