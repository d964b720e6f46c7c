/*
 * Drives the external ZXing barcode scanner app for an activity. It checks whether the app is
 * installed and whether its version code is below a required one, and offers to install it from a
 * bundled APK. It then launches the app's SCAN intent. open saves the target form element id and
 * an optional callback name in private shared preferences before launching. put later reads them
 * back and passes the scanned value into the page's JavaScript through BaseFragment.main_webview,
 * so put relies on an earlier open having stored the element.
 */
package com.jalvetor.framework.module.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.alrarex.barcode.R;
import com.alrarex.barcode.fragment.BaseFragment;
import com.jalvetor.framework.util.NWBitmapUtil;
import com.jalvetor.framework.util.NWFileUtil;
import com.jalvetor.framework.util.NWLog;

public class InitZxing {

    /**
     * Request code passed to startActivityForResult by both open methods; the scan result returns
     * to the activity under this code.
     */
    public static final int BARCODE_SCAN_CODE = 600;
    public static final int BARCODE_SCAN_CODE2 = 6002;

    /**
     * Required scanner version code. isVersion reports true while the installed code is below
     * this.
     */
    private final int ZXING_NEW_VERSION = 87;

    private final String ZXING_APK_FILE_NAME = "BarcodeScanner.apk";
    private final String ZXING_PACKAGE_NAME = "com.google.zxing.client.android";
    private String TAG = InitZxing.class.getSimpleName();

    /**
     * One cached instance is reused for as long as calls come from the same activity; preAct
     * records which activity that is.
     */
    private static InitZxing instance;
    private static Activity preAct;
    private Activity nowAct;
    private String SHARED_PREF_NAME = TAG;

    /**
     * A different activity gets a fresh instance, so nowAct in the cached instance always points
     * at the most recent caller. The method is synchronized, so two threads cannot build instances
     * at the same moment.
     */
    public static synchronized InitZxing getInstance(Activity act) {
        if(instance==null || !InitZxing.preAct.equals(act)){
            InitZxing.preAct = act;
            instance = new InitZxing(act);
        }
        return instance;
    }

    public InitZxing(Activity act){
        // Every dialog, preference and intent in this class goes through this activity.
        this.nowAct = act;

        PackageManager pm =  act.getPackageManager();

        try {
            ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) { e.printStackTrace(); }

    }

    /**
     * 바코드 모듈 조사.
     */
    public boolean isInstall(){
        // Returns false when the package lookup throws NameNotFoundException. In that case it also
        // shows a non-cancelable prompt whose only button installs the scanner.
        boolean isInstalled = true;
        PackageManager pm = this.nowAct.getPackageManager();
        try {
            pm.getPackageInfo(this.ZXING_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.nowAct);
            builder.setTitle( TAG + " 알림");
            builder.setIcon( NWBitmapUtil.resImageSizeChange(this.nowAct,R.drawable.icon,200,200));
            builder.setCancelable(false);
            builder.setMessage("바코드 스캐너가 설치되어 있지 않습니다.\n" + "바코드 스캐너 설치후 이용가능합니다.");
            builder.setPositiveButton("설치하기", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passes false as the last flag to asset_Apk_Install, where startInstall
                    // passes true.
                    NWFileUtil.asset_Apk_Install(nowAct, ZXING_APK_FILE_NAME, false);
                }
            });
            builder.show();
            isInstalled = false;
        }
        return isInstalled;
    }

    public boolean isVersion(){
        boolean is_new_version;
        int curr_version = 0;           // 인스톨된 버전 확인.
        int new_version = 0;            // 앱의 최신 버전.
        // 버전비교 작업.
        new_version = this.ZXING_NEW_VERSION;
        // getAppVersionCode returns 0 for a missing package, so a missing scanner also counts as
        // outdated.
        curr_version = getAppVersionCode(this.ZXING_PACKAGE_NAME);

        NWLog.d("zxing", "===============================");
        NWLog.d("zxing", "최신버전 : " + new_version);
        NWLog.d("zxing", "인스톨된 버전 : " + curr_version);
        // Example: installed 86 gives 87 > 86, true; installed 87 or higher gives false.
        is_new_version =  new_version > curr_version;
        return is_new_version;
    }

    /**
     * Unlike isInstall, this prompt also has an exit button that finishes the current activity.
     */
    public void startInstall(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.nowAct);
        builder.setTitle( TAG + " 알림");
        builder.setIcon( NWBitmapUtil.resImageSizeChange(this.nowAct,R.drawable.icon,200,200));
        builder.setCancelable(false);
        builder.setMessage("바코드 스캐너가 설치되어 있지 않습니다.\n" + "바코드 스캐너 설치후 이용가능합니다.");
        builder.setPositiveButton("설치하기", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NWFileUtil.asset_Apk_Install(nowAct, ZXING_APK_FILE_NAME, true);
            }
        });
        builder.setNegativeButton("종료", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                nowAct.finish();
            }
        });
        builder.show();
    }

    // 설치되어 있는 앱의 버전코드 반환
    public int getAppVersionCode(String packageName){
        // Any failure, including a package that is not installed, is printed and leaves 0 as the
        // result.
        int version_code = 0;	// 버전코드를 전달 받을 변수
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = this.nowAct.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            version_code = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version_code;
    }



    /* ************************************************************
     * 바코드 전달 명령.
     * ************************************************************ */
    public void open(String element){
        // commit writes synchronously, so the element id is stored before the scanner activity
        // starts and put can read it.
        SharedPreferences preferences = this.nowAct.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("BARCORD_ELEMENT", element);
        editor.remove("BARCORD_CALLBACK");  // no callback: put() answers through $.andrResult
        editor.commit();
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "BAR_CODE_MODE");
        this.nowAct.startActivityForResult(intent, BARCODE_SCAN_CODE);
    }
    /*
     * @param String element : (필수) 바코드정보를 입력할 form 의 id 정보
     * @param String callback : javascript 의 callback function 명. (선택, 생략가능)
     * ****************************************************
     * callback 이 없는 경우	: $.andrResult(element, 바코드 값) 을 호출.
     * callback 이 있는 경우	: andrResult(element, 바코드 값) 을 호출.
     */
    public void open(String element, String callback){
        SharedPreferences preferences = this.nowAct.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("BARCORD_ELEMENT", element);
        // The callback stays stored until a later open call overwrites it or the one-argument form
        // removes it.
        editor.putString("BARCORD_CALLBACK", callback);
        editor.commit();
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "BAR_CODE_MODE");
        this.nowAct.startActivityForResult(intent, BARCODE_SCAN_CODE);
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    private static String escapeJs(String value){
        if(value == null){
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, a'b becomes a\'b; if quotes were escaped first, the
        // later step would turn that into a\\'b and the quote would end the string.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // Passes the scan result to the page script.
    public void put(Handler handler , final Intent intent){
        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");

        // The JavaScript call runs on the given handler's looper, which must be the WebView's UI
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {

                // A null result intent is ignored and the page is not called.
                if(intent != null){
                    String barcode = intent.getStringExtra("SCAN_RESULT");
                    String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                    SharedPreferences preferences = nowAct.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    String element = preferences.getString("BARCORD_ELEMENT", "");
                    String callback = preferences.getString("BARCORD_CALLBACK", "");
                    System.out.println("=========================");
                    System.out.println("element:" + element);
                    System.out.println("=========================");
                    // Any non-blank stored callback selects the global andrResult function; the
                    // callback text itself only goes to the log.
                    if(!"".equals(callback.trim())){
                        NWLog.d("callback:" + callback + " | barcode:" + barcode);
                        BaseFragment.main_webview.loadUrl("javascript:andrResult('" + escapeJs(element) + "','" + escapeJs(barcode) + "'); ");
                    }else{
                        // With no callback, a blank barcode is dropped; with a callback, the value
                        // is passed on even when blank.
                        if(!"".equals(barcode.trim())){
                            NWLog.d("element:" + element + " | barcode:" + barcode);
                            BaseFragment.main_webview.loadUrl("javascript:$.andrResult('" + escapeJs(element) + "', '" + escapeJs(barcode) + "'); ");
                        }
                    }
                }

            }
        });

    }


}
