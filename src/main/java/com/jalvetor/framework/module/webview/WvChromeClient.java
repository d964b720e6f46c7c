package com.jalvetor.framework.module.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * The webviews' chrome client. The page's alert() and confirm() show as the WebView's own dialogs.
 */
public class WvChromeClient extends WebChromeClient {

	public WvChromeClient(Activity act) {
	}
}
