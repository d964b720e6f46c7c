/*
 * Lets the user pick and connect a Bluetooth reader, then hands the first field of a scanned
 * barcode back to the hosting RFIDActivity as its result. onCreateView wires the buttons and
 * device list, onStart obtains a BTReader bound to this fragment's handler and syncs the Bluetooth
 * state, and the reader then reports events through ConnectivityHandler into
 * connectivityHandleMessage. Those events append discovered devices, toggle the progress bar,
 * refresh connection info or deliver barcode data to setBarcode. Connection info that is not empty
 * and a successful barcode read both end the activity with RESULT_OK. mReader stays null until
 * onStart, so the click handlers rely on onStart having produced a reader.
 */
package com.alrarex.barcode.rfid;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.veldazo.sled.BTReader;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.RFIDActivity;

import java.lang.ref.WeakReference;
import java.util.Set;

public class BarcodeFragment extends Fragment {
    private static final String TAG = BarcodeFragment.class.getSimpleName();
    private View mView;
    private ListView mDeviceList;
    private BTListAdapter mDeviceListAdapter;
    private TextView mConnectedDeviceView;
    private Button mScanBtn;
    private Context mContext;
    /**
     * Assigned in onStart; updateBluetoothInfo, toggleView and both listeners use it without a
     * null check.
     */
    private BTReader mReader;
    private RFIDActivity mRFIDActivity;
    /**
     * Created with the fragment and passed to BTReader.getReader, so reader events reach
     * connectivityHandleMessage on this handler's looper.
     */
    private final ConnectivityHandler mConnectivityHandler = new ConnectivityHandler(this);
    private VibratorController mVibratorController;
    /**
     * Flipped on every scan click before the start or stop call, even if that call fails, so the
     * next click always tries the opposite call.
     */
    private boolean isScanMode = false;
    private ProgressBar mScanProgressBar;
    public static BarcodeFragment newInstance() {
        return new BarcodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.barcode_fragment, container, false);
        mContext = inflater.getContext();
        // The cast assumes the host is RFIDActivity; any other host throws ClassCastException
        // here.
        mRFIDActivity = (RFIDActivity)getActivity();
        // VibratorController casts this context to Activity and its application to BMSApplication,
        // so the host must satisfy both.
        mVibratorController = new VibratorController(mRFIDActivity);
        setScanView();
        return mView;
    }

    private void setScanView() {
        mConnectedDeviceView = (TextView) mView.findViewById(R.id.txt_connected_device);

        mView.findViewById(R.id.btn_back).setOnClickListener(ScanButtonListener);
        mView.findViewById(R.id.bt_disconnect).setOnClickListener(ScanButtonListener);
        mScanBtn = ((Button)mView.findViewById(R.id.bt_scan));
        mScanBtn.setOnClickListener(ScanButtonListener);
        mView.findViewById(R.id.bt_enable).setOnClickListener(ScanButtonListener);
        mScanProgressBar = (ProgressBar)mView.findViewById(R.id.scan_progress);
        mDeviceList = (ListView)mView.findViewById(R.id.device_list);
        mDeviceList.setOnItemClickListener(ItemClickListner);

        // Starts empty; it is filled by addPairedDevices and by device events in
        // connectivityHandleMessage.
        mDeviceListAdapter = new BTListAdapter(mContext);
        mDeviceList.setAdapter(mDeviceListAdapter);
    }

    /**
     * Replaces the list with the reader's bonded devices, each added with index -1 and both flags
     * false. It does nothing until both the adapter and the reader exist. Because it clears first,
     * devices a scan has already appended are dropped whenever it runs, for example on a scan
     * start or a connection event.
     */
    private void addPairedDevices() {
        if(mDeviceListAdapter != null && mReader != null)
        {
            mDeviceListAdapter.removeAllItem();
            Set<BluetoothDevice> pairedDevices = mReader.BT_GetPairedDevices();

            // A null or empty set leaves the list empty after the clear above.
            if (pairedDevices != null)
            {
                if (pairedDevices.size() > 0) {
                    // Loop through paired devices
                    for (BluetoothDevice device : pairedDevices) {
                        // Add the name and address to the list adapter
                        mDeviceListAdapter.addItem(-1, device.getName(), device.getAddress(),false ,false);
                    }
                }
            }
        }
    }

    /**
     * Shows enable or disable depending on whether Bluetooth is on. When it is on, reloads paired
     * devices and passes updateConnectedInfo either the connected device's name and address joined
     * by a newline, or an empty string. When it is off, empties the list. Needs a non-null
     * mReader.
     */
    private void updateBluetoothInfo() {
        if(mReader.BT_IsEnabled() == true)
        {
            mView.findViewById(R.id.bt_enable).setVisibility(View.GONE);
            mView.findViewById(R.id.bt_disable).setVisibility(View.VISIBLE);

            addPairedDevices();

            // 2: connected
            if(mReader.BT_GetConnectState() == 2)
            {
                // Text that is not empty makes updateConnectedInfo finish the activity, so opening
                // this screen while a reader is already connected closes it at once with
                // RESULT_OK.
                updateConnectedInfo(mReader.BT_GetConnectedDeviceName() + "\n" + mReader.BT_GetConnectedDeviceAddr());
            }
            else
            {
                updateConnectedInfo("");
            }
        }
        else
        {
            mView.findViewById(R.id.bt_enable).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.bt_disable).setVisibility(View.GONE);

            mDeviceListAdapter.removeAllItem();
        }
    }

    /**
     * Info carrying connection details means a device is connected: the activity finishes with
     * RESULT_OK and its own launching intent, with no BARCODE extra added here. Null or empty info
     * resets the screen to the scan layout. Nothing happens before mReader and the views exist.
     */
    private void updateConnectedInfo(String info)
    {
        if(mReader != null && mConnectedDeviceView != null)
        {
            if(info != null && info != "")
            {
                mRFIDActivity.setResult(Activity.RESULT_OK, mRFIDActivity.getIntent());
                mRFIDActivity.finish();
            }
            else
            {
                // Sets a fixed status text, hides the data, state and disconnect views and shows
                // the scan layout.
                mConnectedDeviceView.setText("연결된 기기가 없습니다.");
                mView.findViewById(R.id.layout_data_init).setVisibility(View.GONE);
                mView.findViewById(R.id.txt_state).setVisibility(View.GONE);
                mView.findViewById(R.id.bt_disconnect).setVisibility(View.GONE);
                mView.findViewById(R.id.layout_scan).setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Switches the reader's trigger mode from 0 to 1 and logs the old mode with the return code;
     * any other current mode is left unchanged.
     */
    private void toggleView() {
        int ret;
        int curTriggerMode = mReader.SD_GetTriggerMode();

        if(curTriggerMode == 0)
        {
            ret = mReader.SD_SetTriggerMode(1);
            mRFIDActivity.showLog(TAG, "set rfid cur mode = " + curTriggerMode + " ret = " + ret);
        }
    }

    /**
     * One listener for the back, disconnect, scan and enable buttons, dispatching on the clicked
     * view's id.
     */
    private View.OnClickListener ScanButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch(id)
            {
                case R.id.btn_back:
                    mRFIDActivity.finish();
                    break;

                case R.id.bt_scan:
                    isScanMode = !isScanMode;

                    if(isScanMode)
                    {
                        // Resets the list to paired devices before scanning, so devices reported
                        // during the scan are appended after them.
                        addPairedDevices();

                        // The progress bar and label change only if the reader accepts the
                        // request, although isScanMode has already flipped.
                        if(mReader.BT_StartScan())
                        {
                            mScanProgressBar.setVisibility(View.VISIBLE);
                            mScanBtn.setText("블루투스 스캔종료");

                        }
                    }
                    else
                    {
                        if(mReader.BT_StopScan())
                        {
                            mScanProgressBar.setVisibility(View.INVISIBLE);
                            mScanBtn.setText("블루투스 스캔");
                        }
                    }

                    break;

                case R.id.bt_enable:
                    // The Bluetooth UI is refreshed only when the enable call reports success.
                    if(mReader.BT_Enable())
                    {
                        updateBluetoothInfo();
                    }
                    break;

                case R.id.bt_disconnect:

                    mReader.BT_Disconnect();
                    break;

            }
        }
    };

    /**
     * Connects to the tapped entry's address only when the reader's state is not 2 (connected);
     * taps while connected are ignored.
     */
    private AdapterView.OnItemClickListener ItemClickListner = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            BTListItem selectedItem = (BTListItem) mDeviceListAdapter.getItem(i);

            // 2: connected
            if(mReader.BT_GetConnectState() != 2)
            {
                mReader.BT_Connect(selectedItem.mAddress);
            }
        }
    };

    /**
     * Stores the text before the first ';' as the BARCODE extra on the activity's intent and
     * finishes with RESULT_OK. For example "A123;B;C" gives "A123", and "A123" with no separator
     * gives itself. If contents are only separators, such as ";;", split returns an empty array,
     * indexing throws, and the catch returns contents unchanged. contents must be non-null because
     * split runs outside the try.
     */
    private void setBarcode(String contents)
    {
        String[] separated = contents.split(";");

        try
        {
            String strRquestNum = separated[0];
            mRFIDActivity.getIntent().putExtra("BARCODE", strRquestNum);
            mRFIDActivity.setResult(Activity.RESULT_OK, mRFIDActivity.getIntent());
            mRFIDActivity.finish();
        }
        catch (Exception ex)
        {
            mRFIDActivity.getIntent().putExtra("BARCODE", contents);
            mRFIDActivity.setResult(Activity.RESULT_OK, mRFIDActivity.getIntent());
            mRFIDActivity.finish();

        }
    }

    @Override
    public void onStart()
    {
        // The reader is requested again on every start with this fragment's handler; with a null
        // reader the views stay as inflated.
        mReader = BTReader.getReader(mContext, mConnectivityHandler);

        if(mReader != null)
        {
            updateBluetoothInfo();
        }

        super.onStart();
    }

    /**
     * Static and holding only a weak reference, so queued messages don't keep the fragment alive;
     * once it has been collected, messages are dropped.
     */
    private static class ConnectivityHandler extends Handler
    {
        private final WeakReference<BarcodeFragment> mExecutor;

        public ConnectivityHandler(BarcodeFragment executor)
        {
            mExecutor = new WeakReference<BarcodeFragment>(executor);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BarcodeFragment executor = mExecutor.get();

            if (executor == null)
            {
                return;
            }
            executor.connectivityHandleMessage(msg);
        }
    }

    /**
     * Dispatches on what, then on arg1 as the command code, with arg2 as the result and obj as the
     * payload.
     */
    public void connectivityHandleMessage(Message msg)
    {
        mRFIDActivity.showLog(TAG, "what = " + msg.what + " command = " + msg.arg1 + " result = " + msg.arg2 + " obj = data");

        // what: 1 hotswap notice, 2 phone barcode, 3 bluetooth callback, 4 reader barcode
        switch(msg.what)
        {
            case 1:
                if(msg.arg1 == 69)
                {
                    if(msg.arg2 == 0)
                    {
                        Toast.makeText(mContext, "HOTSWAP STATE CHANGED = HOTSWAP_STATE", Toast.LENGTH_SHORT).show();
                    }
                    else if(msg.arg2 == 1)
                    {
                        Toast.makeText(mContext, "HOTSWAP STATE CHANGED = NORMAL_STATE", Toast.LENGTH_SHORT).show();
                    }
                    // Detaching and reattaching rebuilds the view hierarchy through onCreateView
                    // and the lifecycle calls after it.
                    getFragmentManager().beginTransaction().detach(this).attach(this).commit();
                }
                break;

            case 3:

                switch(msg.arg1)
                {
                    case 52:

                        // Device payloads come as a Bundle with "name" and "addr" keys; any other
                        // payload type is ignored.
                        if(msg.obj != null && msg.obj instanceof Bundle)
                        {
                            Bundle deviceInfo = (Bundle)msg.obj;
                            String name = deviceInfo.getString("name");
                            String mac = deviceInfo.getString("addr");

                            mDeviceListAdapter.addItem(-1, name, mac, false, false);
                        }
                        break;
                    case 55:
                        mScanProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 56:
                        mScanProgressBar.setVisibility(View.INVISIBLE);
                        break;
                    case 57:
                        updateBluetoothInfo();
                        break;
                    case 60:
                        // The name and address are not empty, so updateConnectedInfo finishes the
                        // activity.
                        updateConnectedInfo(mReader.BT_GetConnectedDeviceName() + "\n" + mReader.BT_GetConnectedDeviceAddr());
                        addPairedDevices();
                        break;
                    // These four codes all reset the screen through empty info.
                    case 61:
                        updateConnectedInfo("");
                        break;
                    case 62:
                        updateConnectedInfo("");
                        break;
                    case 64:
                        updateConnectedInfo("");
                        break;
                    case 65:
                        updateConnectedInfo("");
                        break;
                    default :
                        break;
                }
                break;
            case 2:
                if(msg.arg1 == 80)
                {
                    if(msg.arg2 == 0)
                    {
                        mRFIDActivity.showLog(TAG, "PHONE - BARCODE_READ_SUCCESS");
                        // A success without a String payload still produces feedback but returns
                        // no result.
                        if(msg.obj != null && msg.obj instanceof String)
                        {
                            String barcodeData = (String)msg.obj;
                            setBarcode(barcodeData);

                        }
                    }
                    // Feedback runs for every result code, even after setBarcode has called
                    // finish, because finish only schedules the activity's end.
                    mVibratorController.showResult(msg.arg2);
                }
                else if(msg.arg1 == 81)
                {
                    mRFIDActivity.showLog(TAG, "PHONE - BARCODE_TRIGGER_PRESSED");
                }
                else if(msg.arg1 == 82)
                {
                    mRFIDActivity.showLog(TAG, "PHONE - BARCODE_TRIGGER_RELEASED");
                }
                break;

            // Mirrors case 2 but with the reader-side command codes 88, 86 and 87.
            case 4:
                if(msg.arg1 == 88)
                {
                    if(msg.arg2 == 0)
                    {
                        mRFIDActivity.showLog(TAG, "READER - BARCODE_READ_SUCCESS");
                        if(msg.obj != null && msg.obj instanceof String)
                        {
                            String barcodeData = (String)msg.obj;
                            setBarcode(barcodeData);

                        }
                    }
                    mVibratorController.showResult(msg.arg2);
                }
                else if(msg.arg1 == 86)
                {
                    mRFIDActivity.showLog(TAG, "READER - BARCODE_TRIGGER_PRESSED");
                }
                else if(msg.arg1 == 87)
                {
                    mRFIDActivity.showLog(TAG, "READER - BARCODE_TRIGGER_RELEASED_SLED");
                }
                break;


            default:
                break;
        }
    }

}
