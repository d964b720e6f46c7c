/*
 * Hosts the barcode app's web screens: a main web page and a child popup page, each in its own
 * fragment inside a sliding MainLayout. Scans from hardware scanners, a Bluetooth reader,
 * keyboard-style key events and camera scans, along with results from popup activities, are passed
 * into those pages as javascript: URL calls. Pages and widgets ask for navigation and results by
 * posting to the two handlers, menuHandler and fragmentHandler, which are handed to the fragments
 * and WidgetProxy in onCreate. onCreate calls settingTelephony last; it builds the device adapters
 * and fills the static UserInfo fields, including MDLNM, which onResume, onPause and
 * dispatchKeyEvent later branch on. onResume opens the local database and, on one device model,
 * the Bluetooth reader.
 */
package com.alrarex.barcode.activiry;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.veldazo.sled.BTReader;

import com.alrarex.barcode.R;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.conf.Conf;
import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.fragment.ChildFragment;
import com.alrarex.barcode.pda.PM80Adapter;
import com.alrarex.barcode.pda.PdaAdapter;
import com.alrarex.barcode.proxy.DatabaseProxy;
import com.alrarex.barcode.proxy.SharedProxy;
import com.alrarex.barcode.proxy.WidgetProxy;
import com.alrarex.barcode.rfid.VibratorController;
import com.jalvetor.framework.MainLayout;
import com.jalvetor.framework.conf.NWConf.HandlerMsg;
import com.jalvetor.framework.db.DBAdapter;
import com.jalvetor.framework.module.camera.InitZxing;
import com.jalvetor.framework.util.NWCheckUtil;
import com.jalvetor.framework.util.NWFileUtil;
import com.jalvetor.framework.util.NWLog;

import device.sdk.Information;

import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	private static final String TAG = MainActivity.class.getSimpleName();
	
	private boolean mFinishFlag = false;
	private Handler mHandler = new Handler();
	private PdaAdapter mPdaAdapter = null;
    private PM80Adapter mPM80Adapter = null;
	
	// main layout
	protected MainLayout mainLayout;
	protected LinearLayout act_header;
	
	protected ChildFragment childFragment;	
	/**
	 * Static, so it is shared by every instance of this activity; settingTelephony passes it to
	 * both device adapters, and nearly every handler branch below drives its main_webview.
	 */
	public static BaseFragment baseFragment;
	
	//DB Helper
    private DatabaseProxy dbProxy;
    /**
     * Request code used when the pairing screen is opened from updateBluetoothInfo;
     * onActivityResult calls toggleView when the result is RESULT_OK.
     */
    public static final int REQUEST_BARCODE = 1111;
    public static final int REQUEST_RFID = 2222;
    private VibratorController mVibratorController;

    private WidgetProxy widgetProxy;    
    private SharedProxy sharedProxy;
    Vibrator mVib;    
    /**
     * Created only on one device model in onResume; toggleView and updateBluetoothInfo assume it
     * is non-null.
     */
    private BTReader mReader;
    private Information mInformation;
    /**
     * Makes updateBluetoothInfo open the pairing screen at most once per activity instance; later
     * calls without a connection go straight to toggleView.
     */
    private boolean isFirst = true;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(null);	// fragments are not restored: they are made anew below with the handlers they need

		mVib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    // Gives scan feedback from connectivityHandleMessage through showResult, while mVib is
	    // handed to baseFragment and is cancelled in onDestroy.
	    mVibratorController = new VibratorController(this);
        
		// Preference 서비스객체 생성
		sharedProxy = SharedProxy.getInstance(this);		
		// Falls back to a new SharedProxy when getInstance returns null, so later calls such as
		// adnrGetActingData always have an object.
		if( sharedProxy == null )
			sharedProxy = new SharedProxy(this);
		
	    // DB서비스 객체생성
        if( dbProxy == null )
            dbProxy = new DatabaseProxy(this);	
        
        // WidgetProxy gets fragmentHandler, so its results come back through the date-time and
        // sync branches of that handler.
        widgetProxy = new WidgetProxy(this, fragmentHandler);
        
        try{
			// layout 설정
	        mainLayout = (MainLayout)getLayoutInflater().inflate(R.layout.activity_main, null);
	        setContentView(mainLayout);
	        
	        // header_layout setting
        	act_header = (LinearLayout)mainLayout.findViewById(R.id.main_title_layout);
        	// The header stays hidden until a menu message with arg1 == 1 makes it visible in
        	// menuHandler.
        	act_header.setVisibility(View.GONE);
        	
        	// header_layout setting ver
        	TextView txtView = (TextView)mainLayout.findViewById(R.id.txt_ver);
        	txtView.setText("Ver 250916-01");
	        
	        // fragment transaction
    		FragmentTransaction tran = this.getSupportFragmentManager().beginTransaction(); 
    		
    		// child-fragment 화면
			childFragment = new ChildFragment(MainActivity.this, menuHandler, fragmentHandler, "", mainLayout);
			tran.add(R.id.activity_child_content_fragment, childFragment);
			
			// body-fragment화면
			baseFragment = new BaseFragment(MainActivity.this, menuHandler, fragmentHandler, "https://app.example/barcodeWeb/login.jsp", mVib);
			tran.add(R.id.activity_main_content_fragment, baseFragment);
		
			// fragment commit
			tran.commit();

			// 단말정보: after the fragments, so the adapters get this baseFragment and a failure here leaves the screen built
			settingTelephony();
						
        }catch(Exception e){
        	// Any failure while building the layout or fragments is only logged, so the activity
        	// stays open with whatever had been set up before the exception.
        	NWLog.e(e.toString());
        }    
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		// The hide request is queued on menuHandler rather than run here, so the menu closes on a
		// later pass of the message loop, after the resize below.
		Message msg = menuHandler.obtainMessage(HandlerMsg.MAIN_MENU_HIDE);
		menuHandler.sendMessage(msg);

		super.onConfigurationChanged(newConfig);
		// Returns before the resize when no window manager is available.
		if (getWindowManager() == null) return;
        int nWidth  = getWindowManager().getDefaultDisplay().getWidth(); // 디스플레이의 가로 해상도를 얻어온다.
        int nHeight = getWindowManager().getDefaultDisplay().getHeight(); // 디스플레이의 세로 해상도를 얻어온다.
        
        // The main frame is forced to the full display size read above; for example, on a display
        // that is 720x1280 after rotation, the frame is set to width 720 and height 1280.
        LinearLayout main_frame = (LinearLayout)mainLayout.findViewById(R.id.frame_main);
		ViewGroup.LayoutParams frm_params = main_frame.getLayoutParams();
	    frm_params.width  = nWidth;
	    frm_params.height = nHeight;
	    main_frame.setLayoutParams(frm_params);
	    main_frame.invalidate();
    }

	
	@Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so the database directory and file are checked, and created if
        // missing, each time the activity returns to the front.
        settingDatabase();
        
        try
        {
            // UserInfo.MDLNM is set in settingTelephony; if it is still null here, or binding
            // fails, the exception is swallowed and resume goes on.
            if(UserInfo.MDLNM.equals("DS5_AX"))
                mPdaAdapter.dashinBindService();
        }
        catch (Exception ex){}
        
        // Only this model gets the Bluetooth reader; mConnectivityHandler receives its trigger and
        // read events, which connectivityHandleMessage handles.
        if (Build.MODEL.equals("VF550")) {
            
	        mReader = BTReader.getReader(this, mConnectivityHandler);
	
	        boolean isOpen = false;
	        if(mReader != null)
	            isOpen = mReader.SD_Open();
	        
	        if(isOpen)
	        {
	            Log.e(TAG, "Reader opened");
	            
	            // Runs only after SD_Open succeeds, because updateBluetoothInfo and toggleView
	            // query mReader directly.
	            updateBluetoothInfo();
	        }
	        else if(!isOpen)
	            Log.e(TAG, "Reader open failed");
        }
    }
    
    @Override
    public void onPause(){
        super.onPause();
        
        if(UserInfo.MDLNM.equals("DS5_AX"))
            mPdaAdapter.dashinUnregisterReceiver();
    }
    
	private void updateBluetoothInfo()
	{

		boolean isEnable = mReader.BT_IsEnabled();
		// A connect state of 2 is treated as connected, and only when Bluetooth is enabled; any
		// other state counts as not connected.
		boolean isConnected = isEnable && (mReader.BT_GetConnectState() == 2);
		
		if (isEnable && isConnected)
		{
			toggleView();
		}
		else
		{
			// The first time there is no connection, the RFID activity opens with IS_RFID set to
			// false; its result comes back as REQUEST_BARCODE in onActivityResult.
			if (isFirst) {
				isFirst = false;
				Intent intent = new Intent(getApplicationContext(), RFIDActivity.class);
				intent.putExtra("IS_RFID", false);
				startActivityForResult(intent, REQUEST_BARCODE);
			}
			else toggleView();
			
		}

	}

	private void toggleView()
	{
		// Reads the reader's current trigger mode; only mode 0 is changed, to mode 1, and the
		// return code is logged.
		int mode = mReader.SD_GetTriggerMode();
		int ret;

		// 바코드 트리거 모드 설정
		if(mode == 0)
		{
			ret = mReader.SD_SetTriggerMode(1);
			Log.e(TAG, "set rfid cur mode = " + mode + " ret = " + ret);
		}
		
        // The access timeout is written only when it differs from 300, so repeated calls after
        // resume or pairing leave an already-set reader alone.
        if(mReader.RF_GetAccessTimeout() != 300)
        {
            mReader.RF_SetAccessTimeout(300);
        }
	}
    
    @Override
    protected void onDestroy() 
    {
    	// Shuts down the device adapter, stops any vibration and disposes the shared DBAdapter
    	// before the superclass teardown, so the database opened in settingDatabase is released
    	// while the activity is still valid.
    	mPM80Adapter.onDestroyDevice();
    	
    	mVib.cancel();
		DBAdapter.getInstance(this).dispose();		

		super.onDestroy(); 
    }	

    /**
     * onKeyDown 
     * @parm final int keyCode
     * @parm final KeyEvent event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {  
		// Only the back key is handled; every other key falls through to return false without
		// reaching the superclass.
		switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
				// 백키 처리
				if( mainLayout.isMenuShown() ){
					// An open side menu takes priority: back only closes it, whatever page is
					// showing.
					mainLayout.toggleMenu();
				}else if( mainLayout.CurrentChildState() == MainLayout.MenuState.SHOWN ){

					// When the child popup is open over one of these three page types, the main
					// page's result-200 callback runs before the popup closes.
					if(	baseFragment.main_webview.getOriginalUrl().matches("(.*)MBWOUT(.*)") ||
						baseFragment.main_webview.getOriginalUrl().matches("(.*)MBWRCV(.*)") ||
						baseFragment.main_webview.getOriginalUrl().matches("(.*)MBWSTK(.*)")){
						baseFragment.main_webview.loadUrl( "javascript:$.fn.onChildResult_200(); " );
					}

					// Returns true only in this branch; the branch for a child popup that is still
					// sliding does nothing, so back presses during the animation are ignored.
					mainLayout.toggleChild();
					return true;
				}else if( mainLayout.CurrentChildState() == MainLayout.MenuState.SHOWING || mainLayout.CurrentChildState() == MainLayout.MenuState.HIDING  ){

				}else{
					
					// With no popup or menu open, the main page's URL decides the action, checked
					// in order: login, device or error pages ask to quit; the menu page asks to
					// sign out; the 503 page quits at once; one popup page steps back in history;
					// any other page asks to return to the menu.
					if( baseFragment.main_webview.getOriginalUrl().matches(".*login.jsp*") ||  
						baseFragment.main_webview.getOriginalUrl().matches(".*deviceCre.jsp")  || 
						baseFragment.main_webview.getOriginalUrl().matches(".*error.html") ) 
					{
						
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("프로그램을 종료 하시겠습니까?").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener(){

							public void onClick(DialogInterface dialog, int id){
								MainActivity.this.finish();
							}
                        }); builder.setNegativeButton("취소", new DialogInterface.OnClickListener(){

							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
						builder.create().show(); 
						return false;

					}else if( baseFragment.main_webview.getOriginalUrl().matches(".*leftMenu2.html*") ) { // 메뉴 로그아웃 처리
						// Confirming sign-out loads the login page into the main web view instead
						// of finishing the activity.
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage("Are you sure you want to sign out?").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								baseFragment.main_webview.setLoadUrl("https://app.example/barcodeWeb/login.jsp");
							}
						});builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
						builder.create().show(); 
						return false;
					} else if( baseFragment.main_webview.getOriginalUrl().matches(".*503.html*") ){
						// Finishes without asking, unlike the login-page case above.
						finish();
					}else if( baseFragment.main_webview.getOriginalUrl().matches(".*MBWOUT11_POP_WMSIF.jsp.*")){
						// Uses the web view's own history for this page instead of reloading the
						// menu page.
						baseFragment.main_webview.goBack();
					}else{
						// Any page not matched above asks before loading the bundled left-menu
						// page from the app assets.
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage("Go Back?").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								baseFragment.main_webview.setLoadUrl("file:///android_asset/HKTIRE/leftMenu2.html");
							}
						});builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
						builder.create().show(); 
						return false;
					}
					
				}
				
				return false; //return false 인 경우 Super를 타지않음.
		}
		return false;
	}

    /**
     * Checks whether any pending transaction ids still hold stored data before stepping back; if
     * so it shows the notice dialog; if not, it clears the id list and goes back in the main web
     * view.
     */
    private void PrevPage_CheckActingData() {
		boolean isActHashTable = false;
		String val = sharedProxy.adnrGetActingData("ACT_ID");
		if (val.compareTo("") != 0) {
			// ACT_ID holds ids separated by semicolons; for "A;;B" the split gives "A", "" and
			// "B", and the empty entry is skipped by the check below.
			String[] actIdAry = val.split(";");
			if (actIdAry != null && actIdAry.length > 0) {
				for	 (int i=0; i<actIdAry.length; i++) {
					String actId = actIdAry[i];
					if (actId == null || actId.compareTo("") == 0) continue;
					
					// The first id with a positive count is enough to show the dialog, so the loop
					// stops there.
					int count = sharedProxy.andrHashGetCount(actIdAry[i]);
					if (count > 0) {
						isActHashTable = true;
						break;
					}
				}
			}
		}
		
		// 수불데이터 존재시 Dialog 창 팝업
		if (isActHashTable) {
			// The ALERT_ACTING_CHECK branch of onActivityResult clears the same ids from ACT_ID
			// and the list itself when its result id is POSITIVE.
			String msg = sharedProxy.adnrGetActingData("ACT_MSG");
			
			widgetProxy.doActingCheckDialog("alert_check", "Notice", msg, "Confirm", "\t" + "Previous");
		} else {
			
			// Clears the list only when it is non-empty, then navigates back whether or not there
			// was anything to clear.
			if (val.compareTo("") != 0) sharedProxy.andrClearActingData();
			
			baseFragment.main_webview.goBack();
		}	    	
    }
    
	/**
	 * Declared after onResume uses it, but as a field it is built with the activity, so it exists
	 * before any lifecycle method runs.
	 */
	private final ConnectivityHandler mConnectivityHandler = new ConnectivityHandler(this);	  
	/**
	 * Keeps only a weak reference to the activity, so a reader holding this handler does not keep
	 * a destroyed activity alive.
	 */
	private static class ConnectivityHandler extends Handler 
	{
		private final WeakReference<MainActivity> mExecutor;  
	  
		public ConnectivityHandler(MainActivity executor) {  
			mExecutor = new WeakReference<MainActivity>(executor);  
		}    
		
		@Override
		public void handleMessage(Message msg) 
		{  
			// When the activity has been collected, the message is dropped instead of being
			// handled.
			MainActivity executor = mExecutor.get();  
			  
			if (executor != null) {  
				executor.connectivityHandleMessage(msg);  
			}
		}  
	}
    
	/**
	 * what == 2 carries events from the phone side and what == 4 from the reader side; in each
	 * group one arg1 value marks a read result and the other two values are only logged.
	 */
	public void connectivityHandleMessage(Message msg) 
	{
		switch(msg.what) 
		{
			// 폰 바코드 트리거
			case 2:
				// Trigger press and release events are only logged; only the read-result code
				// below changes anything.
				if(msg.arg1 == 81)
				{
					Log.e(TAG, "PHONE - BARCODE_TRIGGER_PRESSED");
				}
				else if(msg.arg1 == 82)
				{
					Log.e(TAG, "PHONE - BARCODE_TRIGGER_RELEASED");
				}
				else if(msg.arg1 == 80)
				{
					if (msg.arg2 == 0) 
					{
						Log.e(TAG, "PHONE - BARCODE_READ_SUCCESS");
						
						if (msg.obj != null && msg.obj instanceof String) {
							setBarcode((String)msg.obj);
						} 
					}
					
					// Feedback is given for every read result: arg2 == 0 means success and also
					// forwards the text, and any other arg2 still reaches showResult.
					mVibratorController.showResult(msg.arg2);
				}
				break;
				
			// 리더 바코드 트리거
			case 4:
				// The same handling as the phone group, using the reader's own arg1 codes.
				if(msg.arg1 == 86)
				{
					Log.e(TAG, "READER - BARCODE_TRIGGER_PRESSED");
				}
				else if(msg.arg1 == 87)
				{
					Log.e(TAG, "READER - BARCODE_TRIGGER_RELEASED_SLED");
				}
				else if(msg.arg1 == 88)
				{
					if (msg.arg2 == 0) 
					{
						Log.e(TAG, "READER - BARCODE_READ_SUCCESS");

						if (msg.obj != null && msg.obj instanceof String) {
							setBarcode((String)msg.obj);
						} 
					}
					
					mVibratorController.showResult(msg.arg2);
				}
				break;
		}
	}


    // 스캔 값을 JavaScript 문자열 리터럴로 변환
    private static String toJsString(String value) {
        // JSONObject.quote gives a double-quoted, escaped JavaScript string literal; each "%"
        // becomes "\x25" so a percent sign in the scan cannot be read as a URL escape when the
        // javascript: URL loads, e.g. 50%OFF becomes "50\x25OFF".
        return JSONObject.quote(value).replace("%", "\\x25");
    }

    /**
     * A toast is shown for every barcode passed in, before the value reaches the page.
     */
    private void setBarcode(String strText) {
    	Toast.makeText(this, "mainactivity 대신 setBarcode", Toast.LENGTH_LONG).show();

		// Only the part before the first semicolon is sent: "ABC;123" yields BARCODE "ABC".
		String[] strAry = strText.split(";");
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("BARCODE", strAry[0]);
			// The JSON object text is passed as the argument to getScan on the main page, with "%"
			// escaped the same way as in toJsString.
			baseFragment.main_webview.loadUrl("javascript:getScan("+jsonObj.toString().replace("%", "\\x25")+")");
		} catch(Exception ex) {
			// Reached, for example, when the text is only ";": the split then gives an empty
			// array, strAry[0] throws, and the whole original text is sent instead.
			try{
				jsonObj.put("BARCODE", strText);
				baseFragment.main_webview.loadUrl("javascript:getScan("+jsonObj.toString().replace("%", "\\x25")+")");
			}catch(Exception ex2){;}
		}
    }
    
    /**
     * onActivityResult 
     * @parm int requestCode
     * @parm int resultCode
     * @parm Intent intent
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		// Sends results from child activities to the web pages by request code; every branch
		// except the native positive acting-check branch ends with the delayed 300 ms refresh of
		// the main web view.
		NWLog.d("onActivityResult = requestCode:"+requestCode+" / resultCode:"+resultCode);
		// Web호출 팝업창 처리
		switch( requestCode ){
				
			case HandlerMsg.POPUP_ACT_RESULT:
				NWLog.d("resultCode:"+resultCode);
				if (resultCode == RESULT_OK) {
					// Posted to mHandler so the page call runs on a later pass of the main loop;
					// the value goes to the child web view when the popup is open, otherwise to
					// the main one.
					mHandler.post(new Runnable(){
						public void run(){
							String value = intent.getExtras().getString("value");
							String type = intent.getExtras().getString("type");
							// A blank or whitespace-only value is not delivered.
							if(!"".equals(value.trim())){
								if( mainLayout.isChildShown() ) 
									childFragment.child_webview.loadUrl( "javascript:$.fn.onPopupResult_"+type+"('"+value+"'); ");
								else 
									baseFragment.main_webview.loadUrl( "javascript:$.fn.onPopupResult_"+type+"('"+value+"'); ");
							}
						}
					});	            	
				}
				break;
				
	        // Barcode Scan
			case InitZxing.BARCODE_SCAN_CODE:
	        	
	            if (resultCode == RESULT_OK) {
	            	
	            	// Element id and callback name come from the InitZxing shared preferences; if
	            	// they are absent, empty strings are passed to andrResult.
	            	SharedPreferences settings = getSharedPreferences("InitZxing", Context.MODE_PRIVATE);
                	String element = settings.getString("BARCORD_ELEMENT"	, "");
                	String callback = settings.getString("BARCORD_CALLBACK"	, "");
                	
                	String code		= intent.getStringExtra("SCAN_RESULT");
	                String codeType	= intent.getStringExtra("SCAN_RESULT_FORMAT");

	                if(!"".equals(code.trim())){
	                    // Scans reach the page only when UserInfo.BARCODEFLAG is the string
	                    // "true"; otherwise the user sees a toast and the code is dropped.
	                    if( UserInfo.BARCODEFLAG.equals("true") ) {
	                	
	                		baseFragment.main_webview.loadUrl("javascript:$.andrResult('"+element+"', "+toJsString(code)+", '"+callback+"'); ");
	                        
	                    } else {
	                    	Toast.makeText(this, "스캔을 할수 없습니다.\n확인버튼을 눌러주세요", Toast.LENGTH_SHORT).show();
	                    }
	                }
	            }
	            
	            break;
	            
			case InitZxing.BARCODE_SCAN_CODE2:
				Log.d("ssun", "barcode_scan");
	            if (resultCode == RESULT_OK) {
	            	// Unlike the branch above, this one checks for a null intent before reading
	            	// the scan result.
	            	if(null != intent)
	            	{
	            		SharedPreferences settings = getSharedPreferences("InitZxing", Context.MODE_PRIVATE);
	                	String element = settings.getString("BARCORD_ELEMENT"	, "");
	                	String callback = settings.getString("BARCORD_CALLBACK"	, "");
	                	
	                	String code		= intent.getStringExtra("SCAN_RESULT");
		                String codeType	= intent.getStringExtra("SCAN_RESULT_FORMAT");
		                
		                if(!"".equals(code.trim())){
		                	// Barcode Enable 상태값 체크
		                    if( UserInfo.BARCODEFLAG.equals("true") ) {
		                    	Log.d("ssun", "barcode_scan333");
			                	Log.d("ssun", "javascript:$.andrResult('"+element+"', "+toJsString(code)+", '"+callback+"'); ");
		                    	Log.d("ssun", "javascript:getScan("+toJsString(code)+"); ");
		                		baseFragment.main_webview.loadUrl("javascript:$.andrResult('"+element+"', "+toJsString(code)+", '"+callback+"'); ");
		                        
		                    } else {
		                    	Toast.makeText(this, "스캔을 할수 없습니다.\n확인버튼을 눌러주세요", Toast.LENGTH_SHORT).show();
		                    }
		                }
	                
	            	}
	            	
	            }

				break;
	
	        // 메뉴 팝업처리
            case HandlerMsg.ALERT_ACTING_CHECK:
                
                // Only RESULT_OK is handled; a cancelled dialog leaves the stored acting data in
                // place.
                if (resultCode == Activity.RESULT_OK) 
                {
                	// 알림 화면
                    String actMode  = intent.getExtras().getString("actMode");
                    String reqId    = intent.getExtras().getString("reqId");
                    String resId    = intent.getExtras().getString("resId");
                    
                    // Hashtable 수불데이터 삭제
                	if (resId.compareTo("POSITIVE") == 0) {
					    // On POSITIVE, each non-empty id listed in ACT_ID has its stored content
					    // cleared, and then the id list itself is cleared.
					    String[] itemAry = sharedProxy.adnrGetActingData("ACT_ID").split(";");
					    for ( int i=0; i<itemAry.length; i++ ) {
					    	if (itemAry[i] == null || itemAry[i].compareTo("") == 0) continue;
					    	sharedProxy.andrHashClearContent(itemAry[i]);
					    }
					    
					    // 수불 데이터 리스트 초기화
					    sharedProxy.andrClearActingData();
                	}
                	
                	// Activity 모드 처리
                	// web 알림처리
                	if (actMode.compareTo("web") == 0) {
                		// In web mode, POSITIVE calls andrActingCheckResult on the main page with
                		// the request id; any other result only hides the side menu.
                		if (resId.compareTo("POSITIVE") == 0) {
    	                	baseFragment.main_webview.loadUrl("javascript:$.fn.andrActingCheckResult('"+reqId+"', ''); ");
                		} else {
                			Message msg = menuHandler.obtainMessage(HandlerMsg.MAIN_MENU_HIDE);
                			menuHandler.sendMessage(msg);
                		}
                	// native 알림처리
                	} else {
                		if (resId.compareTo("POSITIVE") == 0) {
                			baseFragment.main_webview.goBack();
                			// Returns early, so this path skips the delayed web view refresh at
                			// the end of the method.
                			return;
                		}
                	}
                }
                break;
                
            case HandlerMsg.ALERT_DIALOG_RESULT:
                
                if (resultCode == Activity.RESULT_OK) 
                {
                	// 알림 팝업
                    String actMode  = intent.getExtras().getString("actMode");
                    String reqId    = intent.getExtras().getString("reqId");
                    String resId    = intent.getExtras().getString("resId");
                    
                    // Web 알림 콜백
                    if (actMode.compareTo("web") == 0) {

						// The callback name is built from reqId and goes to whichever web view is
						// in front, the child popup when it is open.
						if( mainLayout.isChildShown() ) {
							childFragment.child_webview.loadUrl( "javascript:$.fn.andrAlertResult_"+reqId+"('"+reqId+"', '"+resId+"'); ");
						}else{
							baseFragment.main_webview.loadUrl( "javascript:$.fn.andrAlertResult_"+reqId+"('"+reqId+"', '"+resId+"'); ");
						}

	                // Native App 알림 콜백
                	} else {
                		// In native mode only the finish_check request does anything, and only
                		// POSITIVE finishes the activity.
                		if (reqId.compareTo("finish_check") == 0) {
                			if (resId.compareTo("POSITIVE") == 0) finish();	
                		}
                	}                	
                }
                break;   
                
            case HandlerMsg.SAVE_SIGN_IMG:
            	if (resultCode == RESULT_OK && intent != null) {
	            	// Posted to mHandler, like the popup result branch; a blank element id means
	            	// no preview call is made.
	            	mHandler.post(new Runnable(){
						public void run(){
							String previewId = intent.getExtras().getString("PREVIEW_ID");
							String elementId = intent.getExtras().getString("ELEMENT_ID");
							String path      = intent.getExtras().getString("SAVE_PATH");
							if(!"".equals(elementId.trim())){
								if( mainLayout.isChildShown() )
									childFragment.child_webview.loadUrl( "javascript:$.fn.setPicturePreview('"+previewId+"','"+elementId+"', '"+path+"'); ");
								else
									baseFragment.main_webview.loadUrl( "javascript:$.fn.setPicturePreview('"+previewId+"','"+elementId+"', '"+path+"'); ");
							}
						}
					});
            	}
				break;

			// Reconfigures the reader whatever the result code, unlike REQUEST_BARCODE.
			case REQUEST_RFID:
				toggleView();
				break;

			case REQUEST_BARCODE:
				// Any result other than RESULT_OK only shows a toast asking the user to pair the
				// device.
				if (resultCode == Activity.RESULT_OK) {
					toggleView();
				} else {
					Toast.makeText(getApplicationContext(), "기기를 페어링해 주십시오.",
						Toast.LENGTH_SHORT).show();
				}
                break;
		}

		// 0.3초 뒤에 WebView 리프레쉬 진행
		mHandler.postDelayed(new Runnable(){
			// Runs 300 ms after every result handled above, except the early return in the
			// acting-check branch, and redraws the main web view and brings it to the front.
			public void run(){
				baseFragment.main_webview.invalidate();
				baseFragment.main_webview.bringToFront();
			}
        }, 300);
	
	}

	//Right_Menu Handler
	final Handler menuHandler = new Handler() {
		
        // Created on the thread that builds the activity, so messages from the fragments and web
        // pages are handled on the UI thread; obj and arg1 mean different things in each case
        // below.
        public void handleMessage(Message msg) {

            switch(msg.what){
                
	            case HandlerMsg.MAIN_MENU_REFRESH:	// the menu page is the main webview's page
	            case HandlerMsg.MAIN_MENU_CLICK:
	            	// obj is the target page path and arg1 chooses the header: 1 shows it and any
	            	// other value hides it.
	            	String url = (String)msg.obj;
                	int showTitle = msg.arg1;
                	
                	// The side menu is closed before any navigation, so the new page is not left
                	// behind an open menu.
                	if (mainLayout.isMenuShown()) mainLayout.toggleMenu();
                	

                	// The history-back flag is a one-shot: it is cleared here, so only the next
                	// menu click after it was set takes this path.
                	if (sharedProxy.adnrGetActHistoryBack().compareTo("TRUE") == 0) {
	            		
	            		// Flag 클리어
	            		sharedProxy.andrClearActHistoryBack();
	            		
	            		boolean isTrueHistoryBack = true;	            	
	            		
	            		// Web History 가 없으면 바로 이동
	            		if( !baseFragment.main_webview.canGoBack() ) {
	            			isTrueHistoryBack = false;
	            			
		            	// 첫 메뉴 페이지가 아니면 History Back
	            		} else {
	            			// With history present, going back is chosen unless the current page
	            			// is the first menu page; on that page, the target loads directly
	            			// instead.
	            			isTrueHistoryBack = !baseFragment.main_webview.getOriginalUrl().matches(String.format(".*%s.*", Conf.APP_FIRST_MENUPAGE));
	            		}
	            		
	            		if (!isTrueHistoryBack) {
	            			baseFragment.main_webview.setLoadUrl(url);
	            			if (showTitle == 1){
	            				act_header.setVisibility(View.VISIBLE);
	                    	} else {
	                    		act_header.setVisibility(View.GONE);
	                    	}	            			
	            		} else {
	            			// When going back, the title choice and the full URL, with the base
	            			// path prepended, are stored in Conf.HisMgr instead of being loaded
	            			// here; only goBack() runs now.
	            			Conf.HisMgr.SHOWTITLE = showTitle;
	            			Conf.HisMgr.URL = "https://app.example/barcodeWeb/" + url;
	            			baseFragment.main_webview.goBack();
	            		}
	            					            		
            		} else {
	            		// Without the flag, obj is loaded as given and the header is set right
	            		// away.
	            		baseFragment.main_webview.setLoadUrl(url);
	            		
	            		if(showTitle == 1){
	            			act_header.setVisibility(View.VISIBLE);
	                	}else{
	                		act_header.setVisibility(View.GONE);
	                	}
	            	}

                    break;

	            case HandlerMsg.MAIN_MENU_ONOFF:
	                mainLayout.toggleMenu();
	                break;

	            case HandlerMsg.MAIN_MENU_HIDE:

	            	if( mainLayout.isMenuShown() )mainLayout.toggleMenu();

	                break;
	                
	            case HandlerMsg.MAIN_VIEW_RESULT:                	
	            	// Copied into final locals so the delayed runnable sees the values this
	            	// message had.
	            	final int arg1 = msg.arg1;
	            	final Object obj = msg.obj;
                	baseFragment.main_webview.goBack();

            		// The callback is posted 100 ms after goBack() rather than run in the same
            		// step.
            		mHandler.postDelayed(new Runnable(){
            			public void run(){
            				baseFragment.main_webview.loadUrl("javascript:$.fn.onActivityResult(" + arg1 + ", '" + obj + "'); ");
            			}
                    }, 100);

	                break;
	                
	                // 메뉴팝업
	            case 909:
                	// Closes or opens the popup and then calls the main page's onChildResult
                	// function, named from obj.
                	mainLayout.toggleChild();
                	baseFragment.main_webview.loadUrl( "javascript:$.fn.onChildResult_" + msg.obj + "(); ");
		
                	break;
                
                // 메뉴팝업 실행
            case HandlerMsg.CHILD_VIEW_ONOFF:
            	// The previous page is cleared before the new popup URL is loaded, then the popup
            	// is toggled open or closed.
            	childFragment.child_webview.clearView();
            	childFragment.child_webview.setLoadUrl("https://app.example/barcodeWeb/"+msg.obj);
            	
                mainLayout.toggleChild();
            	break;
            	
            // 메뉴팝업 실행
            case HandlerMsg.CHILD_VIEW_SHOW:
            	childFragment.child_webview.clearView();
            	childFragment.child_webview.setLoadUrl("https://app.example/barcodeWeb/"+msg.obj);
            	
            	// 이미 팝업이 활성화 되어 있으면 그대로 유지
            	if(!mainLayout.isChildShown())
            	{
            		mainLayout.toggleChild();
            	}
                break;
                
                // 메뉴팝업 Callback
	            case HandlerMsg.CHILD_VIEW_RUSULT:
                	// The popup is toggled, then the result goes to the main page: arg1 names the
                	// callback and obj is its string argument.
                	mainLayout.toggleChild();
                	baseFragment.main_webview.loadUrl("javascript:$.fn.onChildResult_"+msg.arg1+"('"+msg.obj+"'); ");
                	break;
                	
                // 메뉴팝업 닫기
	            case HandlerMsg.CHILD_VIEW_CLOSE:
                	// Closes the popup directly instead of toggling it.
                	mainLayout.closeChild();
                	break;                	                

	            case HandlerMsg.RIGHT_BTN_SHOW:
	            case HandlerMsg.RIGHT_BTN_HIDE:
	            	// Hiding uses INVISIBLE, so the right button still keeps its space in the
	            	// layout.
	            	findViewById(R.id.activity_main_right).setVisibility(msg.what == HandlerMsg.RIGHT_BTN_SHOW ? View.VISIBLE : View.INVISIBLE);
	            	break;
            }

        }

    };
   	
	  
	/**
	 * Handles results from background work and from the date-time widgets; it is given to both
	 * fragments and to WidgetProxy, and runs on the UI thread like menuHandler.
	 */
	final Handler fragmentHandler = new Handler() {
		
		public void handleMessage(Message msg) {
	  		
	  		switch(msg.what){
	  
		  		// 웹호출 
		  		case HandlerMsg.SYNC_PROGRESS:
		  			
		  			NWLog.d(".... 1.6.2 동기화 완료후 WEB호출 >>>" + msg.obj );
		  			
		  			// obj is passed into the page inside single quotes as the sync result.
		  			baseFragment.main_webview.loadUrl("javascript:$.fn.SyncServerResult('" + msg.obj + "'); ");
		  			
	  				break;
	
	  			// Message code 300 makes the same SyncServerResult call as SYNC_PROGRESS.
	  			case 300:

	  				NWLog.d(".... 1.6.1 동기화 완료후 WEB호출 >>>" + msg.obj );
	  				baseFragment.main_webview.loadUrl("javascript:$.fn.SyncServerResult('" + msg.obj + "'); ");
	  				break;	  				
	  				
		  		// 웹호출 
		  		case HandlerMsg.BULK_INSERT_END:
		  			
		  			NWLog.d(".... 1.6.2 벌크인서트 완료후 WEB호출 >>>" + msg.obj );
		  			
		  			// Calls a global BulkInsertResult function, not one under $.fn like the sync
		  			// result.
		  			baseFragment.main_webview.loadUrl("javascript:BulkInsertResult('" + msg.obj + "'); ");

	  				break;

		  		case HandlerMsg.DATETIME_CANCEL_RESULT:
		  		case HandlerMsg.DATETIME_SELECT_RESULT:
	  				// Here obj is a complete URL, usually a javascript: call, loaded into
	  				// whichever web view is in front.
	  				if( mainLayout.isChildShown() ){
                		childFragment.child_webview.loadUrl(msg.obj.toString());
                	}else{
                		baseFragment.main_webview.loadUrl(msg.obj.toString());
                	}
	  				
	  				break;
	  		}
		}
	};
        
    // Hardware ID 가져오는 부분
    public String getMacAddr() {
        // Reads the hardware address of the network interface named wlan0 and formats it as
        // colon-separated upper-case hex; it returns "" when that interface reports no address,
        // and the placeholder address when the interface is not found or an exception occurs.
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) 
                	continue;
     
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Byte arguments to %02X are printed unsigned, so a byte of -1 becomes "FF";
                    // the bytes 0A, 1B give "0A:1B:".
                    mac.append(String.format("%02X:", b));
                }

                // Deletes the trailing colon, so "0A:1B:" becomes "0A:1B".
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString().toUpperCase();
            }
        } catch (Exception ex) {
            Log.e("", ex.toString());
        }
        return "02:00:00:00:00:00";
    }
    
    // 단말정보 세팅 처리
    public void settingTelephony(){

    	// The adapters are built here, after the fragments exist, so they receive the current
    	// baseFragment; onResume, onPause and onDestroy rely on these fields.
    	mPdaAdapter = new PdaAdapter(MainActivity.this, baseFragment);
    	mPM80Adapter = new PM80Adapter(MainActivity.this, baseFragment);
    	
		String lan = "KO";

		// 로케일에 "en" 이 포함되면 "EN", 아니면 "KO"
		String strLang = this.getResources().getConfiguration().locale.toString();
		// Any locale string containing "en", such as "en_US", selects "EN"; others, such as
		// "ko_KR", stay "KO".
		if (strLang.contains("en")) lan = "EN";

		TelephonyManager tel		= ( TelephonyManager )this.getSystemService( Context.TELEPHONY_SERVICE );
        
        // MAC Address 
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info	= manager.getConnectionInfo();
        // Without connection info the address is empty; a null address is replaced by the
        // placeholder, which then triggers the network-interface lookup below.
        String macAddress = (info == null) ? "" : info.getMacAddress();
        
        if(macAddress == null)
        {
        	System.out.println("macAddress1:"+macAddress);
        	macAddress     = "02:00:00:00:00:00";
        }
        
        System.out.println("macAddress1:"+macAddress);
        
        
		// When WifiManager reports the placeholder address, getMacAddr reads the wlan0 interface
		// instead.
		if (macAddress.equals("02:00:00:00:00:00")){
			macAddress = getMacAddr();
		}
		
		System.out.println("macAddress1:"+macAddress);
        
        // Version
    	PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	String version = pInfo.versionName;

        // Phone Number
    	String pNo   = "";
        
    	// 사용자 권한체크
    	if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
    	      && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
    	      && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
    	      ) {
    		
    	    // Returns only when all three permissions are missing; with any one granted the method
    	    // continues. On this early return none of the UserInfo fields below, including MDLNM,
    	    // are set.
    	    Toast.makeText(MainActivity.this, "PhoneNumber Permission error.", Toast.LENGTH_LONG).show();
    	    return;
    	}
		
 		pNo   = tel.getLine1Number();
 		
 		// The raw line number goes through NWCheckUtil.checkPhoneNo and is stored as both PHONE_NO
 		// and, later, MBTEL.
 		UserInfo.PHONE_NO = NWCheckUtil.checkPhoneNo(pNo);
 		UserInfo.DEVICE_ID = "";
		UserInfo.MANUF = "";
		
		// The model name set here picks the scanner setup below, and is also what onResume,
		// onPause and dispatchKeyEvent branch on.
		UserInfo.MDLNM		= android.os.Build.MODEL;

		try
		{
    		// Each listed model starts its own scanner adapter and reads serial number and
    		// manufacturer from the device service; any other model uses clipboard-based input,
    		// the build manufacturer and the secure Android ID.
    		if (UserInfo.MDLNM.equals("PM60") ) {
				mPdaAdapter.initScanner();
            	mPdaAdapter.getDeviceService();
				UserInfo.DEVICE_ID = mPdaAdapter.mDeviceService.getSerialNumber();
				UserInfo.MANUF = mPdaAdapter.mDeviceService.getManufacturer();
            } else if (UserInfo.MDLNM.equals("PM66")) {
				mPM80Adapter.initScanner();
				mInformation = new Information();
				UserInfo.DEVICE_ID = mInformation.getSerialNumber();
				UserInfo.MANUF = mInformation.getManufacturer();
            } else if (UserInfo.MDLNM.equals("PM67")) {
				mPM80Adapter.initScanner();
				mInformation = new Information();
				UserInfo.DEVICE_ID = mInformation.getSerialNumber();
				UserInfo.MANUF = mInformation.getManufacturer();
            } else if (UserInfo.MDLNM.equals("PM80")) {
				mPM80Adapter.initScanner();
				mInformation = new Information();
				UserInfo.DEVICE_ID = mInformation.getSerialNumber();
				UserInfo.MANUF = mInformation.getManufacturer();
            } else if (UserInfo.MDLNM.equals("PM85")) {
				mPM80Adapter.initScanner();
				mInformation = new Information();
				UserInfo.DEVICE_ID = mInformation.getSerialNumber();
				UserInfo.MANUF = mInformation.getManufacturer();
            } else if (UserInfo.MDLNM.equals("PM86")) {
				mPM80Adapter.initScanner();
				mInformation = new Information();
				UserInfo.DEVICE_ID = mInformation.getSerialNumber();
				UserInfo.MANUF = mInformation.getManufacturer();
            } else if (UserInfo.MDLNM.equals("DS5_AX")) {
            	// Serial Number
            	UserInfo.DEVICE_ID = mPdaAdapter.adbCommand("getprop ro.serialno");
            	// This model reads the serial through a system property command, not a device SDK
            	// call.
            	UserInfo.MANUF = android.os.Build.MANUFACTURER;
            } else {
            	mPM80Adapter.initClipManager();
            	UserInfo.MANUF = android.os.Build.MANUFACTURER;
            	UserInfo.DEVICE_ID = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            
		}
	    catch (Exception e) {
	    	// A failure while setting up a scanner is only printed; DEVICE_ID and MANUF keep
	    	// whatever value they had by then, starting from the empty strings set above.
	    	System.out.println("exception:"+e.toString());
	    }
		
	    // Wi-FI IP Address
        int ipAddress = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getDhcpInfo().ipAddress;     			
	    // The DHCP address stores the first octet in the lowest byte: 0x0A01A8C0 gives
	    // 192.168.1.10.
	    String ip = String.format("%d.%d.%d.%d",  (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
	    	    
	    // Sim Operator
	    UserInfo.SIM_OPERATOR	= tel.getSimOperator();
        
		// 이동통신사명
		UserInfo.MCOMM		= tel.getSimOperatorName();
		// 폰번호
		UserInfo.MBTEL		= NWCheckUtil.checkPhoneNo(pNo);
		// 국가코드
		UserInfo.CTRCD		= tel.getNetworkCountryIso();
		// AOS 버전
		UserInfo.OPSVR		= Build.VERSION.RELEASE;
		// 응용프로그램 버전
		UserInfo.APPVR		= version;
		// SDK 버전
		UserInfo.SDKVR		= Build.VERSION.SDK;
		// MAC Address
		UserInfo.MACDR		= macAddress;		 
		
		UserInfo.WIFIADDR = ip;
		
		UserInfo.USERLAN	= lan;
		
		System.out.println("================ DEVICE INFO ================");
 	    System.out.println("getLine1Number:" 	+ NWCheckUtil.checkPhoneNo(pNo) );    
		System.out.println("PHONE_NO      :" 	+ UserInfo.PHONE_NO );
		System.out.println("DEVICE_ID     :" 	+ UserInfo.DEVICE_ID );
		System.out.println("SIM_OPERATOR  :" 	+ UserInfo.SIM_OPERATOR );
		System.out.println("MDLNM         :" 	+ UserInfo.MDLNM );
		System.out.println("MANUF         :" 	+ UserInfo.MANUF );
		System.out.println("MCOMM         :" 	+ UserInfo.MCOMM );
		System.out.println("MBTEL         :" 	+ UserInfo.MBTEL );
		System.out.println("CTRCD         :" 	+ UserInfo.CTRCD );
		System.out.println("OPSVR         :" 	+ UserInfo.OPSVR );
		System.out.println("APPVR         :" 	+ UserInfo.APPVR );
		System.out.println("SDKVR         :" 	+ UserInfo.SDKVR );
		System.out.println("MACDR         :" 	+ UserInfo.MACDR );
		System.out.println("WIFIADDR      :" 	+ UserInfo.WIFIADDR );
		System.out.println("userLan      :" 	+ UserInfo.USERLAN );
		System.out.println("=============================================");
		
    }
    
    // Database 세팅 부분
    private void settingDatabase(){   
        
	    // 로컬데이터베이스 디렉토리 설정
    	NWFileUtil.makeDirectory(Conf.LOCAL_BASE_PATH);
	    
	    // DB 파일이 없는 경우 새로생성
    	String strDB = Conf.LOCAL_BASE_PATH + "db/BARCODE.db";
    	// A missing database file is created before it is opened; an existing file is only opened,
    	// and errors in either case are printed and then ignored.
    	if( !NWFileUtil.checkDBFile(strDB) ){
			try {
				DBAdapter.getInstance(this).createDatabase();
				DBAdapter.getInstance(this).open();
			} catch (Exception e) {
				e.printStackTrace();
				// DB초기화중 에러가 발생하였습니다.
				mHandler.post(new Runnable() {
					public void run() {
					}
				});
				
			}
    		
	    }else{
	    	try {
				DBAdapter.getInstance(this).open();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
    }

	/**
	 * Collects characters from successive key events until Enter; it persists between events and
	 * is cleared only when Enter arrives.
	 */
	StringBuffer buffer = new StringBuffer();


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only key-down events are collected, so each key press adds one character rather than
		// two.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		}

		// Keys with no Unicode character, such as Shift, give 0 and are skipped.
		char c = (char) event.getUnicodeChar();

		if (c != 0) {
			buffer.append(c);

			// The Enter character is appended and then removed by trim(): keys 1, 2, 3 and Enter
			// give "123".
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// 스캔 완료
				String scannedData = buffer.toString().trim();
				Log.d("1 SCAN", "Scanned: " + scannedData);

                // [PM66] 스캔 데이터 처리
                if (mPM80Adapter != null && UserInfo.MDLNM.equals("PM66")){
                	// Only one model sends the collected scan to the page here; for other models
                	// the text is discarded when the buffer is reset.
                	mPM80Adapter.sendToHtml(scannedData);
                }

				buffer.setLength(0); // 버퍼 초기화
			} else {
				Log.d("2 SCAN", "event.getKeyCode: " + event.getKeyCode());
			}
		}

		// Every event is passed on to the superclass as well, so normal key handling, including
		// onKeyDown, still runs.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns true without inflating anything, so the options menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Returns false for every item, so no menu selection is handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

}
