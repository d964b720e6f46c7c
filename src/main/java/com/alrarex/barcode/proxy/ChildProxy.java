/*
 * JavaScript bridge for a child web view that turns page requests into messages for the caller's
 * menu handler. The NWConf.HandlerMsg codes cover showing, sliding and closing the view, returning
 * a result, and loading a URL. Refresh and URL requests are first posted to mHandler, which runs
 * on the thread that built the proxy, before their message is sent. Back navigation is simulated
 * by injecting a back key through Instrumentation, and setTitle changes the title text view
 * through its UI queue.
 */
package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.alrarex.barcode.R;
import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.util.NWLog;

public class ChildProxy {

	private String TAG = "ChildInterface";
	
	/**
	 * Supplied by the constructor; the methods that check it skip their message when it is null.
	 */
	private Handler menuHandler = null;
	private FragmentActivity act;
	
	private Handler mHandler = new Handler();
	
	public ChildProxy(Handler callbackHandler, Activity activity) {
		menuHandler = callbackHandler;
		// The activity must be a FragmentActivity; any other type makes this cast throw during
		// construction.
		this.act = (FragmentActivity)activity;
	}
	
	@JavascriptInterface
	public void andrSlideChildView(String param) {
		try {
			if(menuHandler != null){
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.CHILD_VIEW_ONOFF, param);
				menuHandler.sendMessage(msg);
			}
		} catch(Exception e) {
			NWLog.e(e.toString());
		}
	}
	
	@JavascriptInterface
	public void andrSlideChildClose() {
    	try {
    		if(menuHandler != null){
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.CHILD_VIEW_CLOSE);
				menuHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			NWLog.e(e.toString());
		}
	}
	
	/**
	 * Only url reaches the handler, as the message object; headerType and viewType are just
	 * printed.
	 */
	@JavascriptInterface
	public void andrShowChildView(final String url, final String headerType, final String viewType){
		
		System.out.println("url:"+url);
		System.out.println("param:"+headerType);
		System.out.println("div:"+viewType);
		
		try {
    		if(menuHandler != null){
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.CHILD_VIEW_SHOW, url);
				msg.obj = url;
				menuHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			NWLog.e(e.toString());
		}
	}
	
	/**
	 * Injects a single back key-down event synchronously. sendKeySync may not run on the main
	 * thread, and bridge methods are called on a WebView thread, so the call is allowed here.
	 */
	@JavascriptInterface
	public void andrChildBack() {
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Instrumentation inst = new Instrumentation();
		inst.sendKeySync(keyEvent);
	}
	
	/**
	 * Sends the back key first, then the result message with resultCode in arg1 and data as the
	 * message object.
	 */
	@JavascriptInterface
	public void andrChildResult(int resultCode, String data) {
		System.out.println("child backkey start");
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN , KeyEvent.KEYCODE_BACK);
		Instrumentation inst = new Instrumentation();
		inst.sendKeySync(keyEvent);
		System.out.println("child backkey end");
		try {
			if(menuHandler != null){
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.CHILD_VIEW_RUSULT, resultCode, 0, data);
				menuHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			NWLog.e(e.toString());
		}
	}
	
	@JavascriptInterface
	public void andrChildWebviewUrl(final String url) {
		if(menuHandler != null){
			mHandler.post(new Runnable() {
				public void run() {
					Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_CLICK, url);
					menuHandler.sendMessage(msg);
				}
	    	});
		}
	}

	/**
	 * Only page "MENU" produces a URL. runSite "REMOTE" selects the remote base and any other
	 * value selects the bundled asset folder; either is followed by two lowercased fixed segments
	 * and runUrl.
	 */
	@JavascriptInterface
	public void andrChildPageRefresh(final String page, final String runSite, final String runUrl) {
		mHandler.post(new Runnable() {
			public void run() {
				String url = "";
				if("MENU".equals(page)){
					if(runSite.compareTo("REMOTE") == 0){
						url = String.format("%s/%s/%s/%s","https://mbarcode.example/mbarcodeWeb","MBHK".toLowerCase(), "BARCODE".toLowerCase(), runUrl);
					}else{
						url = String.format("file:///android_asset/www/%s/%s/%s", "MBHK".toLowerCase(), "BARCODE".toLowerCase(), runUrl); //LOCAL
					}
					Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_CLICK, url);
					menuHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Appends fullUrl to the remote base after a single slash and sends the result as a menu
	 * click.
	 */
	@JavascriptInterface
	public void andrChildPageRefresh(final String fullUrl) {
		mHandler.post(new Runnable() {
			public void run() {
				String url = "https://mbarcode.example/mbarcodeWeb"+"/"+fullUrl;
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_CLICK, url);
				menuHandler.sendMessage(msg);
			}
		});
	}
	//타이틀변경
	@JavascriptInterface
	public void setTitle(final String title){
		// The view is looked up on the calling thread only to reach its post queue; the text
		// itself is set inside the posted Runnable on the UI thread.
		View view = act.findViewById(R.id.activity_child_content_title2);
		view.post(new Runnable() {
			public void run() {
				TextView titleView = (TextView)act.findViewById(R.id.activity_child_content_title2);
				titleView.setText(title);
			}
		});
	}
}
