// Stand-in for the older Point Mobile "ScannerService" AIDL interface (device.scanner), AIDL-shaped. Device side:
// Service, backed by ScanManager.Device; register it under "ScannerService" (Robolectric:
// ShadowServiceManager.addBinderService).
package device.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import device.sdk.ScanManager;

/**
 * Unlike generated AIDL code, Stub.asInterface gives null rather than a Proxy for another
 * process's binder, and Stub lacks onTransact, so calls stay in one process.
 */
public interface IScannerService extends IInterface {
    void aDecodeAPIInit() throws RemoteException;
    void aDecodeSetDecodeEnable(int enable) throws RemoteException;
    void aDecodeSetResultType(int type) throws RemoteException;
    void aDecodeGetResult(DecodeResult result) throws RemoteException;

    abstract class Stub extends Binder implements IScannerService {
        private static final String DESCRIPTOR = "device.scanner.IScannerService";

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
        public void aDecodeSetDecodeEnable(int enable) { ScanManager.Device.decodeEnable = enable; }
        public void aDecodeSetResultType(int type) { ScanManager.Device.resultType = type; }

        /** Fills the last decode into result, as ScanManager does. */
        public void aDecodeGetResult(DecodeResult result) { new ScanManager().aDecodeGetResult(result); }
    }
}
