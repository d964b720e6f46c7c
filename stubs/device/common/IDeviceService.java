// Stand-in for the Point Mobile "DeviceService" AIDL interface (device.common), AIDL-shaped. Device side:
// Service, reporting what device.sdk.Information reports; register it under "DeviceService"
// (Robolectric: ShadowServiceManager.addBinderService).
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import device.sdk.Information;

/**
 * Unlike generated AIDL code, Stub.asInterface gives null, not a Proxy, for another process's
 * binder, and Stub lacks onTransact.
 */
public interface IDeviceService extends IInterface {
    String getSerialNumber() throws RemoteException;
    String getManufacturer() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceService {
        private static final String DESCRIPTOR = "device.common.IDeviceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceService asInterface(IBinder obj) {
            IInterface in = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return in instanceof IDeviceService ? (IDeviceService) in : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Service extends Stub {
        public String getSerialNumber() { return new Information().getSerialNumber(); }
        public String getManufacturer() { return new Information().getManufacturer(); }
    }
}
