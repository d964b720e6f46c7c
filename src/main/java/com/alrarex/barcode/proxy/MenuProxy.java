/*
 * Lets WebView JavaScript drive the native menu and page shell by turning each call into an
 * NWConf.HandlerMsg message for the menuHandler given at construction. The hide, slide and
 * activity-result calls send straight from the bridge thread. The URL, refresh and right-button
 * calls first post to mHandler, which is bound to the thread that built the proxy, and send from
 * there. A page URL travels as the message obj, with an int flag in arg1.
 */
package com.alrarex.barcode.proxy;

import android.app.Instrumentation;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.util.NWLog;

public class MenuProxy {

	private String TAG = "MenuInterface";

	/** Handler **/
	private Handler menuHandler = null;
	/**
	 * Created at field initialization, so posted runnables run on the looper of the thread that
	 * constructs MenuProxy.
	 */
	private Handler mHandler = new Handler();

	/**
	 * 생성자
	 * 
	 * @param menuHandler
	 */
	public MenuProxy(Handler menuHandler) {
		this.menuHandler = menuHandler;
	}

	@JavascriptInterface
	public void andrAppFirstMenuPage(String _page) {
		// Writes a static Conf field, so the value is shared app-wide by whatever reads
		// Conf.APP_FIRST_MENUPAGE.
		Conf.APP_FIRST_MENUPAGE = _page;
	}

	@JavascriptInterface
	public void andrMenuHide() { // 좌측(Menu) 메뉴 Hide

		try {

			if (menuHandler != null) {
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_HIDE);
				menuHandler.sendMessage(msg);
			}

		} catch (Exception e) {

			NWLog.e(e.toString());
		}

	}

	@JavascriptInterface
	public void andrSlideMenu() {

		try {

			if (menuHandler != null) {
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_ONOFF);
				menuHandler.sendMessage(msg);
			}

		} catch (Exception e) {

			NWLog.e(e.toString());
		}

	}

	@JavascriptInterface
	public void andrActivityResult(int resultcode, String intentdata) {

		try {

			if (menuHandler != null) {
				// resultcode goes in arg1, arg2 is 0, and intentdata is the obj.
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_VIEW_RESULT, resultcode, 0, intentdata);
				menuHandler.sendMessage(msg);
			}

		} catch (Exception e) {

			NWLog.e(e.toString());
		}

	}

	@JavascriptInterface
	public void andrWebviewUrl(final String _url) {
		if (menuHandler != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Hardcodes arg1 to 1, the same as calling the two-argument form with
					// showTitle 1.
					Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_CLICK, 1, 0, _url);
					menuHandler.sendMessage(msg);
				}
			});

		}
	}

	@JavascriptInterface
	public void andrWebviewUrl(final String _url, final int showTitle) {

		if (menuHandler != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// showTitle is passed through as arg1.
					Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_CLICK, showTitle, 0, _url);
					menuHandler.sendMessage(msg);
				}
			});

		}
	}


	@JavascriptInterface
	public void andrPageRefresh(final String _url) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// obtainMessage(what, obj) leaves arg1 at 0, unlike andrWebviewUrl's default of 1.
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_CLICK, _url);
				menuHandler.sendMessage(msg);

			}
		});

	}

	@JavascriptInterface
	public void andrMenuPageRefresh(final String _url) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// Same shape as andrPageRefresh but with MAIN_MENU_REFRESH as the message type.
				Message msg = menuHandler.obtainMessage(NWConf.HandlerMsg.MAIN_MENU_REFRESH, _url);
				menuHandler.sendMessage(msg);

			}
		});

	}



	@JavascriptInterface
	public void andrKeyDown_Back(){

		// Injects only a key-down event, with no matching up event. Instrumentation.sendKeySync
		// may not run on the main thread, so it is called directly from the bridge thread.
		KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
		Instrumentation inst = new Instrumentation();
		inst.sendKeySync(keyEventDown);

	}

	@JavascriptInterface
	public void showRightBtn() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// obtainMessage(what, obj) boxes the 0 as an Integer obj rather than setting arg1.
				Message msgShow = menuHandler.obtainMessage(NWConf.HandlerMsg.RIGHT_BTN_SHOW, 0);
				menuHandler.sendMessage(msgShow);
			}

		});

	}

	@JavascriptInterface
	public void hideRightBtn() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Message msgHide = menuHandler.obtainMessage(NWConf.HandlerMsg.RIGHT_BTN_HIDE, 0);
				menuHandler.sendMessage(msgHide);
			}

		});
	}



}
