/*
 * Fetches scan data for a warehouse key and a scanned value with an HTTP GET and shows a
 * ProgressBar while the request runs. The reply is parsed into RFID_SCANDATA_V01. Both outcomes go
 * to the same fragment method, setMCODEListData. Success passes true with the parsed data and a
 * null message. Failure passes false with null data and the exception message. Fragment and
 * progress-bar calls are posted through a Handler created in the constructor, so the task must be
 * built on the main thread.
 */
package com.jalvetor.framework.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.alrarex.barcode.rfid.RFIDFragment;
import com.jalvetor.framework.json.RFID_SCANDATA_V01;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncRFID_RFID_SCANDATA_V01 extends AsyncTask<String, Integer, Boolean> {

	private Context mContext;
	private RFIDFragment mRFIDFragment;
	private ProgressBar mProgress;

	private String P_WAREKY;
	private String P_SCAN01;

	private Handler mHandler;
	
	/**
	 * mProgress is shown in onPreExecute and hidden in onPostExecute, so the caller supplies a
	 * ProgressBar that is already attached to the fragment's layout.
	 */
	public AsyncRFID_RFID_SCANDATA_V01(Context context, RFIDFragment mRFIDFragment, ProgressBar mProgress, 
			String mP_WAREKY, String mP_SCAN01){
		this.mHandler = new Handler();
		this.mContext = context;
		this.mRFIDFragment = mRFIDFragment;
		this.mProgress = mProgress;
		this.P_WAREKY = mP_WAREKY;
		this.P_SCAN01 = mP_SCAN01;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected Boolean doInBackground(String... arg0) {
		
		HttpURLConnection con = null;
		try {
			StringBuffer url = new StringBuffer();
			url.append("https://app-server.example/mbarcodeWeb/OutBound.mbhk?serviceFlag=RFID_SCANDATA_V01");
			// Only the warehouse key and the first scan value are sent. A null value is sent as
			// the text "null" through String.valueOf.
			url.append("&P_WAREKY="+encodeParam(this.P_WAREKY));
			url.append("&P_SCAN01="+encodeParam(this.P_SCAN01));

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
			final RFID_SCANDATA_V01 scanData = gson.fromJson(result, RFID_SCANDATA_V01.class);
			// The parsed object is passed as is, so setMCODEListData reads the list from it on the
			// main thread.
			if(scanData.isResult()){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRFIDFragment.setMCODEListData(true, scanData, null);
					}
				});
			}else{
				// A reply without success becomes an exception carrying RETURN_MSG, which sends it
				// to the failure call below.
				throw new Exception(scanData.getRETURN_MSG());
			}	
			
		}catch (final Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Here data is null and only the message is passed, so setMCODEListData must
					// check the flag before it reads the data.
					mRFIDFragment.setMCODEListData(false, null, e.getMessage());
				}
			});
			return false;
		} finally {
			if (con != null) con.disconnect();
		}

		return true;
	}

	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * The progress bar is hidden whatever the result, including after a failure.
	 */
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(View.GONE);
			}
		});
	}

}
