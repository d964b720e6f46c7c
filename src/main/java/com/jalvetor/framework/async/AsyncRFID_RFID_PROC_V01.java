/*
 * Sends one processing request built from language, user, warehouse, four scan values, an IP
 * address and a MAC address as URL-encoded GET parameters. A loading dialog stays up while it
 * runs. If the parsed RFID_PROC_V01 reply reports success, the fragment leaves MODE_READ_BARCODE
 * view and refreshes its code list. On any failure, the fragment shows the error, calls
 * mReader.RF_WRITE, and goes back to MODE_READ_TID. As in the other tasks, the Handler built in
 * the constructor carries all fragment calls to the main thread.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.alrarex.barcode.rfid.RFIDFragment;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.json.RFID_PROC_V01;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncRFID_RFID_PROC_V01 extends AsyncTask<String, Integer, Boolean> {

	private Context mContext;
	private RFIDFragment mRFIDFragment;

	private String P_LANGKY;
	private String P_USERID;
	private String P_WAREKY;
	private String P_SCAN01;
	private String P_SCAN02;
	private String P_SCAN03;
	private String P_SCAN04;
	private String P_IPADDR;
	private String P_MCADDR;

	private Handler mHandler;
	
	/**
	 * All nine parameter values are stored as given. A null value is sent as the text "null"
	 * because encodeParam goes through String.valueOf.
	 */
	public AsyncRFID_RFID_PROC_V01(Context context, RFIDFragment mRFIDFragment, 
			String mP_LANGKY, String mP_USERID, String mP_WAREKY,
			String mP_SCAN01, String mP_SCAN02, String mP_SCAN03, String mP_SCAN04, String mP_IPADDR, String mP_MCADDR){

		this.mHandler = new Handler();
		this.mContext = context;
		this.mRFIDFragment = mRFIDFragment;

		this.P_LANGKY = mP_LANGKY;
		this.P_USERID = mP_USERID;
		this.P_WAREKY = mP_WAREKY;
		this.P_SCAN01 = mP_SCAN01;
		this.P_SCAN02 = mP_SCAN02;
		this.P_SCAN03 = mP_SCAN03;
		this.P_SCAN04 = mP_SCAN04;
		this.P_IPADDR = mP_IPADDR;
		this.P_MCADDR = mP_MCADDR;

	}

	protected void onPreExecute() {
		super.onPreExecute();
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				LodingGifDialog.getInstance((Activity) mContext).setCancelable(true);
				LodingGifDialog.getInstance((Activity) mContext).show("정보를 불러오는 중입니다...");
			}
		});
	}

	@Override
	protected Boolean doInBackground(String... arg0) {
		
		HttpURLConnection con = null;
		try {
			StringBuffer url = new StringBuffer();
			// The parameters are appended in a fixed order after serviceFlag, and each one is
			// URL-encoded as UTF-8. Changing a name changes what the server receives.
			url.append("https://app-server.example/mbarcodeWeb/OutBound.mbhk?serviceFlag=RFID_PROC_V01");
			url.append("&P_LANGKY="+encodeParam(this.P_LANGKY));
			url.append("&P_USERID="+encodeParam(this.P_USERID));
			url.append("&P_WAREKY="+encodeParam(this.P_WAREKY));
			url.append("&P_SCAN01="+encodeParam(this.P_SCAN01));
			url.append("&P_SCAN02="+encodeParam(this.P_SCAN02));
			url.append("&P_SCAN03="+encodeParam(this.P_SCAN03));
			url.append("&P_SCAN04="+encodeParam(this.P_SCAN04));
			url.append("&P_IPADDR="+encodeParam(this.P_IPADDR));
			url.append("&P_MCADDR="+encodeParam(this.P_MCADDR));

			Log.e("xxx", url.toString());

			//통신객체생성
			URL obj = new URL(url.toString());
			con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("GET");
			con.setDoOutput(true);
			con.setDoInput(true);

			//통신이 연결될 때 까지 기다림
			InputStream is = con.getInputStream();
			StringBuilder builder = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line;
			while ((line = rd.readLine()) != null) {
				builder.append(line+"\n");
			}
			String result = builder.toString();
			Log.e("xxx", "result : "+result);
			Gson gson = new Gson();
			final RFID_PROC_V01 procResult = gson.fromJson(result, RFID_PROC_V01.class);
			// On success, the view toggle, the success vibration and the list reload run in that
			// order inside one runnable on the main thread.
			if(procResult.isResult()){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRFIDFragment.toggleView(false, RFIDFragment.MODE_READ_BARCODE);
						mRFIDFragment.mVibratorController.showResultSuccess();
						mRFIDFragment.getMCODEListData();
					}
				});
			}else{
				// A rejected reply is thrown with the server's RETURN_MSG, so it ends in the catch
				// below along with network and JSON errors.
				throw new Exception(procResult.getRETURN_MSG());		
			}	
			
		}catch (final Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// On failure, isWriteInitFlag is raised before RF_WRITE is called with the
					// fixed arguments shown, and the fragment is then put back in MODE_READ_TID.
					// Any fragment code that checks the flag sees it set when the write is issued.
					mRFIDFragment.showErrorMsg(e.getMessage());
					mRFIDFragment.mVibratorController.showResultFail();
					mRFIDFragment.isWriteInitFlag = true;
					mRFIDFragment.mReader.RF_WRITE(0x01, 2, "00000000000000000000", "00000000", false);
					mRFIDFragment.setMode(RFIDFragment.MODE_READ_TID);
				}
			});
			return false;
		} finally {
			if (con != null) con.disconnect();
		}

		// This is reached only when the reply reported success. The catch block returns false.
		return true;
	}

	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * The loading dialog is closed after every run, successful or not.
	 */
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				LodingGifDialog.getInstance((Activity) mContext).setCancelable(true);
				LodingGifDialog.getInstance((Activity) mContext).closeDialog();
			}
		});
	}

}
