/*
 * Connects a second scanner API, device.scanner together with a bound barcode tray service, to the
 * same web page used by PM80Adapter. There are two input paths. dashinBindService binds the tray
 * service through srvConn and registers mBarcodeReadBroadCast; once connected,
 * ServiceConnectionHandler switches the service to intent delivery, and decoded data arrives as
 * broadcast extras. Separately, initScanner sets the static iScanner and mDecodeResult that the
 * static ScanResultReceiver reads. Both paths call getScan with a "BARCODE" JSON object.
 * dashinUnregisterReceiver undoes dashinBindService and must follow it.
 */
package com.alrarex.barcode.pda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import device.common.IDeviceService;
import device.scanner.DecodeResult;
import device.scanner.IScannerService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PdaAdapter {

    public final int SERVICE_CONNECTED = 0;
    public final int SERVICE_DISCONNECTED = 1;
    /**
     * Built in the constructor. It is registered by dashinBindService and unregistered by
     * dashinUnregisterReceiver.
     */
    BroadcastReceiver mBarcodeReadBroadCast;

    /**
     * Static state shared with ScanResultReceiver. initScanner sets mDecodeResult before iScanner.
     */
    private static DecodeResult mDecodeResult;
    public static BaseFragment parentBaseFragment;

    public IBarcodeInterface mBarcode;

    public ServiceConnectionHandler mServiceConnectionHandler = new ServiceConnectionHandler();

    private static IScannerService iScanner;
    public IDeviceService mDeviceService = null;
    private Activity mActivity = null;

    public PdaAdapter(Activity activity, BaseFragment fragment) {
        mActivity = activity;
        parentBaseFragment = fragment;
        // Only broadcasts with the tray's decoding-data action are handled; any other action is
        // ignored.
        mBarcodeReadBroadCast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String ACTION_BARCODE_BR_DECODING_DATA = "app.dsic.barcodetray.BARCODE_BR_DECODING_DATA";

                try {
                    final String action = intent.getAction();
                    if (action.equals(ACTION_BARCODE_BR_DECODING_DATA)) {
                        JSONObject obj = new JSONObject();
                        // The object starts as {"BARCODE":"NO"}, so the not-read branch below can
                        // send it unchanged.
                        obj.put("BARCODE", "NO");
                        BarcodeDeclaration.SYMBOLOGY_IDENT tSymID
                                = BarcodeDeclaration.SYMBOLOGY_IDENT.fromInteger(
                                intent.getIntExtra("EXTRA_BARCODE_DECODED_SYMBOLE", -1));

                        if (tSymID != BarcodeDeclaration.SYMBOLOGY_IDENT.NOT_READ) {
                            tSymID.toString();
                            intent.getStringExtra("EXTRA_BARCODE_DECODED_DATA");
                            String barcode = intent.getStringExtra("EXTRA_BARCODE_DECODED_DATA");
                            System.out.println("str:" + barcode);
                            // Overwrites the "NO" default with the decoded data. If the data extra
                            // is absent, putting null removes the key under org.json rules, and
                            // the page receives {}.
                            obj.put("BARCODE", barcode);

                            if (UserInfo.BARCODEFLAG.equals("true")) {
                                // Escapes % as \x25 in the same way as PM80Adapter.sendToHtml.
                                BaseFragment.main_webview.loadUrl("javascript:getScan(" + obj.toString().replace("%", "\\x25") + "); ");
                            } else {
                                Toast.makeText(context, "스캔을 할수 없습니다.\n확인 버튼을 눌러주세요.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A not-read scan reaches the page only when the flag is "true".
                            // Unlike the read branch, it shows no toast otherwise.
                            if (UserInfo.BARCODEFLAG.equals("true")) {
                                BaseFragment.main_webview.loadUrl("javascript:getScan(" + obj.toString() + "); ");
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "스캔을 할수 없습니다.\n다시 시도해 주세요(JSONException).", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Result type 0 is used here, where PM80Adapter uses 2 or 1. mDecodeResult is created even
     * when the service is missing. In that case iScanner stays null and ScanResultReceiver does
     * nothing. There is a single 500 ms sleep, after aDecodeAPIInit and before decoding is
     * enabled.
     */
    public void initScanner() throws RemoteException {
        mDecodeResult = new DecodeResult();
        iScanner = IScannerService.Stub.asInterface( ServiceManager.getService( "ScannerService" ) );
        if(iScanner != null)
        {
            iScanner.aDecodeAPIInit();
            try {
                Thread.sleep( 500 );
            } catch( InterruptedException e ) { }
            iScanner.aDecodeSetDecodeEnable(1);
            iScanner.aDecodeSetResultType(0);
        }
    }

    /**
     * Looks up "DeviceService" lazily and caches it; a null result is retried on the next call.
     */
    public IDeviceService getDeviceService() {
        if(mDeviceService == null)
            mDeviceService =IDeviceService.Stub.asInterface(ServiceManager.getService("DeviceService"));
        return mDeviceService;
    }

    /**
     * Runs cmd through "sh -c" and returns only the first line of standard output. It returns ""
     * when there is no output or on any exception, and always destroys the process.
     */
    public String adbCommand( String cmd ) {

        String[] command = new String[] { "sh", "-c", cmd };
        java.lang.Process proc = null;
        try {
            proc=Runtime.getRuntime().exec(command);
            InputStream stdout = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader( stdout );
            BufferedReader br = new BufferedReader( isr );
            String line = null;
            if((line = br.readLine()) != null) {
                return line;
            }
        } catch( Exception e ) { }
        finally { if(proc != null) proc.destroy(); }

        return "";

    }

    /**
     * Bound to the Looper of the thread that constructs the adapter, because it is created as a
     * field initialiser.
     */
    class ServiceConnectionHandler extends Handler {
        ServiceConnectionHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case SERVICE_CONNECTED:
                    Connect();
                    break;
                case SERVICE_DISCONNECTED:
                    Disconnect();
                    break;
            }

        }//end of handleMessage


        /**
         * Switches the bound tray service to intent delivery, which makes it send the broadcasts
         * handled by mBarcodeReadBroadCast. Failures, including a null mBarcode after a
         * disconnect, are printed and ignored.
         */
        private void Connect() {
            try {
                mBarcode.SetRecvType(BarcodeDeclaration.RECEIVE_TYPE.INTENT_EVENT.ordinal());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }//end of Connect


        private void Disconnect() {

        }//end of Disconnect
    }


    /**
     * Runs only while iScanner is non-null. Since initScanner sets mDecodeResult first,
     * mDecodeResult is set whenever this guard passes. The result object is recycled and then
     * refilled on each broadcast.
     */
    public static class ScanResultReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (iScanner != null) {
                try {
                    mDecodeResult.recycle();
                    iScanner.aDecodeGetResult(mDecodeResult);
                    String str = mDecodeResult.toString();
                    JSONObject obj = new JSONObject();

                    // "SCAN AGAIN" or "" becomes {"BARCODE":"NO"}; any other string is sent with %
                    // escaped.
                    if(!str.equals("SCAN AGAIN") && !str.equals("")) {
                        obj.put("BARCODE", str);
                        if(UserInfo.BARCODEFLAG.equals("true")) {
                            BaseFragment.main_webview.loadUrl("javascript:getScan("+obj.toString().replace("%", "\\x25")+"); ");
                        } else {
                            Toast.makeText(context, "스캔을 할수 없습니다.\n확인 버튼을 눌러주세요.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        obj.put("BARCODE", "NO");
                        if(UserInfo.BARCODEFLAG.equals("true")) {
                            BaseFragment.main_webview.loadUrl("javascript:getScan("+obj.toString()+"); ");
                        } else {
                            Toast.makeText(context, "스캔을 할수 없습니다.\n확인 버튼을 눌러주세요.", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                    System.out.println(e.toString());
                    Toast.makeText(context, "스캔을 할수 없습니다.\n다시 시도해 주세요.(RemoteException)", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "스캔을 할수 없습니다.\n다시 시도해 주세요.(JSONException)", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * The binder is stored before the connect message is posted, so Connect can use it. On
     * disconnect, the binder is nulled after the message is queued.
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

    /**
     * Binds the tray service by explicit package; BIND_AUTO_CREATE starts the service if it is not
     * running. It then registers the receiver for the decoding-data action, and that receiver gets
     * data once Connect has set intent delivery.
     */
    public void dashinBindService() {
        mActivity.bindService(new Intent("app.dsic.barcodetray.IBarcodeInterface").setPackage("app.dsic.barcodetray"), srvConn, Context.BIND_AUTO_CREATE);
        mActivity.registerReceiver(mBarcodeReadBroadCast, new IntentFilter("app.dsic.barcodetray.BARCODE_BR_DECODING_DATA"));
    }

    /**
     * Reverses dashinBindService. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so call this only after dashinBindService, and only once
     * per bind.
     */
    public void dashinUnregisterReceiver() {
        mActivity.unregisterReceiver(mBarcodeReadBroadCast);
        mActivity.unbindService(srvConn);
    }
}
