// Stand-in for the Point Mobile "ScannerService" AIDL interface (device.common), AIDL-shaped: Stub.asInterface
// finds the interface a binder carries. Device side: Service, the scanner service backed by ScanManager.Device;
// register it under "ScannerService" (Robolectric: ShadowServiceManager.addBinderService).
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import device.sdk.ScanManager;

/**
 * Unlike generated AIDL code, Stub.asInterface gives null, not a Proxy, for another process's
 * binder, and Stub has no onTransact, so only a Service in the same process answers calls.
 */
public interface IScannerService extends IInterface {
    void aDecodeAPIInit() throws RemoteException;
    void aDecodeAPIDeinit() throws RemoteException;
    void aDecodeSetDecodeEnable(int enable) throws RemoteException;
    void aDecodeSetResultType(int type) throws RemoteException;
    void aDecodeSetTerminator(int terminator) throws RemoteException;
    int aDecodeGetTerminator() throws RemoteException;

    abstract class Stub extends Binder implements IScannerService {
        private static final String DESCRIPTOR = "device.common.IScannerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScannerService asInterface(IBinder obj) {
            IInterface in = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return in instanceof IScannerService ? (IScannerService) in : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Service extends Stub {
        public void aDecodeAPIInit() { ScanManager.Device.init = true; }
        public void aDecodeAPIDeinit() { ScanManager.Device.init = false; }
        public void aDecodeSetDecodeEnable(int enable) { ScanManager.Device.decodeEnable = enable; }
        public void aDecodeSetResultType(int type) { ScanManager.Device.resultType = type; }
        public void aDecodeSetTerminator(int terminator) { ScanManager.Device.terminator = terminator; }
        public int aDecodeGetTerminator() { return ScanManager.Device.terminator; }
    }
}
