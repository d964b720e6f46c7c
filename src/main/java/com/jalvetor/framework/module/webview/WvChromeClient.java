package com.jalvetor.framework.module.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalvetor.framework.util.NWLog;

/**
 * Shows the page's alert() and confirm() as native dialogs and writes its console to the log.
 */
public class WvChromeClient extends WebChromeClient {

	private Activity mAct;

	public WvChromeClient(Activity act) {
		this.mAct = act;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(mAct)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(mAct)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.show();
		return true;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		NWLog.d("console", cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
		return true;
	}
}
