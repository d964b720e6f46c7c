/*
 * Gives WebView JavaScript access to native services: local file paths and reads, uploads and
 * downloads, toasts, logging, views in the activity, SMS, network state and app exit. Most calls
 * act directly on the FragmentActivity and NWWebview passed to the three-argument constructor.
 * View changes are posted to the view so they run on the UI thread. One toast field and one
 * countdown timer are shared, so each new toast cancels the one before it.
 */
package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.MainActivity;
import com.alrarex.barcode.conf.Conf;
import com.alrarex.barcode.enc.base64;
import com.jalvetor.framework.async.AsyncFileArrayUploader;
import com.jalvetor.framework.async.AsyncFilesUploader;
import com.jalvetor.framework.async.AsyncUpgradeApkLoader;
import com.jalvetor.framework.module.webview.NWWebview;
import com.jalvetor.framework.util.NWCheckUtil;
import com.jalvetor.framework.util.NWLog;
import com.jalvetor.framework.util.NWNetUtil;
import com.jalvetor.framework.util.NWTelephonyMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NativeProxy {

	/** Handler **/
	private static Handler menuHandler = null;

	private static Handler mHandler = new Handler();

	private Button rightBtn;

	/** Context **/
	private FragmentActivity act;
	/** WebView **/
	private NWWebview nweb = null;

	String msg = "";
	
	private Toast toast = null;
	private CountDownTimer timer = null;
	
	/**
	 * 생성자
	 * 
	 */

	public NativeProxy(){}
	/**
	 * act must be a FragmentActivity or the cast throws. The no-argument constructor leaves act
	 * and nweb null.
	 */
	public NativeProxy(Handler handler, Activity act, NWWebview webview) {
		super();
		NativeProxy.menuHandler = handler;
		this.act = (FragmentActivity)act;
		this.nweb = webview;
		
	}

	@JavascriptInterface
	public String andrLocalFilePath(String _type) {

		// compareTo(...)==0 is an exact, case-sensitive match. Any key other than the five listed
		// returns "" rather than null.
		if(_type.compareTo("BASE")==0) {
			return Conf.LOCAL_BASE_PATH;
		} else if(_type.compareTo("DB")==0) {
			return Conf.LOCAL_DB_PATH;
		} else if(_type.compareTo("TEMP")==0) {
			return Conf.LOCAL_BASE_IMG_TEMP;
		} else if(_type.compareTo("SIGN")==0) {
			return Conf.LOCAL_BASE_IMG_SIGN;
		} else if(_type.compareTo("LOG")==0) {
			return Conf.LOCAL_BASE_LOG;
		}else {
			return "";
		}

	}

	/** andrReadFileStream : 서명 이미지 폴더의 파일을 읽어 base64 로 반환
	 *
	 * @param path : 파일 경로 (로그 출력용)
	 * @param filename : 파일 명
	 * @return base64 문자열, 파일이 없으면 ""
	 */
	@JavascriptInterface
	public String andrReadFileStream(String path, String filename) throws IOException, InterruptedException {

		NWLog.d("============andrReadFileStream===========");
		NWLog.d("path==>>" + path);
		NWLog.d("filename==>>" + filename);

		// The path argument is only logged; the file is always looked up in the signature image
		// folder.
		String localPath = Conf.LOCAL_BASE_IMG_SIGN;




		//1. 파일 읽기
		int read;
		File file = new File(localPath, filename);

		if (!file.exists()) {
			//없음
			NWLog.d("file is not exists");
			return "";
		}

		FileInputStream fis = null;
		ByteArrayOutputStream bos = null;
		try {

			fis = new FileInputStream(file);
			bos = new ByteArrayOutputStream();

			// Copies the file byte by byte into memory, then encodes the whole buffer once. An
			// IOException other than FileNotFoundException propagates after finally closes both
			// streams.
			while ((read = fis.read()) != -1) {
				bos.write(read);
			}

			return base64.encode(bos.toByteArray());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";

		}finally {
			//파일 핸들 닫기
			if (fis != null) {
				fis.close();
			}
			if (bos != null) {
				bos.close();
			}
		}

	}

	/** andrFileUpload : 파일 업로드
	 * @param : fLocalPath, fType, fName
	 */ 
	@JavascriptInterface
	public void andrFileUpload(String fLocalPath, String fType, String fName) {

		NWLog.d("upload", "** 파일경로 : " + fLocalPath);
		NWLog.d("upload", "** 파일타입 : " + fType);
		NWLog.d("upload", "** 파일명   : " + fName);

		// 파일 업로드
		if (nweb != null) {
			// An empty path skips the upload without notice; the toast appears only when there is
			// no webview.
			if (!("".equals(fLocalPath))) {
				// The uploader receives its arguments in the order path, type, name.
				new AsyncFilesUploader(act, nweb).execute(new String[]{fLocalPath, fType, fName});
			}
		} else {
			Toast.makeText(act, "실행할수 없는 명령어 입니다.", Toast.LENGTH_LONG).show();
		}
	}

	/** andrLogFileUpload : LOG파일 업로드
	 * @return : 파일유무 (true, false)
	 */
	@JavascriptInterface
	public String andrLogFileUpload() {
		// The log file is named after the device phone number. For number N the file checked is
		// Conf.LOCAL_BASE_LOG + N + ".txt", and the same name is uploaded from the LOG folder as
		// type "LOG".
		String fName = Conf.LOCAL_BASE_LOG + NWTelephonyMgr.getPhoneNumber(act) + ".txt";
		String result ="";
		// 파일 확인
			File file = new File(fName);
			if( file.isFile() ){
				andrFileUpload(Conf.LOCAL_BASE_LOG, "LOG", NWTelephonyMgr.getPhoneNumber(act) + ".txt");
				// "true" means the upload was started, not that it finished.
				result = "true";
			}else{
				result = "false";
			}
		return result;
	}

	/**
	 * 
	 * @return 네트워크 연결 여부
	 */
	@JavascriptInterface
	public boolean andrisNetwork() {

		return NWCheckUtil.isNetworkStat(act, false);

	}

	
	/** andrFileDownloader : 파일 다운로드
	 * @param : fRemotePath
	 */
	@JavascriptInterface
	public void andrFileDownloader(String fRemotePath) {
		
		try {
			NWNetUtil.startDownload(act, fRemotePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/** andrToastShow : 토스트 표시
	 * @param : msg(문자열)
	 * 			duration(토스트 표시시간)
	 */
	@JavascriptInterface
	public void andrToastShow(String msg, int duration) {

		// Cancels the previous toast first, so a null or empty msg just clears the toast on screen
		// without showing a new one.
		if(toast != null)
			toast.cancel();

		toast = Toast.makeText(act.getApplicationContext(), msg, duration);
		if (msg != null && !"".equals(msg)){
			toast.show();
		}

	}
	/** andrToastBarcodeShow : 시간 연장까지 가능한 바코드 토스트 표시
	 * @param : msg(문자열)
	 * 			duration(토스트 표시시간)
	 */
	@JavascriptInterface
	public void andrToastBarcodeShow(String msg, int duration) {

        if(toast != null)
            toast.cancel();
		if(timer != null)
			timer.cancel();

		toast = Toast.makeText(act.getApplicationContext(), msg, duration);
		if (msg != null && !"".equals(msg)){
			toast.show();
		}

		// duration is used both as the Toast length argument and as the timer length in
		// milliseconds. With 5000, the timer re-shows the toast about once a second for five
		// seconds, then once more in onFinish, keeping it on screen.
		timer = new CountDownTimer(duration, 1000){
			public void onTick(long millisUntilFinished){
				toast.show();
			}

			public void onFinish(){
				toast.show();
			}
		}.start();

	}

	/** andrToastBarcodeCancel : 토스트 캔슬
	 */
	@JavascriptInterface
	public void andrToastBarcodeCancel() {
		if(toast != null){
			toast.cancel();
		}
		// Both the toast and its refresh timer must be stopped, or onTick would show the toast
		// again.
		if(timer != null)
			timer.cancel();

	}

	
	/** andrLog : 디버깅용
	 * @param : msg
	 */
	@JavascriptInterface
	public void andrLog(String msg) {
		NWLog.d("InterfaceLog", msg);
	}

	/** andrLog : 디버깅용
	 * @param : tag, msg
	 */
	@JavascriptInterface
	public void andrLog(String tag, String msg) {
		NWLog.d(tag, msg);
	}
	

	@JavascriptInterface
	public void andrAppUpgrade() {
		NWLog.d("InterfaceLog", "andrAppUpgrade~~~~~");
		new AsyncUpgradeApkLoader(act, MainActivity.class, true).execute("");
	}

	@JavascriptInterface
	public void setTitle(String title) {
		View v = act.findViewById(R.id.activity_child_content_title);
		// Posting to the view runs the text change on the UI thread, since bridge calls arrive on
		// another thread.
		v.post(new Runnable() {
			public void run() {
				TextView tv = act.findViewById(R.id.activity_child_content_title) ;
				tv.setText(title);
			}
		});
	}
	
	@JavascriptInterface
	public void hideRightBtn() {
		NWLog.d("hideRightBtn");
		
		rightBtn = act.findViewById(R.id.activity_main_right);
		rightBtn.post(new Runnable() {
			public void run() {
		if(rightBtn.getVisibility() == View.VISIBLE) {
			// INVISIBLE keeps the button's layout space while hiding it.
			rightBtn.setVisibility(View.INVISIBLE);
		}
		
		NWLog.d("hideRightBtn2");

		if(nweb.getVisibility() == View.VISIBLE) {
			if( rightBtn.getVisibility() == View.VISIBLE) {
				rightBtn.setVisibility(View.INVISIBLE);
			}
		}
			}
		});
	}
	
	@JavascriptInterface
	public void showRightBtn() {
		NWLog.d("showRightBtn");
		View v = act.findViewById(R.id.activity_main_right);
		v.post(new Runnable() {
			public void run() {
				((Button) act.findViewById(R.id.activity_main_right)).setVisibility(View.VISIBLE);
			}
		});
	}
	
	@JavascriptInterface
	public void appFinish() {
		// Sends the task to the back and finishes the activity before killing the process, so the
		// app exits even if other components remain.
		act.moveTaskToBack(true);  
		act.finish();  
		android.os.Process.killProcess(android.os.Process.myPid());

	}



	@JavascriptInterface
	public void andrFileUploadArray(String fLocalPath, String fType, String fName) {
		if (!"".equals(fLocalPath)) {
			NWLog.d("upload", "andrFileUploadArray");
			new AsyncFileArrayUploader(act).execute(new String[]{fLocalPath, fType, fName});
		}
	}


	@JavascriptInterface
	public void sendSms(String no, String msg){
		SmsManager sm = SmsManager.getDefault();

		// Passing null for both intents means no sent or delivery callbacks reach the app.
		sm.sendTextMessage(no, null, msg, null, null);
	}



	@JavascriptInterface
	public String networkCheck() {

		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);


		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Check for network connections
		if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
			Toast.makeText(act, "연결이 되었습니다.", Toast.LENGTH_SHORT).show();
			return "true";
		} else {
			Toast.makeText(act, "네트워크 상태가 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
			return "false";

		}

	}

	@JavascriptInterface
	public String andrGetServerURL(){
		// Returns a fixed server base address string; it is not read from Conf.
		return "https://barcode-server.example/mbarcodeWeb";
	}

}
