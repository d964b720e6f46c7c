/*
 * WebView subclass that must be built from an Activity context. setDefaultOption turns on
 * JavaScript, DOM storage and multiple windows, turns off caching, and attaches a WvClient and a
 * WvChromeClient. setLoadUrl loads URLs containing MBWOFF1, MBWOFF2 or OFFMENU directly. For any
 * other URL it shows a bundled error page when the network check fails.
 */
package com.jalvetor.framework.module.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvetor.framework.util.NWCheckUtil;
import com.jalvetor.framework.util.NWLog;

public class NWWebview extends WebView {

	private Activity thisApp;

	public NWWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast throws ClassCastException if the view is inflated with a non-Activity context.
		this.thisApp  = (Activity) context;
	}

	public void setDefaultOption(){

		this.requestFocus();

		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.getSettings().setLoadsImagesAutomatically(true);
		this.getSettings().setDomStorageEnabled(true);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.getSettings().setDefaultFontSize(16);
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setSupportMultipleWindows(true);
		// With LOAD_NO_CACHE, pages are always fetched from the network rather than from the
		// cache.
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// only a debuggable build opens its pages to a connected computer's inspector
		setWebContentsDebuggingEnabled((thisApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// The client gets this view so it can reload through setLoadUrl and adjust its layout.
		WvClient wvClient = new WvClient(this.thisApp, this);
		this.setWebViewClient(wvClient);

		this.setWebChromeClient(new WvChromeClient(this.thisApp));
	}

	public void setScriptInterface(Object obj, String name){
		this.addJavascriptInterface(obj, name);
	}

	public void setLoadUrl(String url){

		NWLog.d("url 시작" + url);
		if(url.contains("MBWOFF1") || url.contains("MBWOFF2") || url.contains("OFFMENU")){
			this.loadUrl(url);
		}else{
			// The false argument is passed through to NWCheckUtil.isNetworkStat.
			if(NWCheckUtil.isNetworkStat(thisApp,false) == false){
				this.loadUrl("file:///android_asset/HKTIRE/error.html");
			}else{
				this.loadUrl(url);
			}
		}
	}
}
