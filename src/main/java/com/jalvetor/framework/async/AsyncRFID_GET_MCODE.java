/*
 * Looks up a code for one scanned value with an HTTP GET and shows a loading dialog while the
 * request runs. The JSON reply is parsed into GET_MCODE. When the reply succeeds and its list is
 * non-empty, the SKUKEY of the first entry goes to the fragment, followed by a success vibration.
 * Every failure goes to showErrorMsg instead, with a fail vibration. UI work is posted through a
 * Handler created in the constructor.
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
import com.jalvetor.framework.json.GET_MCODE;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncRFID_GET_MCODE extends AsyncTask<String, Integer, Boolean> {

	private Context mContext;
	private RFIDFragment mRFIDFragment;

	private String P_SCAN01;
	private Handler mHandler;
	
	/**
	 * new Handler() binds to the looper of the constructing thread, so the task must be built on
	 * the main thread for the posted UI calls to be valid. context is cast to Activity in
	 * onPreExecute and onPostExecute, so it must be an Activity.
	 */
	public AsyncRFID_GET_MCODE(Context context, RFIDFragment mRFIDFragment, String mP_SCAN01){
		this.mHandler = new Handler();
		this.mContext = context;
		this.mRFIDFragment = mRFIDFragment;
		this.P_SCAN01 = mP_SCAN01;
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
			url.append("https://app-server.example/mbarcodeWeb/OutBound.mbhk?serviceFlag=GET_MCODE");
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
				// readLine strips line endings, so "\n" is added back after each line before the
				// whole body goes to Gson.
				builder.append(line+"\n");
			}
			String result = builder.toString();
			Log.e("xxx", "result : "+result);
			Gson gson = new Gson();
			final GET_MCODE mCode = gson.fromJson(result, GET_MCODE.class);
			if(mCode.isResult()){
				// Only the first entry is used. An empty list is treated as a failure, with the
				// message "List Data is '0'".
				if(mCode.getLIST().size() > 0){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mRFIDFragment.setMCODE(mCode.getLIST().get(0).getSKUKEY());
							mRFIDFragment.mVibratorController.showResult(0);
						}
					});
				}else{
					throw new Exception("List Data is '0'");	
				}
			}else{
				// A reply without success is turned into an exception carrying the server's
				// RETURN_MSG, so it takes the same error path as network and parse failures.
				throw new Exception(mCode.getRETURN_MSG());
			}	
			
		}catch (final Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mRFIDFragment.showErrorMsg(e.getMessage());
					mRFIDFragment.mVibratorController.showResultFail();
				}
			});
			return false;
		} finally {
			// The connection is released on both the success path and the error path.
			if (con != null) con.disconnect();
		}

		return false;
	}

	/**
	 * String.valueOf turns a null argument into the text "null" before it is URL-encoded as UTF-8.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * The dialog is closed whatever the result, which matches the show call in onPreExecute.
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
