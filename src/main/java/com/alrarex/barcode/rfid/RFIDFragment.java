/*
 * Drives a handheld screen that pairs with a Bluetooth sled reader, reads a product barcode, looks
 * up its MCODE, reads a tag TID and then writes a value built from the barcode and MCODE back to
 * the tag. Reader events arrive as Messages on ConnectivityHandler and are dispatched by
 * connectivityHandleMessage, which advances the shared MODE field. MODE decides what a trigger
 * press and a read result do. The usual path is connect, then barcode (MODE_READ_BARCODE), MCODE
 * lookup, TID read (MODE_READ_TID), write (MODE_WRITE_RFID) and a server call. A separate
 * lookup-only mode (MODE_READ_RFID) just shows what a tag holds.
 */
package com.alrarex.barcode.rfid;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import co.kr.veldazo.sled.BTReader;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.RFIDActivity;
import com.jalvetor.framework.async.AsyncRFID_GET_MCODE;
import com.jalvetor.framework.async.AsyncRFID_RFID_PROC_V01;
import com.jalvetor.framework.async.AsyncRFID_RFID_SCANDATA_V01;
import com.jalvetor.framework.json.RFID_SCANDATA_V01;
import com.jalvetor.framework.json.RFID_SCANDATA_V01_ITEM;

import java.lang.ref.WeakReference;
import java.util.Set;

public class RFIDFragment extends Fragment {
    private static final String TAG = "RFIDFragment";

    /**
     * Values stored in MODE. setMode shows a different prompt and colour for each, and the trigger
     * and read-result branches of connectivityHandleMessage compare against them.
     */
    public static final int MODE_READ_TID =0;
    public static final int MODE_READ_BARCODE =1;
    public static final int MODE_WRITE_RFID =2;
    public static final int MODE_READ_RFID =3;

    private RFIDActivity mRFIDActivity;
    private View mView;
    private Context mContext;
    /**
     * Obtained in onStart, not onCreateView, so the click listeners and settings dialog rely on
     * onStart having run before the user can press anything that touches the reader.
     */
    public BTReader mReader = null;
    public VibratorController mVibratorController;

    /**
     * Passed to BTReader.getReader in onStart, so every reader event reaches
     * connectivityHandleMessage through this handler on the thread that created the fragment.
     */
    private final ConnectivityHandler mConnectivityHandler = new ConnectivityHandler(this);

    /**
     * Handles the header buttons: back, the settings dialog, resetting the data and switching
     * between lookup and input modes. The reset and mode-switch paths clear the same set of result
     * fields so no stale barcode, MCODE or TID carries over.
     */
    private View.OnClickListener DataViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.btn_back:
                    mRFIDActivity.finish();
                    break;
                case R.id.btn_setting:
                    AlertDialog dialog = new AlertDialog.Builder(getActivity(),R.style.CustomAlertDialog).create();
                    dialog.setTitle("설정");
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.rfid_setting_dialog, (ViewGroup)getView().findViewById(R.id.container));
                    dialog.setView(layout);
                    TextView txt_connected_device = (TextView)layout.findViewById(R.id.txt_connected_device);
                    txt_connected_device.setText(mConnectedInfo!=null? mConnectedInfo : "연결된 기기가 없습니다.");
                    Button bt_disconnect = (Button)layout.findViewById(R.id.bt_disconnect);
                    bt_disconnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mReader.BT_Disconnect();
                            dialog.dismiss();
                        }
                    });

                    // The seek bar runs from 0, but the radio power is offset by 5. A reader power
                    // of 20 shows progress 15, and saving progress 15 sets power back to 20.
                    final SeekBar seekbar = (SeekBar) layout.findViewById(R.id.seekbar);
                    final TextView seekbar_value = (TextView) layout.findViewById(R.id.value);
                    final Button btn = (Button) layout.findViewById(R.id.btn_setting);
                    seekbar.setProgress(mReader.RF_GetRadioPowerState()-5);
                    seekbar_value.setText(Integer.toString(mReader.RF_GetRadioPowerState()));
                    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            seekbar_value.setText(Integer.toString(progress+5));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Power is only sent to the reader when the dialog's own button is
                            // pressed, so dragging the bar alone changes only the label.
                            mReader.RF_SetRadioPowerState(seekbar.getProgress()+5);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // getIdentifier returns 0 when the platform has no such resource, so the title
                    // divider and title are only recoloured on platforms that define them.
                    int taDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    if(taDividerId != 0){
                        View taDivider = dialog.findViewById(taDividerId);
                        taDivider.setBackgroundColor(Color.parseColor("#eb6618"));
                    }
                    int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if(textViewId != 0){
                        TextView tv = (TextView)dialog.findViewById(textViewId);
                        tv.setTextColor(Color.parseColor("#eb6618"));
                    }

                    break;
                // Resets to barcode mode. setMode runs here at once so the prompt updates
                // immediately, and toggleView sets it again after its 500 ms delay, once the
                // trigger mode has been adjusted. The MCODE list is also reloaded from the server.
                case R.id.btn_data_init:
                    toggleView(false,MODE_READ_BARCODE);
                    setMode(MODE_READ_BARCODE);
                    Button button_init = (Button)mView.findViewById(R.id.btn_read_rfid);
                    button_init.setText("조회 모드");

                    mViewFlipper.setDisplayedChild(0);
                    getMCODEListData();

                    mRFIDNumView.setText("");
                    mBarcodeNumView.setText("");
                    mMCODENumView.setText("");
                    mInputNumView.setText("");
                    mReadDataView.setText("");

                    mErrorMsgView.setText("");
                    break;
                case R.id.btn_read_rfid:
                    // Toggles between lookup mode (flipper child 1, RFID trigger handling) and
                    // barcode input mode (flipper child 0). The button label shows the mode the
                    // next press will switch to.
                    if(MODE == MODE_READ_RFID) {
                        toggleView(false,MODE_READ_BARCODE);
                        setMode(MODE_READ_BARCODE);
                        Button button_rfid = (Button)mView.findViewById(R.id.btn_read_rfid);
                        button_rfid.setText("조회 모드");
                        mViewFlipper.setDisplayedChild(0);
                    } else {
                        toggleView(true,MODE_READ_RFID);
                        setMode(MODE_READ_RFID);
                        Button button_rfid = (Button)mView.findViewById(R.id.btn_read_rfid);
                        button_rfid.setText("입력 모드");
                        mViewFlipper.setDisplayedChild(1);
                    }

                    mRFIDNumView.setText("");
                    mBarcodeNumView.setText("");
                    mMCODENumView.setText("");
                    mInputNumView.setText("");
                    mReadDataView.setText("");
                    mErrorMsgView.setText("");
                    break;
                default:
                    break;
            }
        }
    };

    // BT Scan Action
    private ListView mDeviceList;
    private BTListAdapter mDeviceListAdapter;
    private Button mScanBtn;
    private ProgressBar mScanProgressBar;
    private TextView mErrorMsgView;
    /**
     * Tracks whether a Bluetooth scan was requested. It flips before start or stop is attempted,
     * and the button label and progress bar change only when the reader call returns true.
     */
    private boolean isScanMode = false;
    private View.OnClickListener ScanButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_enable:
                    if (mReader.BT_Enable()) {
                        updateBluetoothInfo();
                    }
                    break;
                case R.id.bt_scan:
                    isScanMode = !isScanMode;
                    if (isScanMode) {
                        // Paired devices are listed first, because addPairedDevices clears the
                        // adapter; devices found by the scan are appended later from handler
                        // messages.
                        addPairedDevices();
                        if (mReader.BT_StartScan()) {
                            mScanProgressBar.setVisibility(View.VISIBLE);
                            mScanBtn.setText("블루투스 스캔종료");
                        }
                    }
                    else {
                        if (mReader.BT_StopScan()) {
                            mScanProgressBar.setVisibility(View.INVISIBLE);
                            mScanBtn.setText("블루투스 스캔");
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Tapping a device row starts a connection to its address. The outcome is reported later as a
     * handler message, which switches the screen to the data layout.
     */
    private AdapterView.OnItemClickListener ItemClickListner = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BTListItem item = (BTListItem) mDeviceListAdapter.getItem(position);
            // 2 = already connected
            if (mReader.BT_GetConnectState() == 2) {
                return;
            }

            mReader.BT_Connect(item.mAddress);
        }
    };

    // BT Data Action
    private TextSwitcher mReadDataView;
    private TextView mStateView,mShipmentNumView,mRFIDNumView,mBarcodeNumView,mMCODENumView,mInputNumView;
    private LinearLayout mMCodeListView;
    private String mConnectedInfo = null;
    private ViewFlipper mViewFlipper;

    /**
     * Current workflow state, shared by the click listeners, toggleView, the trigger handler and
     * the read and write result handlers. It starts in barcode mode.
     */
    private int MODE = MODE_READ_BARCODE;

    public static RFIDFragment newInstance() {
        return new RFIDFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.rfid_fragment, container, false);
        mContext = inflater.getContext();
        mRFIDActivity = (RFIDActivity)getActivity();
        // Created on every view creation, including the detach and attach done after a hotswap
        // message.
        mVibratorController = new VibratorController(mRFIDActivity);

        // Both setup methods fill the view fields that every later callback uses, so they must run
        // before the view is returned.
        setScanView();
        setDataView();

        return mView;
    }

    private void setScanView() {
        mScanBtn = (Button) mView.findViewById(R.id.bt_scan);
        mScanBtn.setOnClickListener(ScanButtonListener);
        mView.findViewById(R.id.bt_enable).setOnClickListener(ScanButtonListener);
        mScanProgressBar = (ProgressBar) mView.findViewById(R.id.scan_progress);
        mDeviceList = (ListView) mView.findViewById(R.id.device_list);
        mDeviceList.setOnItemClickListener(ItemClickListner);
        mDeviceListAdapter = new BTListAdapter(mContext);
        mDeviceList.setAdapter(mDeviceListAdapter);
        mErrorMsgView = (TextView)mView.findViewById(R.id.msg_error);
    }

    private void setDataView() {
        mViewFlipper = (ViewFlipper) mView.findViewById(R.id.viewflipper);
        mMCodeListView = (LinearLayout)mView.findViewById(R.id.mcode_listview);

        mStateView = (TextView)mView.findViewById(R.id.txt_state);
        mShipmentNumView =(TextView)mView.findViewById(R.id.txt_ship_num);
        mRFIDNumView = (TextView)mView.findViewById(R.id.txt_rfid_num);
        mBarcodeNumView = (TextView)mView.findViewById(R.id.txt_barcode_num);
        mMCODENumView = (TextView)mView.findViewById(R.id.txt_mcode_num);
        mInputNumView = (TextView)mView.findViewById(R.id.txt_input_num);
        mReadDataView = (TextSwitcher)mView.findViewById(R.id.txt_read_data);

        // The shipment number comes from the launching intent's P_SCAN01 extra, and
        // getMCODEListData sends the same extra to the server.
        mShipmentNumView.setText(mRFIDActivity.getIntent().getStringExtra("P_SCAN01"));

        mView.findViewById(R.id.btn_back).setOnClickListener(DataViewClickListener);
        mView.findViewById(R.id.btn_setting).setOnClickListener(DataViewClickListener);
        mView.findViewById(R.id.btn_data_init).setOnClickListener(DataViewClickListener);
        mView.findViewById(R.id.btn_read_rfid).setOnClickListener(DataViewClickListener);
        // Each view the TextSwitcher creates is a large, centred black TextView, so setText on
        // mReadDataView shows the last tag data read in lookup mode.
        mReadDataView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(mRFIDActivity);
                textView.setTextColor(Color.BLACK);  // 텍스트 색상을 검은색으로 지정
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,26);  // 텍스트 크기를 지정
                textView.setGravity(Gravity.CENTER);  // 텍스트 정렬을 중앙으로
                textView.setLayoutParams(new TextSwitcher.LayoutParams(TextSwitcher.LayoutParams.MATCH_PARENT, TextSwitcher.LayoutParams.MATCH_PARENT));
                return textView;
            }
        });
        getMCODEListData();
    }

    /**
     * Runs its work 500 ms later on a new Handler bound to the calling thread's looper. Callers
     * that also call setMode directly get the prompt twice, immediately and again after the delay.
     * isRFID chooses which of the two trigger modes the reader is put in.
     */
    public void toggleView(final boolean isRFID , final int scanMode) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The trigger mode is only written when it differs from the wanted one. For RFID
                // it is changed from 1 to 0, and otherwise from 0 to 1, with the return code
                // logged.
                int triggerMode = mReader.SD_GetTriggerMode();
                if(isRFID){
                    if(triggerMode == 1){
                        int res =mReader.SD_SetTriggerMode(0);
                        mRFIDActivity.showLog(TAG,"set rfid cur mode = "+ triggerMode+" ret = " + res);
                    }

                } else {
                    if(triggerMode == 0){
                        int res =mReader.SD_SetTriggerMode(1);
                        mRFIDActivity.showLog(TAG,"set rfid cur mode = "+ triggerMode+" ret = " + res);
                    }
                }
                setMode(scanMode);
                // Entering barcode mode clears all result fields, so a new cycle starts empty.
                if(scanMode==MODE_READ_BARCODE) {
                    mRFIDNumView.setText("");
                    mBarcodeNumView.setText("");
                    mMCODENumView.setText("");
                    mInputNumView.setText("");
                    mReadDataView.setText("");
                    mErrorMsgView.setText("");
                }
            }
        }, 500);
    }

    /**
     * Does nothing until both the adapter and the reader exist. It replaces the whole list with
     * the currently paired devices, and a null or empty set leaves the list empty.
     */
    private void addPairedDevices() {
        if (mDeviceListAdapter != null && mReader != null) {
            mDeviceListAdapter.removeAllItem();
            Set<BluetoothDevice> pairedDevices = mReader.BT_GetPairedDevices();

            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    mDeviceListAdapter.addItem(-1, device.getName(),device.getAddress(), false, false);
                }
            }
        }
    }

    /**
     * Shows the enable button when Bluetooth is off and clears the list. When Bluetooth is on, it
     * lists paired devices and moves the screen into the connected or disconnected layout,
     * depending on the reader's connect state.
     */
    private void updateBluetoothInfo() {
        if (mReader.BT_IsEnabled()) {
            mView.findViewById(R.id.bt_enable).setVisibility(View.GONE);
            mView.findViewById(R.id.bt_disable).setVisibility(View.VISIBLE);
            addPairedDevices();

            if (mReader.BT_GetConnectState() == 2) {
                updateConnectedInfo(mReader.BT_GetConnectedDeviceName() + "\n" + mReader.BT_GetConnectedDeviceAddr());
            }
            else {
                updateConnectedInfo("");
            }
        }
        else {
            mView.findViewById(R.id.bt_enable).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.bt_disable).setVisibility(View.GONE);
            mDeviceListAdapter.removeAllItem();
        }
    }

    /**
     * A non-empty info string means connected: it stores the info for the settings dialog, shows
     * the data layout and starts barcode mode. Null or empty means disconnected and brings back
     * the scan layout. Nothing happens while mReader is null.
     */
    private void updateConnectedInfo(String info) {
        if (mReader != null) {

            if (info != null && !info.equals("")) {
                mConnectedInfo = info;
                mView.findViewById(R.id.btn_data_init).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.btn_setting).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.layout_rfid_data).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.layout_scan).setVisibility(View.GONE);
                toggleView(false,MODE_READ_BARCODE);
                Button button = (Button)mView.findViewById(R.id.btn_read_rfid);
                button.setText("조회 모드");
                mReadDataView.setText("");
                mErrorMsgView.setText("");
            }
            else {
                // After the first disconnect mConnectedInfo is never null, so the settings dialog
                // shows this stored message instead of its own fallback.
                mConnectedInfo = "연결된 기기가 없습니다.";
                mView.findViewById(R.id.btn_data_init).setVisibility(View.GONE);
                mView.findViewById(R.id.btn_setting).setVisibility(View.GONE);
                mView.findViewById(R.id.layout_rfid_data).setVisibility(View.GONE);
                mView.findViewById(R.id.layout_scan).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates MODE and the on-screen prompt together. A value outside the four constants still
     * changes MODE but leaves the prompt as it was.
     */
    public void setMode(int mode) {
        MODE = mode;
        switch(MODE){
            case MODE_READ_BARCODE:
                mStateView.setText("바코드를 읽혀주세요.");
                mStateView.setTextColor(Color.parseColor("#000000"));
                break;
            case MODE_READ_TID:
                mStateView.setText("RFID를 읽혀주세요.");
                mStateView.setTextColor(Color.parseColor("#FF0000"));
                break;
            case MODE_READ_RFID:
                mStateView.setText("RFID 조회모드입니다.");
                mStateView.setTextColor(Color.parseColor("#1DDB16"));
                break;
            case MODE_WRITE_RFID:
                mStateView.setText("RFID를 입력합니다.");
                mStateView.setTextColor(Color.parseColor("#0054FF"));
                break;
        }
    }

    /**
     * Keeps at most the first 8 characters of the part before the first ';'. For example,
     * "ABCDEFGHIJ;X" becomes "ABCDEFGH" and "1234;X" becomes "1234". It then starts the MCODE
     * lookup using that shortened text.
     */
    private void setBarcode(String barcode) {
        String[] split  = barcode.split(";");
        try{
            if(split[0].length()>8) {
                mBarcodeNumView.setText(split[0].substring(0,8));
            }else {
                mBarcodeNumView.setText(split[0]);
            }
        }catch(Exception e){
            if(barcode.length()>8) {
                mBarcodeNumView.setText(barcode.substring(0,8));
            }else {
                mBarcodeNumView.setText(barcode);
            }
        }

        getMCODE();
    }

    private void getMCODE() {
        // Sends the shortened barcode currently displayed, not the raw scanned string, to the
        // MCODE lookup task.
        new AsyncRFID_GET_MCODE(mRFIDActivity, this, mBarcodeNumView.getText().toString()).execute(new String[0]);
    }

    /**
     * Receiving an MCODE clears any error and moves on to the TID step, setting MODE_READ_TID
     * after toggleView's 500 ms delay.
     */
    public void setMCODE(String mcode) {
        mMCODENumView.setText(mcode);
        mErrorMsgView.setText("");
        toggleView(true,MODE_READ_TID);
    }


    /**
     * Loads the MCODE list for the warehouse (P_WAREKY) and shipment (P_SCAN01) from the intent.
     * The task is given the error-panel progress bar and this fragment so it can report back
     * through setMCODEListData.
     */
    public void getMCODEListData() {
        new AsyncRFID_RFID_SCANDATA_V01(mRFIDActivity, this, (ProgressBar)mView.findViewById(R.id.mcode_error_progress),mRFIDActivity.getIntent().getStringExtra("P_WAREKY"),mRFIDActivity.getIntent().getStringExtra("P_SCAN01")).execute(new String[0]);
    }

    /**
     * On success, the previous rows are removed and one inflated row per list item is added,
     * showing code, quantity and write count, with null fields shown as empty text. On failure,
     * the error panel is shown with the message and a retry button that reloads the list.
     */
    public void setMCODEListData(boolean isSucess,RFID_SCANDATA_V01 data,String message) {
        if(isSucess){
            mMCodeListView.removeAllViews();
            mView.findViewById(R.id.mcode_data_view).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.mcode_error_view).setVisibility(View.GONE);
            for (RFID_SCANDATA_V01_ITEM item : data.getLIST()) {
                //자식 뷰 생성
                View rowLayout;
                TextView textCode, textQty,textCount;

                // The row is inflated without a parent, and it only gets layout parameters when
                // addView places it in mMCodeListView.
                rowLayout = LayoutInflater.from(mContext).inflate(R.layout.rfid_fragment_mcode_row,null);
                textCode = (TextView)rowLayout.findViewById(R.id.row_code);
                textQty = (TextView)rowLayout.findViewById(R.id.row_qty);
                textCount = (TextView)rowLayout.findViewById(R.id.row_count);

                textCode.setText(item.getMCODE() != null ? item.getMCODE() : "");
                textQty.setText(item.getQTY() != null ? item.getQTY() : "");
                textCount.setText(item.getWRITE_CNT() != null ? item.getWRITE_CNT() : "");

                //부모 뷰에 자식 View 추가
                mMCodeListView.addView(rowLayout);
            }
        } else {
            mView.findViewById(R.id.mcode_data_view).setVisibility(View.GONE);
            mView.findViewById(R.id.mcode_error_view).setVisibility(View.VISIBLE);
            TextView errText = (TextView)mView.findViewById(R.id.mcode_error_msg);
            errText.setText(message);
            Button retryButton = (Button)mView.findViewById(R.id.btn_mcode_error);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMCODEListData();
                }
            });
        }
    }

    /**
     * When set, the next successful write result only clears this flag and skips the server call
     * that normally follows a write.
     */
    public boolean isWriteInitFlag= false;

    @Override
    public void onStart() {
        // The reader is fetched on every start with this fragment's handler. Only when one is
        // returned is the Bluetooth layout refreshed.
        mReader = BTReader.getReader(mContext, mConnectivityHandler);
        if (mReader != null) {
            updateBluetoothInfo();
        }

        super.onStart();
    }

    /**
     * Dispatches on msg.what first and msg.arg1 second. The event groups are labelled by the
     * comments below, arg2 carries a result code where one is checked, and obj carries a Bundle or
     * a String.
     */
    public void connectivityHandleMessage(Message msg) {
        mRFIDActivity.showLog(TAG, "what = " + msg.what + " command = " + msg.arg1 + " result = " + msg.arg2 + " obj = " + "data");

        switch(msg.what) {
            // Bluetooth connectivity events
            case 3:
                // Each device reported here is appended to the list from the Bundle's "name" and
                // "addr" entries, so devices accumulate on top of the paired list.
                if (msg.arg1 == 52) {
                    if (msg.obj != null && msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle)msg.obj;
                        String name = bundle.getString("name");
                        String addr = bundle.getString("addr");
                        mDeviceListAdapter.addItem(-1, name,addr, false, false);
                    }
                }
                else if (msg.arg1 == 55) {
                    mScanProgressBar.setVisibility(View.VISIBLE);
                }
                else if (msg.arg1 == 56) {
                    mScanProgressBar.setVisibility(View.INVISIBLE);
                }
                else if (msg.arg1 == 57) {
                    updateBluetoothInfo();
                }
                else if (msg.arg1 == 60) {
                    // Builds the same "name\naddress" text as updateBluetoothInfo, switches to the
                    // data layout and refreshes the paired list.
                    String connectedInfo = mReader.BT_GetConnectedDeviceName() + "\n" + mReader.BT_GetConnectedDeviceAddr();
                    updateConnectedInfo(connectedInfo);
                    addPairedDevices();
                }
                else if (msg.arg1 == 61) {
                    // Each of these four events drops back to the disconnected scan layout.
                    updateConnectedInfo("");
                }
                else if (msg.arg1 == 62) {
                    updateConnectedInfo("");
                }
                else if (msg.arg1 == 64) {
                    updateConnectedInfo("");
                }
                else if (msg.arg1 == 65) {
                    updateConnectedInfo("");
                }
                break;
            // Phone barcode scanner events
            case 2:
                if (msg.arg1 == 81) {
                    mRFIDActivity.showLog(TAG, "PHONE - BARCODE_TRIGGER_PRESSED");
                }
                else if (msg.arg1 == 82) {
                    mRFIDActivity.showLog(TAG, "PHONE - BARCODE_TRIGGER_RELEASED");
                }
                else if (msg.arg1 == 80 && msg.arg2 == 0) {
                    mRFIDActivity.showLog(TAG, "PHONE - BARCODE_READ_SUCCESS");
                    if (msg.obj != null && msg.obj instanceof String) {
                        setBarcode((String) msg.obj);
                    }
                }
                break;
            // Reader barcode events
            case 4:
                if (msg.arg1 == 86) {
                    mRFIDActivity.showLog(TAG, "READER - BARCODE_TRIGGER_PRESSED");
                }
                else if (msg.arg1 == 87) {
                    mRFIDActivity.showLog(TAG, "READER - BARCODE_TRIGGER_RELEASED_SLED");
                }
                else if (msg.arg1 == 88 && msg.arg2 == 0) {
                    mRFIDActivity.showLog(TAG, "READER - BARCODE_READ_SUCCESS");
                    if (msg.obj != null && msg.obj instanceof String) {
                        setBarcode((String) msg.obj);
                    }
                }
                break;
            // Reader trigger and sled events
            case 1:
                if (msg.arg1 == 41) {
                    mRFIDActivity.showLog(TAG, "TRIGGER_PRESSED");
                    // A trigger press starts a read only in the TID and lookup modes, each with
                    // its own RF_READ arguments. In barcode or write mode the press is just
                    // logged. A non-zero return means the read did not start and is reported
                    // through the vibrator.
                    if(MODE== MODE_READ_TID){
                        int res = mReader.RF_READ(2, 0, 6, "00000000", false);
                        if(res!=0) mVibratorController.showResult(res);

                    } else if(MODE == MODE_READ_RFID){
                        int res = mReader.RF_READ(1, 2, 5, "00000000", false);
                        if(res!=0) {
                            mVibratorController.showResult(res);
                            mReadDataView.setText("");
                        }
                    }

                }
                else if (msg.arg1 == 42) {
                    mRFIDActivity.showLog(TAG, "TRIGGER_RELEASED");
                }
                else if (msg.arg1 == 45) {
                    mRFIDActivity.showLog(TAG, "SLED_MODE_CHANGED " + msg.arg2);
                }
                else if (msg.arg1 == 69) {
                    if (msg.arg2 == 0) {
                        Toast.makeText(mContext, "HOTSWAP STATE CHANGED = HOTSWAP_STATE", Toast.LENGTH_SHORT).show();
                    }
                    else if (msg.arg2 == 1) {
                        Toast.makeText(mContext, "HOTSWAP STATE CHANGED = NORMAL_STATE", Toast.LENGTH_SHORT).show();
                    }

                    // Detaching and re-attaching makes the fragment rebuild its view through
                    // onCreateView, so all view fields and listeners are bound again.
                    getFragmentManager().beginTransaction().detach(this).attach(this).commit();
                }
                break;
            // RFID read and write results
            case 0:
                // Read results are interpreted according to MODE. In TID mode a good read starts
                // the write, and in lookup mode it is simply shown.
                if(msg.arg1 == 7) {
                    String readData = (String) msg.obj;
                    if(MODE== MODE_READ_TID){
                        if(msg.arg2 == 0) {
                            if(readData!=null&&!readData.trim().isEmpty()) {
                                mVibratorController.showResult(msg.arg2);
                                mRFIDNumView.setText(readData);
                                // The value written is the barcode, then "00000", then the MCODE.
                                // With barcode "12345678" and MCODE "M01" it becomes
                                // "1234567800000M01".
                                mInputNumView.setText(mBarcodeNumView.getText().toString()+"00000"+mMCODENumView.getText().toString());
                                String input = mInputNumView.getText().toString().trim();
                                if(input.length() == 0) {
                                    setMode(MODE_READ_TID);
                                    mVibratorController.showResult(-100);
                                    showErrorMsg("입력값이 올바르지 않습니다. 데이터를 초기화해주세요.");
                                } else {
                                    // The write starts 500 ms after the read result. MODE moves to
                                    // write first, and a non-zero return from RF_WRITE puts it
                                    // back to TID mode so the next trigger press re-reads.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setMode(MODE_WRITE_RFID);
                                            int res = mReader.RF_WRITE(1, 2, input, "00000000", false);
                                            if (res != 0) {
                                                setMode(MODE_READ_TID);
                                                mVibratorController.showResult(res);
                                            }
                                        }
                                    }, 500);
                                }
                            } else {
                                setMode(MODE_READ_TID);
                                mVibratorController.showResult(-100);
                                showErrorMsg("TID 읽기에 실패하였습니다.");
                            }

                        } else {
                            mVibratorController.showResult(-100);
                            showErrorMsg("TID 읽기에 실패하였습니다.");
                        }
                    }else if (MODE== MODE_READ_RFID) {
                        // In lookup mode, a read that returns code 0 with non-blank data is shown
                        // in the switcher, and any other result shows an error with the -100
                        // vibration.
                        if(msg.arg2 == 0) {
                            if(readData!=null&&!readData.trim().isEmpty()) {
                                mVibratorController.showResult(msg.arg2);
                                mReadDataView.setText(readData);
                            } else {
                                mVibratorController.showResult(-100);
                                showErrorMsg("RFID 읽기에 실패하였습니다.");
                            }
                        } else {
                            mVibratorController.showResult(-100);
                            showErrorMsg("RFID 읽기에 실패하였습니다.");
                        }
                    }
                }
                else if(msg.arg1 == 8) {
                    // A successful write (arg2 0) sends the shipment number, TID, barcode and
                    // MCODE currently shown, plus the language, user, warehouse, IP and MAC extras
                    // from the intent, to the processing task. A failed write returns to TID mode
                    // so the user can try again.
                    if(msg.arg2 == 0){
                        if(isWriteInitFlag){
                            isWriteInitFlag =false;
                        } else {
                            new AsyncRFID_RFID_PROC_V01(mRFIDActivity, RFIDFragment.this, mRFIDActivity.getIntent().getStringExtra("P_LANGKY"),
                                    mRFIDActivity.getIntent().getStringExtra("P_USERID"),
                                    mRFIDActivity.getIntent().getStringExtra("P_WAREKY"),
                                    mShipmentNumView.getText().toString(),
                                    mRFIDNumView.getText().toString(),mBarcodeNumView.getText().toString(),
                                    mMCODENumView.getText().toString(),
                                    mRFIDActivity.getIntent().getStringExtra("P_IPADDR"),
                                    mRFIDActivity.getIntent().getStringExtra("P_MCADDR")
                            ).execute("");
                        }
                    } else {
                        showErrorMsg("입력에 실패하였습니다. 다시 시도해주세요.");
                        setMode(MODE_READ_TID);
                        mVibratorController.showResult(-100);
                    }
                }
                break;
        }
    }

    /**
     * Sets the message, focuses the view and plays the shake animation so a repeated error is
     * still noticed.
     */
    public void showErrorMsg(String message){
        mErrorMsgView.setText(message);
        mErrorMsgView.requestFocus();
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        mErrorMsgView.startAnimation(shake);
    }

    /**
     * Holds the fragment only through a WeakReference, so queued reader messages do not keep it
     * alive. Messages that arrive after it has been collected are dropped.
     */
    private static class ConnectivityHandler extends Handler {
        private final WeakReference<RFIDFragment> mExecutor;

        public ConnectivityHandler(RFIDFragment executor) {
            mExecutor = new WeakReference<>(executor);
        }

        @Override
        public void handleMessage(Message msg) {
            RFIDFragment executor = mExecutor.get();
            if (executor != null) {
                executor.connectivityHandleMessage(msg);
            }
        }
    }

}
