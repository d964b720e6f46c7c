/*
 * Hosts a web page in a popup screen, with its URL, parameters and a division value taken from the
 * intent extras. Native bridge objects are registered on the web view before the URL is loaded.
 * When a page finishes loading and the parameters are not blank, it pads the page bottom and
 * passes the parameters and division value to a page-side jQuery function. The page answers
 * through popupProxy: a result closes the screen with OK plus "type" and "value" extras, while
 * going back closes it with no result.
 */
package com.alrarex.barcode.activiry;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.alrarex.barcode.R;
import com.alrarex.barcode.proxy.NativeProxy;
import com.alrarex.barcode.proxy.SharedProxy;
import com.alrarex.barcode.proxy.UserProxy;
import com.alrarex.barcode.proxy.WidgetProxy;
import com.jalvetor.framework.conf.NWConf.HandlerMsg;
import com.jalvetor.framework.module.webview.NWWebview;
import com.jalvetor.framework.module.webview.WvClient;

public class PopupActivity extends FragmentActivity {

    protected NWWebview nweb; // 웹컨테이너의 HTML5 Viewer
    /**
     * Created with the activity on the main thread; the JavaScript calls are posted to it so they
     * run on that thread.
     */
    protected Handler mHandler = new Handler(); // Javascript 콜백처리를 위한 핸들러

    protected Button leftBtn;
    private SharedProxy sharedProxy;
    private WidgetProxy widgetProxy;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        Intent intent = getIntent();
        // The intent must carry extras, or getExtras() returns null; missing keys default to "".
        String URL = intent.getExtras().getString("URL", "");
        String PARAMS = intent.getExtras().getString("PARAMS", "");
        String DIV = intent.getExtras().getString("DIV", "");

        // webview 초기 옵션 설정 및 웹뷰 초기화
        sharedProxy = SharedProxy.getInstance(this);
        widgetProxy = new WidgetProxy(this, null);

        nweb = (NWWebview) findViewById(R.id.webview);
        nweb.setDefaultOption();
        nweb.addJavascriptInterface(sharedProxy, "sharedProxy");
        // A DATETIME_SELECT_RESULT message's object text is loaded into the web view as a URL;
        // other message codes are ignored.
        nweb.addJavascriptInterface(new WidgetProxy(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == HandlerMsg.DATETIME_SELECT_RESULT) {
                    nweb.loadUrl(msg.obj.toString());
                }
            }
        }), "widgetProxy");
        nweb.addJavascriptInterface(new UserProxy(this), "userProxy");

        nweb.addJavascriptInterface(new PopupProxy(), "popupProxy");
        nweb.addJavascriptInterface(new NativeProxy(null, this, null), "nativeProxy");
        // Interfaces are registered before loading because a web view exposes them only from the
        // next page load.
        nweb.setLoadUrl(URL);
        nweb.getSettings().setBuiltInZoomControls(true);

        nweb.setWebViewClient(new WvClient(this, nweb) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 페이지 로딩이 끝나면 부모 화면에서 받은 데이터를 페이지에 전달함
                super.onPageFinished(view, url);

                final String params = PARAMS;
                final String div = DIV;

                // Whitespace-only or empty PARAMS skips both calls, padding included, even when
                // DIV is set.
                if (!"".equals(params.trim())) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            nweb.loadUrl("javascript: $('body').css('padding-bottom','50px');   ");
                            // Both values sit inside single-quoted JavaScript literals. For
                            // example, params it's becomes it\'s, so the quote does not end the
                            // string early.
                            nweb.loadUrl("javascript: $.fn.andrPopupParentData('" + escapeJs(params) + "','" + escapeJs(div) + "'); ");
                        }
                    });
                }
            }

        });
    }

    // 작은따옴표 JavaScript 문자열 안에 넣을 수 있도록 특수문자를 이스케이프함
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so those added later for quotes and line breaks are not
        // doubled again. For example, a\b' becomes a\\b\'.
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alert, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the popup without setting a result, so the caller sees the default cancelled
        // result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Called from page scripts on the web view's bridge thread, not the main thread.
     */
    public final class PopupProxy {
        @JavascriptInterface
        public void andrPopupResult(String type, String val) {
            System.out.println("type:" + type + " val:" + val);
            Intent intent = new Intent();
            // The caller reads these two keys from the result intent.
            intent.putExtra("type", type);
            intent.putExtra("value", val);
            setResult(RESULT_OK, intent);
            finish();
        }

        @JavascriptInterface
        public void andrPopupBack() {
            finish();
        }
    }
}
