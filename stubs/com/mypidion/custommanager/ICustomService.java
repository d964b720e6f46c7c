/*
 * Stand-in for the handset maker's ICustomService, the "customservice" system service for vendor
 * properties. Reader asks it only below API 23.
 */
package com.mypidion.custommanager;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICustomService {
    String DESCRIPTOR = "com.mypidion.custommanager.ICustomService";

    String getBBProperty(String key) throws RemoteException;

    void setBBProperty(String key, String value) throws RemoteException;

    abstract class Stub {
        /**
         * The service behind the binder, when the binder is one in this process; otherwise null.
         */
        public static ICustomService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICustomService ? (ICustomService) local : null;
        }
    }
}
