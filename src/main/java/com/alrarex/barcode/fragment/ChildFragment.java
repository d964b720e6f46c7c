/*
 * Hosts a secondary web view that loads a page under the server root and resizes its container
 * when the device configuration changes. The five-argument constructor supplies the activity, menu
 * and fragment handlers, a relative page path and the MainLayout holding the child frame, and both
 * onCreateView and onConfigurationChanged depend on those values. Compared with BaseFragment it
 * registers a smaller set of proxies and keeps its web view in an instance field.
 */
package com.alrarex.barcode.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alrarex.barcode.R;
import com.alrarex.barcode.conf.Conf;
import com.alrarex.barcode.proxy.ChildProxy;
import com.alrarex.barcode.proxy.DatabaseProxy;
import com.alrarex.barcode.proxy.MenuProxy;
import com.alrarex.barcode.proxy.NativeProxy;
import com.alrarex.barcode.proxy.SharedProxy;
import com.alrarex.barcode.proxy.UserProxy;
import com.alrarex.barcode.proxy.WidgetProxy;
import com.jalvetor.framework.MainLayout;
import com.jalvetor.framework.conf.NWConf.HandlerMsg;
import com.jalvetor.framework.module.webview.NWWebview;
import com.jalvetor.framework.util.NWLog;

public class ChildFragment extends Fragment {

	protected MainLayout mainLayout;
	
	public NWWebview child_webview;
	private Activity _act;
	private Handler menuHandler = null;
	private Handler fragmentHandler = null;
	private String _loadUrl;

	protected LinearLayout		act_header;

	/** database proxy */
	private DatabaseProxy dbProxy;

	/** shared proxy */
	private SharedProxy sharedProxy;

	public ChildFragment() {
	}

	public ChildFragment(Activity act, Handler menuHandler, Handler fragmentHandler, String loadUrl, MainLayout _mainlayout) {
		_act = act;
		this.menuHandler = menuHandler;
		this.fragmentHandler = fragmentHandler;
		_loadUrl = loadUrl;
		mainLayout = _mainlayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_child, null);

		// Unlike BaseFragment, no script handler is set on the database proxy here.
		dbProxy = DatabaseProxy.getInstance(_act);
		sharedProxy = SharedProxy.getInstance(_act);

		try {

			// set webview
			child_webview = (NWWebview) v.findViewById(R.id.childview);
			child_webview.setDefaultOption();
			// The interface names match those used in BaseFragment, so the same page scripts can
			// call them in either web view.
			child_webview.addJavascriptInterface(dbProxy, "dbProxy");
			child_webview.addJavascriptInterface(sharedProxy, "sharedProxy");
			child_webview.addJavascriptInterface(new ChildProxy(menuHandler, _act), "childProxy");
			child_webview.addJavascriptInterface(new WidgetProxy(_act, fragmentHandler), "widgetProxy");
			child_webview.addJavascriptInterface(new MenuProxy(menuHandler), "menuProxy");
			child_webview.addJavascriptInterface(new UserProxy(_act), "userProxy");
			child_webview.addJavascriptInterface(new NativeProxy(menuHandler, _act, child_webview), "nativeProxy");

			child_webview.getSettings().setBuiltInZoomControls(true);

			// An empty path skips loading; otherwise it is joined to the server root with a slash,
			// e.g. "a.html" becomes Conf.WWWROOOT_URL + "/a.html".
			if (_loadUrl.compareTo("") != 0) {
				child_webview.setLoadUrl(Conf.WWWROOOT_URL + "/" + _loadUrl);
			}

		} catch (Exception e) {
			NWLog.e(e.toString());
		}

		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 404: menu re-init command handled by the menu handler
		Message msg = menuHandler.obtainMessage(HandlerMsg.MAIN_MENU_HIDE);
		// The hide message is only queued here and handled whenever the menu handler processes it;
		// this method does not wait for it.
		menuHandler.sendMessage(msg);
		super.onConfigurationChanged(newConfig);

		if (_act.getWindowManager()==null) return;
		// The display size is read after the change, so width and height follow the new
		// orientation.
		int width = _act.getWindowManager().getDefaultDisplay().getWidth();
		int height = _act.getWindowManager().getDefaultDisplay().getHeight();

		// frame_child must exist in the MainLayout given to the constructor and be a LinearLayout;
		// it is stretched to the full display size and redrawn.
		LinearLayout v = (LinearLayout) mainLayout.findViewById(R.id.frame_child);

		ViewGroup.LayoutParams params =  v.getLayoutParams();
		params.width = width;
		params.height = height;
		v.setLayoutParams(params);
		v.invalidate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
