/*
 * Uploads one local file through FileUploader on a background thread behind a loading dialog.
 * doInBackground returns http200's string on success or an error text. onPostExecute turns that
 * into a success flag and reports it to the callback handler, or to the page in the given webview
 * when no handler is set.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alrarex.barcode.bean.UserInfo;
import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.module.webview.NWWebview;
import com.jalvetor.framework.util.NWDateUtil;
import com.jalvetor.framework.util.NWFileUtil;
import com.jalvetor.framework.util.NWLog;

import java.util.HashMap;

/**
 * 비동기로 파일을 업로드하며 그동안 로딩창을 디스플레이하는 클래스
 */
public class AsyncFilesUploader extends AsyncTask<Object, String, String>{

	private Handler callbackHandler = null;

    private Activity act;
	private NWWebview webview;
	private String filePath = "";
	private String uploadType = "";
	private String fileNames;

	public AsyncFilesUploader(Activity act, NWWebview webview) {
		super();
		this.act = act;
		this.webview = webview;
	}

	/**
	 * 파일 업로드 후 결과를 받아서 처리할 핸들러
	 * @param handler 핸들러 객체
	 */
	public void setCallbackHandler(Handler handler) {
		// Must be set before the task finishes for the result to go here instead of to the
		// webview.
		callbackHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		LodingGifDialog.getInstance(act).setCancelable(false);
		LodingGifDialog.getInstance(act).show("업로드 중...");
	}

	@Override
	protected String doInBackground(Object... arg0) {
		// Arguments in order: directory prefix, upload type, file name; the full path is their
		// plain concatenation, so the prefix needs its trailing separator.
		this.filePath = (String)arg0[0];
		this.uploadType = (String)arg0[1];
		this.fileNames = (String)arg0[2];

        System.out.println("filepath:" + filePath);
        System.out.println("uploadType:" + uploadType);
        System.out.println("fileNames:" + fileNames);

		String returnCode = FileUploader.ReturnCode.http200.toString();
		HashMap hm = new HashMap<>();
		hm.put("filePath", filePath);
		hm.put("fileNames", fileNames);
		hm.put("file_name", filePath+fileNames); // 로컬경로와 파일
		hm.put("upload_type", uploadType);
		hm.put("user_id", UserInfo.LOGIN_USER_ID);
		hm.put("yyyymm", NWDateUtil.getDateType("D"));

		FileUploader uploader = new FileUploader(hm);

		// A missing file only sets a message; the upload is still attempted, and if it fails,
		// GetLastError replaces the message.
		if(!NWFileUtil.checkFile(filePath+fileNames)) {
			returnCode = String.format("[%s]위치에 [%s]파일이 존재하지 않습니다.", filePath, fileNames);
		}

		NWLog.d("upload", "파일업로드[2] 시작:"+hm.toString());
		if(FileUploader.ReturnCode.http200 != uploader.FileUpload(fileNames)){
			returnCode = FileUploader.GetLastError();
		}

		NWLog.d("upload", "파일업로드[3] 완료:");

		return returnCode;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
        System.out.println("onPostExecute");
		LodingGifDialog.getInstance(act).setCancelable(true);
		LodingGifDialog.getInstance(act).closeDialog();
        System.out.println("closeDialog");
		boolean bSuccess = true;

		// Trimmed so surrounding whitespace does not turn a success code into a failure.
		if(s.trim().equals(FileUploader.ReturnCode.http200.toString())) {
			NWLog.d("upload", "파일업로드[4.2] 성공:" + s);
		}
		else {
			NWLog.d("upload", "파일업로드[4.2] 실패:" + s);
			bSuccess = false;
		}

		if(callbackHandler != null) {
			// arg1 carries 1 for success and 0 for failure; obj carries the file name that was
			// uploaded.
			Message msg = Message.obtain(callbackHandler, NWConf.HandlerMsg.ASYNC_UPLOADER_RESULT, bSuccess ? 1 : 0, 0, fileNames);
			callbackHandler.sendMessage(msg);
		}
		else {
			NWLog.d("파일업로드 [4.3] 웹뷰 호출 >>>");
			// 결과 문자열을 자바스크립트 문자열 리터럴에 넣기 위해 이스케이프
			String escaped = s.replace("\\", "\\\\").replace("'", "\\'");
			if(webview != null) webview.loadUrl("javascript:$.fn.fileUploadFinish('"+ escaped +"');");
		}
	}
}
