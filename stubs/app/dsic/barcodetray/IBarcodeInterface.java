// Stand-in for the DSIC barcode tray's AIDL interface (app.dsic.barcodetray), AIDL-shaped. Device side: Tray,
// the tray service; hand Tray.service() to the bind (Robolectric: ShadowApplication's
// setComponentNameAndServiceForBindService) and read back Tray.recvType() (-1 until the app sets it).
package app.dsic.barcodetray;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBarcodeInterface extends IInterface {
    void SetRecvType(int type) throws RemoteException;

    abstract class Stub extends Binder implements IBarcodeInterface {
        private static final String DESCRIPTOR = "app.dsic.barcodetray.IBarcodeInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBarcodeInterface asInterface(IBinder obj) {
            IInterface in = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return in instanceof IBarcodeInterface ? (IBarcodeInterface) in : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class Tray extends Stub {
        private static Tray service;
        private static int recvType = -1;

        public static Tray service() {
            if (service == null) service = new Tray();
            return service;
        }

        public static int recvType() {
            return recvType;
        }

        public static void reset() {
            service = null;
            recvType = -1;
        }

        @Override
        public void SetRecvType(int type) {
            recvType = type;
        }
    }
}
