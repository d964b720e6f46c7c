/*
 * Hosts the app's main web view, loads a URL given by the creating activity and exposes native
 * proxy objects to the page's JavaScript under fixed names. The four-argument constructor stores
 * the activity, handlers, URL and vibrator that onCreateView needs to build those proxies, so it
 * must be the one used. The web view sits in a static field and the page's barcode flag in
 * UserInfo, so both outlive a single fragment instance.
 */
package com.alrarex.barcode.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alrarex.barcode.R;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.proxy.BarcodeDBProxy;
import com.alrarex.barcode.proxy.ChildProxy;
import com.alrarex.barcode.proxy.DatabaseProxy;
import com.alrarex.barcode.proxy.ErrorSoundProxy;
import com.alrarex.barcode.proxy.MenuProxy;
import com.alrarex.barcode.proxy.NativeProxy;
import com.alrarex.barcode.proxy.SharedProxy;
import com.alrarex.barcode.proxy.UserProxy;
import com.alrarex.barcode.proxy.VibrateProxy;
import com.alrarex.barcode.proxy.WidgetProxy;
import com.alrarex.barcode.proxy.ZplBarcodePrintProxy;
import com.jalvetor.framework.MainLayout;
import com.jalvetor.framework.handler.ScriptHandler;
import com.jalvetor.framework.module.webview.NWWebview;
import com.jalvetor.framework.util.NWLog;

public class BaseFragment extends Fragment {

	protected MainLayout mainLayout;
	/**
	 * Static, so each new instance replaces the reference; the right-button listener reads this
	 * field at click time, not the view it was created with.
	 */
	public static NWWebview main_webview;
	protected LinearLayout		act_header;
	private Activity _act;
	private Handler menuHandler = null;
	private Handler fragmentHandler = null;
	private String _loadUrl;

	/** database proxy */
	private DatabaseProxy dbProxy;

	/** shared proxy */
	private SharedProxy sharedProxy;
	private ScriptHandler scriptHandler = null;

	private Button rightBtn;
	private Vibrator vibrator;

	private String barcodeFlag = "";

	public BaseFragment(){}//end of BaseFragment()...

	public BaseFragment(Activity act, Handler menuHandler, Handler fragHandler, String loadUrl,Vibrator vibe){
		_act = act;
		this.menuHandler = menuHandler;
		fragmentHandler = fragHandler;
		_loadUrl = loadUrl;
		vibrator = vibe;
	}//end of BaseFragment(_act, menuHandler, fragHandler, _loadUrl, vibe)...

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

		View v = inflater.inflate(R.layout.fragment_base, null);

		//Handler Setting.
		scriptHandler = new ScriptHandler(_act, fragmentHandler);
		// The database and shared-preference proxies come from getInstance rather than being built
		// here; the database proxy is handed this fragment's script handler each time the view is
		// created.
		dbProxy = DatabaseProxy.getInstance(_act);
		dbProxy.SetScriptHandler(scriptHandler);
		sharedProxy = SharedProxy.getInstance(_act);

		// Any exception during setup is only logged, and the inflated view is still returned,
		// possibly without proxies or a loaded page.
		try{
			// set webview
			main_webview = (NWWebview) v.findViewById(R.id.baseview);
			main_webview.setDefaultOption();
			// Each second argument is the global name the page's scripts use to reach the object,
			// so renaming one breaks the matching JavaScript calls.
			main_webview.addJavascriptInterface(dbProxy, "dbProxy");
			main_webview.addJavascriptInterface(sharedProxy, "sharedProxy");
			main_webview.addJavascriptInterface(new ChildProxy(menuHandler, _act), "childProxy");
			main_webview.addJavascriptInterface(new WidgetProxy(_act, fragmentHandler), "widgetProxy");
			main_webview.addJavascriptInterface(new MenuProxy(menuHandler), "menuProxy");
			main_webview.addJavascriptInterface(new UserProxy(_act), "userProxy");
			main_webview.addJavascriptInterface(new NativeProxy(menuHandler, _act, main_webview), "nativeProxy");
			main_webview.addJavascriptInterface(new BaseFragmentInterface(), "baseProxy");
			main_webview.addJavascriptInterface(new VibrateProxy(vibrator), "vibrateproxy");
			main_webview.addJavascriptInterface(new BarcodeDBProxy(_act, main_webview),"barcodeDBProxy");
			main_webview.addJavascriptInterface(new ErrorSoundProxy(_act, main_webview),"errorSoundProxy");
			main_webview.addJavascriptInterface(new ZplBarcodePrintProxy(_act, main_webview),"zplBarcodePrintProxy");

			main_webview.getSettings().setBuiltInZoomControls(true);
			main_webview.setLoadUrl(_loadUrl);

			// Takes the first child of the activity's content root as the MainLayout; headHide
			// later searches it for the title bar.
			mainLayout = (MainLayout) ((ViewGroup) _act.findViewById(android.R.id.content)).getChildAt(0);
			rightBtn = (Button)_act.findViewById(R.id.activity_main_right);
			rightBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs the page's jQuery plugin function checkData with argument '1', so the
					// loaded page must define $.fn.checkData.
					main_webview.loadUrl("javascript:$.fn.checkData('1')");
				}
			});
		}catch (Exception e) {
			NWLog.e(e.toString());
		}

		return v;
	}//end of onCreateView(layoutInflater,container,savedInstanceState)...

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();
	}


	/**
	 * Android calls these methods from a WebView background thread, not the UI thread, which is
	 * why headHide posts its view change through runOnUiThread.
	 */
	final class BaseFragmentInterface {

		@JavascriptInterface
		public void uninstall(){
			Uri packageURI = Uri.parse("package:com.alrarex.barcode");
			Intent uninstallIntent =
					new Intent(Intent.ACTION_DELETE, packageURI);
			startActivity(uninstallIntent);
		}

		@JavascriptInterface
		public void headHide(){
			_act.runOnUiThread(new Runnable() {
				public void run() {
					act_header = (LinearLayout) mainLayout.findViewById(R.id.main_title_layout);
					act_header.setVisibility(View.GONE);
				}
			});
		}

		@JavascriptInterface
		public void setBarcodeFlag(String flag){
			// Stores whatever string the page passes, unchecked; being static, the value is shared
			// with every web view and read back by getBarcodeFlag.
			UserInfo.BARCODEFLAG = flag;
		}

		@JavascriptInterface
		public String getBarcodeFlag(){
			return UserInfo.BARCODEFLAG;
		}


	}//end of BaseFragmentInterface class...

}
