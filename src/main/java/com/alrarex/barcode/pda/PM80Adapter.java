/*
 * Connects the device scanner to the app's web page and chooses the scanner setup from the device
 * model. initScanner first registers the clipboard listener, then runs one of three init routines
 * chosen by UserInfo.MDLNM. Each routine fills the static mScanner and mDecodeResult, and two of
 * them also fill iScanner. Results reach the page either through sendToHtml, via the clipboard, or
 * through ScanResultReceiver, via a broadcast; both call the page's getScan with a JSON object
 * keyed "BARCODE" when UserInfo.BARCODEFLAG is "true", and show a toast otherwise. onDestroyDevice
 * shuts the scanner down and nulls the statics, after which the receiver only logs. srvConn passes
 * service connect events to ServiceConnectionHandler.
 */
package com.alrarex.barcode.pda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.widget.Toast;

import app.dsic.barcodetray.IBarcodeInterface;

import com.alrarex.barcode.activiry.BarcodeDeclaration;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.fragment.BaseFragment;
import com.jalvetor.framework.util.NWLog;

import device.common.DecodeResult;
import device.common.IDeviceService;
import device.common.IScannerService;
import device.sdk.ScanManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PM80Adapter {

    /**
     * Message codes that srvConn posts and ServiceConnectionHandler switches on.
     */
    public final int SERVICE_CONNECTED = 0;
    public final int SERVICE_DISCONNECTED = 1;
    /**
     * Static so the static ScanResultReceiver can reach it. Set by every init routine and nulled
     * by onDestroyDevice.
     */
    private static ScanManager mScanner;
    private static DecodeResult mDecodeResult;
    /**
     * Static, so each new adapter replaces the fragment kept by the previous one.
     */
    public static BaseFragment parentBaseFragment;
    public IBarcodeInterface mBarcode;
    public ServiceConnectionHandler mServiceConnectionHandler = new ServiceConnectionHandler();
    private static IScannerService iScanner;
    public IDeviceService mDeviceService = null;
    private Activity mActivity = null;
    /**
     * Receives the scanner's previous result type in initScannerPM86, just before that routine
     * forces the type to 2.
     */
    private int mBackupResultType = 2;

    public PM80Adapter(Activity activity, BaseFragment fragment) {
        mActivity = activity;
        parentBaseFragment = fragment;
    }

    /**
     * The clipboard listener is registered before any model check, so it is set up even if scanner
     * setup fails. Models are matched as exact strings; any other value, including null, falls
     * through to the PM80 routine. Only the PM86 routine lets exceptions escape from here.
     */
    public void initScanner() throws RemoteException {
        initClipManager();
        if ("PM86".equals(UserInfo.MDLNM) || "PM67".equals(UserInfo.MDLNM)) {
            initScannerPM86();
        } else if ("PM66".equals(UserInfo.MDLNM)) {
            initScannerPM66();
        } else {
            initScannerPM80();
        }
    }

    public void initClipManager() {
        NWLog.d("📌 INIT CLIP MANAGER : " + UserInfo.MDLNM);
        // Empty results are dropped. This covers the "" that ClipboardHelper forwards after it
        // clears the clipboard. Any exception raised while sending ends in a log entry and a
        // toast.
        ClipboardHelper.initClipManager(mActivity, new IBarcodeResult() {
            @Override
            public void result(String result) {
                try {
                    if (!result.isEmpty()) {
                        NWLog.d("📌 받은 바코드: " + result);
                        sendToHtml(result);
                    }
                } catch (Exception e) {
                    NWLog.e(e.toString());
                    Toast.makeText(mActivity, "스캔을 할수 없습니다.\n다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * "SCAN AGAIN" and "" are both reported to the page as {"BARCODE":"NO"}. Any other string is
     * sent as is.
     */
    public void sendToHtml(String result) {
        try {
            JSONObject obj = new JSONObject();

            if (!"SCAN AGAIN".equals(result) && !"".equals(result)) {
                obj.put("BARCODE", result);

                if (UserInfo.BARCODEFLAG.equals("true")) {
                    // Each % is replaced with the JavaScript escape \x25, so the javascript: URL
                    // text carries no % while the page still gets the literal character. For
                    // example, "A%20B" becomes "A\x2520B" in the URL, which JavaScript reads as
                    // "A%20B".
                    BaseFragment.main_webview.loadUrl("javascript:getScan(" + obj.toString().replace("%", "\\x25") + "); ");
                } else {
                    Toast.makeText(mActivity, "스캔을 할수 없습니다.\n확인 버튼을 눌러주세요.", Toast.LENGTH_SHORT).show();
                }
                NWLog.d("바코드 스캔성공 : " + obj.toString());
            } else {
                obj.put("BARCODE", "NO");
                if (UserInfo.BARCODEFLAG.equals("true")) {
                    // Needs no % escaping, because the only value here is "NO".
                    BaseFragment.main_webview.loadUrl("javascript:getScan(" + obj.toString() + "); ");
                } else {
                    Toast.makeText(mActivity, "스캔을 할수 없습니다.\n확인 버튼을 눌러주세요.", Toast.LENGTH_SHORT).show();
                }
                NWLog.d("바코드 스캔실패 : " + obj.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "스캔을 할수 없습니다.\n다시 시도해 주세요.(JSONException)", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Setup for PM80 and every unlisted model. It sleeps 500 ms on the calling thread before
     * looking up the service and again after aDecodeAPIInit, before enabling decoding. If no
     * "ScannerService" is registered, only mScanner and mDecodeResult are set. Any exception is
     * logged and swallowed.
     */
    private void initScannerPM80() {
        NWLog.d("📌 initScannerPM80() PM80 etc : " + UserInfo.MDLNM);
        try {
            mScanner = new ScanManager();
            mDecodeResult = new DecodeResult();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException localInterruptedException) {
            }
            iScanner = IScannerService.Stub.asInterface(ServiceManager.getService("ScannerService"));
            if (iScanner != null) {
                iScanner.aDecodeAPIInit();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException localInterruptedException) {
                }
                iScanner.aDecodeSetDecodeEnable(1);
                // Result type 2 is set through the service, while the terminator is set through
                // ScanManager. The PM66 routine sets both through the service.
                iScanner.aDecodeSetResultType(2);

                mScanner.aDecodeSetTerminator(0);

            }
        } catch (Exception e) {
            NWLog.d("바코드 init 실패 : " + e.toString());
        }
    }

    /**
     * Same sequence as the PM80 routine, but it uses result type 1 and terminator 5, both set
     * through iScanner. It then logs the terminator read back from the service to confirm the
     * setting.
     */
    private void initScannerPM66() {
        NWLog.d("📌 initScannerPM66() PM66 : " + UserInfo.MDLNM);
        try {
            mScanner = new ScanManager();
            mDecodeResult = new DecodeResult();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException localInterruptedException) {
            }
            iScanner = IScannerService.Stub.asInterface(ServiceManager.getService("ScannerService"));
            if (iScanner != null) {
                iScanner.aDecodeAPIInit();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException localInterruptedException) {
                }
                iScanner.aDecodeSetDecodeEnable(1);
                iScanner.aDecodeSetResultType(1);

                iScanner.aDecodeSetTerminator(5);

                NWLog.d("바코드 terCode : " + iScanner.aDecodeGetTerminator());
            }
        } catch (Exception e) {
            NWLog.d("바코드 init 실패 : " + e.toString());
        }
    }

    /**
     * Uses ScanManager alone and never looks up the scanner service, so iScanner keeps whatever
     * value it already had. There is no try block, so an exception from ScanManager propagates out
     * of initScanner.
     */
    private void initScannerPM86() {
        NWLog.d("📌 initScannerPM86() : " + UserInfo.MDLNM);
        mScanner = new ScanManager();
        mDecodeResult = new DecodeResult();

        try {
            Thread.sleep(500L);
        } catch (InterruptedException localInterruptedException) {
        }

        // The current result type is read before it is overwritten with 2, so the previous value
        // is kept in mBackupResultType.
        mBackupResultType = mScanner.aDecodeGetResultType();
        mScanner.aDecodeSetResultType(2);
        mScanner.aDecodeSetTerminator(0);
    }


    /**
     * Created when the adapter is constructed, so it is bound to the Looper of the constructing
     * thread. Messages from srvConn are therefore handled on that thread.
     */
    class ServiceConnectionHandler extends Handler {
        ServiceConnectionHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SERVICE_CONNECTED:
                    Connect();
                    break;
                case SERVICE_DISCONNECTED:
                    Disconnect();
                    break;
            }

        }//end of handleMessage


        /**
         * srvConn sets mBarcode before posting the connect message. This call asks the bound
         * service to deliver results as intent events, passing the enum ordinal. If mBarcode has
         * been nulled by a disconnect before this runs, the exception is printed and ignored.
         */
        private void Connect() {
            try {
                mBarcode.SetRecvType(BarcodeDeclaration.RECEIVE_TYPE.INTENT_EVENT.ordinal());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }//end of Connect


        /**
         * Does nothing; srvConn itself clears mBarcode.
         */
        private void Disconnect() {
        }
    }

    /**
     * Static, so it holds no adapter reference and reads only the static scanner state. Each
     * broadcast reuses the shared mDecodeResult, recycling it before the read.
     */
    public static class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requires mScanner rather than iScanner, so it works after any of the three init
            // routines. Before init or after onDestroyDevice, both fields are null and it only
            // logs.
            if (mScanner != null && mDecodeResult != null) {
                try {
                    mScanner.aDecodeGetResult(mDecodeResult.recycle());
                    String result = mDecodeResult.toString();
                    JSONObject obj = new JSONObject();

                    // Uses the same mapping as sendToHtml: "SCAN AGAIN" or "" becomes "NO", and
                    // other text is sent with % escaped as \x25.
                    if (!"SCAN AGAIN".equals(result) && !"".equals(result)) {
                        obj.put("BARCODE", result);
                        if (UserInfo.BARCODEFLAG.equals("true")) {
                            BaseFragment.main_webview.loadUrl("javascript:getScan(" + obj.toString().replace("%", "\\x25") + "); ");
                        } else {
                            Toast.makeText(context, "스캔을 할수 없습니다.\n확인 버튼을 눌러주세요.", Toast.LENGTH_SHORT).show();
                        }
                        NWLog.d("바코드 스캔성공 : " + obj.toString());
                    } else {
                        obj.put("BARCODE", "NO");
                        if (UserInfo.BARCODEFLAG.equals("true")) {
                            BaseFragment.main_webview.loadUrl("javascript:getScan(" + obj.toString() + "); ");
                        } else {
                            Toast.makeText(context, "스캔을 할수 없습니다.\n확인 버튼을 눌러주세요.", Toast.LENGTH_SHORT).show();
                        }
                        NWLog.d("바코드 스캔실패 : " + obj.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "스캔을 할수 없습니다.\n다시 시도해 주세요.(JSONException)", Toast.LENGTH_SHORT).show();
                }

                // Returning here keeps the null-state log below for the case where the scanner was
                // never initialised or has been torn down.
                return;
            }
            NWLog.d("바코드 mScanner  mDecodeResult null");
        }
    }


    /**
     * Looks up "DeviceService" lazily and caches it. If the lookup returns null, the field stays
     * null and the next call tries again.
     */
    public IDeviceService getDeviceService() {
        if (mDeviceService == null) {
            mDeviceService = IDeviceService.Stub.asInterface(ServiceManager.getService("DeviceService"));
        }
        return mDeviceService;
    }


    /**
     * Runs cmd through "sh -c" and returns only the first line of standard output. It returns ""
     * when there is no output or when any exception occurs. Standard error is never read, and the
     * process is destroyed in the finally block on every path.
     */
    public String adbCommand(String cmd) {

        String[] command = new String[]{"sh", "-c", cmd};
        java.lang.Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(command);
            InputStream stdout = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(stdout);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            if ((line = br.readLine()) != null) {
                return line;
            }
        } catch (Exception e) {
        } finally {
            if (proc != null) proc.destroy();
        }

        return "";

    }


    /*
     * Destroy Device
     */
    public void onDestroyDevice() {
        // The service handle is shut down first. A RemoteException from it is printed and does not
        // stop the ScanManager shutdown that follows.
        if (iScanner != null) {
            try {
                iScanner.aDecodeAPIDeinit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mScanner != null) {
            mScanner.aDecodeAPIDeinit();
        }
        // Nulling the statics turns ScanResultReceiver into a log-only no-op until initScanner
        // runs again.
        mDecodeResult = null;
        mScanner = null;
        iScanner = null;
    }


    /**
     * The binder is stored before the connect message is posted, so Connect can use it. On
     * disconnect, the message is posted before mBarcode is nulled, but the handler runs later and
     * sees null.
     */
    public ServiceConnection srvConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mBarcode = IBarcodeInterface.Stub.asInterface(service);

            mServiceConnectionHandler.sendEmptyMessage(SERVICE_CONNECTED);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            mServiceConnectionHandler.sendEmptyMessage(SERVICE_DISCONNECTED);

            mBarcode = null;
        }
    };
    private void scanTypeMsg(int paramInt) {
    }

}
