/*
 * Handles navigation events for an NWWebview. Each page start arms a 3-second timer that shows a
 * network-failure dialog, unless onPageFinished clears timeout first or a newer page has started.
 * onReceivedError shows the same dialog for the listed error codes. doUpdateVisitedHistory and
 * onPageFinished both redirect to a pending URL held in the shared Conf.HisMgr.URL and then clear
 * it. Links are either loaded in the view (web and asset pages) or handed to other apps (tel,
 * mailto, sms, geo). Requests carrying resapp=true are answered by an HTTP POST the app makes
 * itself.
 */
package com.jalvetor.framework.module.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.util.NWCheckUtil;
import com.jalvetor.framework.util.NWDeviceUtil;
import com.jalvetor.framework.util.NWLog;
import com.jalvetor.framework.util.NWNetUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class WvClient extends WebViewClient {

    private Activity mAct;
    /**
     * new Handler() binds to the looper of the thread that builds this client.
     */
    private Handler mHandler = new Handler();
    private Context thisApp;

    private NWWebview webview;
    /**
     * Set to true in onPageStarted and to false in onPageFinished; a pending timer shows the
     * dialog only while it is still true.
     */
    boolean timeout = true;
    private int pageStarts = 0;   // a page's timer counts only while no later page has started
    /**
     * Static, so every WvClient shares it; while it is true, onPageStarted arms no timer.
     */
    public static boolean bool_error = false;

    public WvClient(Activity mAct, NWWebview webview) {
        this.mAct = mAct;
        this.thisApp = mAct;
        this.webview = webview;
    }

    @Override
    public void onReceivedSslError(WebView view,
                                   final SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the load, so a page with an invalid certificate never
        // shows.
        handler.cancel();
    }


    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // A non-empty Conf.HisMgr.URL is a pending redirect. Loading stops, the URL goes through
        // setLoadUrl's network check, and the field is cleared so the redirect runs once.
        if(Conf.HisMgr.URL.compareTo("")!=0){
            webview.stopLoading();
            webview.setLoadUrl(Conf.HisMgr.URL);
            Conf.HisMgr.URL = "";
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {


        // Trace: the first offline .jsp start sets the flag to true and arms no timer. An
        // immediately following offline .jsp start sees true, resets it to false and arms a timer.
        // Any start with the network available, or with a non-.jsp URL, sets it to false.
        if( !NWCheckUtil.networkCheck(this.thisApp) && bool_error==false && url.matches(".*\\.jsp.*")){
            bool_error = true;
        }else{
            bool_error = false;
        }


        timeout = true;
        // Example: page A starts with 1, then page B starts with 2 before A's timer fires; A's
        // runnable sees 1 != 2 and stays silent.
        final int pageStart = ++pageStarts;
        if(bool_error == false){
            // show the network dialog if the page has not finished within 3 seconds
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if(timeout && pageStart == pageStarts){
                        showServerDialog(url);
                    }
                }
            };

            // The timer posts to the looper of the thread running this callback.
            Handler timeoutHandler = new Handler(Looper.myLooper());
            timeoutHandler.postDelayed(runnable, 3000);
        }


        // hideNumberPad posts again, so its layout work runs after a second trip through
        // mHandler's queue.
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if(view != null){
                    hideNumberPad();
                }
            }
        });

    }

    public void hideNumberPad(){
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // WEBVIEW 사이즈 최대 처리 작업 (하단에 남는 영영이 있을떄)
                if(NWDeviceUtil.getDeviceSizeHeight((Activity)thisApp) > 0){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                    webview.setLayoutParams(params);
                }
                if(webview.getOriginalUrl()!=null){
                    // Every page except login and agree_info pages gets 50px of bottom padding,
                    // matched against webview.getOriginalUrl.
                    if(!webview.getOriginalUrl().matches(".*login.*") && !webview.getOriginalUrl().matches(".*agree_info.jsp.*") ){
                        webview.loadUrl( "javascript: $('body').css('padding-bottom','50px');  ");
                    }
                }
                webview.invalidate();
                webview.bringToFront();
            }
        });
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Same pending-redirect check as in doUpdateVisitedHistory; whichever callback runs first
        // consumes the URL.
        if(Conf.HisMgr.URL.compareTo("")!=0){
            webview.stopLoading();
            webview.setLoadUrl(Conf.HisMgr.URL);
            Conf.HisMgr.URL = "";
        }
        timeout = false;
    }

    public void openInBrowser(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Tags the intent with this app's package name so the browser can tell which app opened
        // the link.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, thisApp.getPackageName());
        thisApp.startActivity(intent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        NWLog.d("@@@@ shouldOverrideUrlLoading", url);

        // Loading the URL here and returning true keeps http and https links inside this WebView.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view.loadUrl(url);
            return true;
        }else if(url.startsWith("localfile://")){
            url = url.replaceAll("localfile", "file");
            // only the app's own pages under android_asset, never other files of the device
            if(url.startsWith("file:///android_asset/") && !Uri.parse(url).getPath().contains("..")){
                view.loadUrl(url);
            }
            // A rejected path is still consumed by returning true, so nothing loads.
            return true;
        }else if(url.startsWith("tel:")){
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url));
            try { thisApp.startActivity( intent ); } catch (ActivityNotFoundException e) { }   // no app on the device takes this link
            return true;
        }else if(url.startsWith("mailto:")){
            // mailto and sms open with ACTION_SENDTO, while tel and geo open with ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try { thisApp.startActivity( intent ); } catch (ActivityNotFoundException e) { }   // no app on the device takes this link
            return true;
        }else if(url.startsWith("sms:")){
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try { thisApp.startActivity( intent ); } catch (ActivityNotFoundException e) { }   // no app on the device takes this link
            return true;
        }else if(url.startsWith("geo:")){
            Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try { thisApp.startActivity( intent ); } catch (ActivityNotFoundException e) { }   // no app on the device takes this link
            return true;
        }else {
            // For any other scheme, returning false lets the WebView handle the URL itself.
            return false;
        }
    }



    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // Each listed code shows the network dialog; any code not listed is ignored.
        switch (errorCode) {
            case ERROR_AUTHENTICATION: // 서버에서 사용자 인증 실패
            case ERROR_BAD_URL: // 잘못된 URL
            case ERROR_CONNECT: // 서버로 연결 실패
            case ERROR_FAILED_SSL_HANDSHAKE: // SSL handshake 수행 실패
            case ERROR_FILE: // 일반 파일 오류
            case ERROR_FILE_NOT_FOUND: // 파일을 찾을 수 없습니다
            case ERROR_HOST_LOOKUP: // 서버 또는 프록시 호스트 이름 조회 실패
            case ERROR_IO: // 서버에서 읽거나 서버로 쓰기 실패
            case ERROR_PROXY_AUTHENTICATION: // 프록시에서 사용자 인증 실패
            case ERROR_REDIRECT_LOOP: // 너무 많은 리디렉션
            case ERROR_TIMEOUT: // 연결 시간 초과
            case ERROR_TOO_MANY_REQUESTS: // 페이지 로드중 너무 많은 요청 발생
            case ERROR_UNKNOWN: // 일반 오류
            case ERROR_UNSUPPORTED_AUTH_SCHEME: // 지원되지 않는 인증 체계
            case ERROR_UNSUPPORTED_SCHEME: // URI가 지원되지 않는 방식
                showServerDialog(failingUrl);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        // The app sends the request itself as an HTTP POST built from NWNetUtil's base URL and
        // query pairs. The reply replaces the WebView's own fetch and is served as utf-8
        // text/html.
        if(url.matches(".*resapp=true.*")){

            String split_url = NWNetUtil.splitURL(url);
            ArrayList<NameValuePair> list_values = NWNetUtil.splitParameter(url);

            return new WebResourceResponse("text/html","utf-8",NWNetUtil.httpPost(split_url, list_values));

        }else if(url.matches(".*\\." + "BARCODE".toLowerCase() + ".*")){
            return null;
        }else{
            return null;
        }

    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        url.matches(".*\\." + "BARCODE".toLowerCase() + ".*");
    }





    /**
     * Each call builds and shows a new dialog. OFFLINE MENU loads the bundled error page.
     */
    public void showServerDialog(final String url){
        AlertDialog.Builder alert = new AlertDialog.Builder(this.thisApp);
        alert.setPositiveButton("OFFLINE MENU", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                webview.loadUrl("file:///android_asset/HKTIRE/error.html");
            }
        });
        alert.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // killProcess ends this app's whole process, not only this activity.
                mAct.moveTaskToBack(true);
                mAct.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        alert.setMessage("NETWORK CONNECT FAIL");
        alert.show();
    }
}
