/*
 * Exposes methods to a WebView's JavaScript that open native screens and dialogs and return their
 * results as JavaScript calls. Popup, alert and scanner calls start activities for a result with
 * request codes from NWConf or InitZxing, so the hosting activity's result handling receives the
 * answer. Date and time pickers report through dateTimeHandler, which uses the element id and
 * callback name saved by the latest showDatePickerDialog call and forwards a javascript: string to
 * the handler given to the constructor. A loading dialog is shown and hidden through mHandler,
 * with a delayed task that dismisses it if no hide call arrives.
 */
package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;
import android.widget.Toast;

import com.alrarex.barcode.activiry.AlertCustom;
import com.alrarex.barcode.activiry.BarCodeActivity;
import com.alrarex.barcode.activiry.PopupActivity;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.fragment.dialog.DatePickerFragment;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.fragment.dialog.TimePickerFragment;
import com.jalvetor.framework.module.camera.InitZxing;
import com.jalvetor.framework.util.NWLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WidgetProxy{
    /**
     * Element id and JavaScript callback name from the latest picker request; dateTimeHandler
     * reads both when a value arrives, so a newer request overwrites the target that an earlier
     * pending one will report to.
     */
    private String mElementById = "";
    private String mCallBackFunction = "";

    /**
     * Receives DATETIME_SELECT_RESULT messages carrying the javascript: string; when it is null,
     * picker results only raise a toast.
     */
    private Handler fragmentHandler = null;
    private FragmentActivity act;
	/**
	 * Static, so the loading flag is shared by every instance; true from the moment the loading
	 * dialog is shown until it is hidden or auto-dismissed.
	 */
	private static boolean bool_loading;
    /**
     * Handler bound to the looper of the thread that constructs this object; showing, hiding and
     * the auto-hide timer of the loading dialog all run there rather than on the JavaScript bridge
     * thread.
     */
    protected Handler mHandler = new Handler();

    public WidgetProxy(Activity activity,Handler handler) {
        // The cast requires a FragmentActivity, since the pickers are shown through its support
        // fragment manager.
        act = (FragmentActivity) activity;
        fragmentHandler = handler;
    }

    @JavascriptInterface
    public void andrShowPopupAct(String path, String params, String div)
    {
        Intent intent = new Intent(act, PopupActivity.class);
        // The page path is appended to a fixed base address; PopupActivity receives the full URL,
        // the raw params string and the div name as extras.
        intent.putExtra("URL", "https://mbarcode.example/mbarcodeWeb/"+path);
        System.out.println("params==>"+params);
        intent.putExtra("PARAMS", params);
        intent.putExtra("DIV", div);

        act.startActivityForResult(intent, NWConf.HandlerMsg.POPUP_ACT_RESULT);
    }

    @JavascriptInterface
    public void showDatePickerDialog(String id,String date, String dialogType,String callBackFunc)
    {
        System.out.println("id:"+id+"   date:"+date+"   dialogType:"+dialogType);

        mElementById = id;
        mCallBackFunction = callBackFunc;

        // DATE_YM shows a year-month picker, TIME shows a time picker, and any other type goes to
        // DatePickerFragment with a full date.
        if("DATE_YM".equals(dialogType))
        {
            System.out.println("DATE_YM");
            // Expects text of the form yyyy-MM or longer; a missing part or non-numeric text
            // throws before any dialog appears.
            String[] dateArray = date.split("-");
            int year = Integer.parseInt(dateArray[0]);
            int month = Integer.parseInt(dateArray[1]);
            // the 1-based month with day 0 rolls back to the last day of the given month
            int day = 0;

            DatePickerDialog dp = new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // DatePicker months are 0-based, so one is added and the value zero-padded: a
                    // picked month index of 2 gives the suffix -03 after the year.
                    String date = year + "-" + String.format("%02d",(month + 1));
                    Message msg = Message.obtain(dateTimeHandler, 0, 0, 0, date);
                    dateTimeHandler.sendMessage( msg );
                }
            }, year,month, day);

            // Hides the day column by reflection: it finds the dialog's private mDatePicker field,
            // then the picker's day field under either of the two names checked, and sets it to
            // GONE. getDeclaredFields only looks at the exact class, so if no name matches the
            // dialog still shows its day column; any reflection exception skips dp.show(), so no
            // dialog appears.
            try {
                Field[] datePickerDialogFields = dp.getClass().getDeclaredFields();

                for (Field datePickerDialogField : datePickerDialogFields) {
                    if (datePickerDialogField.getName().equals("mDatePicker")) {
                        datePickerDialogField.setAccessible(true);
                        DatePicker datePicker = (DatePicker) datePickerDialogField.get(dp);
                        Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();

                        for (Field datePickerField : datePickerFields) {
                            if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                                if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                                	System.out.println("JSJSJSJSJSJSJ");
                                    datePickerField.setAccessible(true);
                                    Object dayPicker = datePickerField.get(datePicker);
                                    ((View) dayPicker).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                dp.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else if("TIME".equals(dialogType))
        {
            (new TimePickerFragment(dateTimeHandler, dialogType)).show(act.getSupportFragmentManager(), "timePicker");
        }else
        {
            // The all-zero placeholder is replaced by today's date: the 8-character yyyyMMdd
            // string is cut 4-2-2 and joined with dashes into yyyy-MM-dd.
            if(date.equals("0000-00-00"))
            {
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
                String cdt = s.format(new Date());
                date = cdt.substring(0,4) + "-" + cdt.substring(4,6) + "-" + cdt.substring(6,8);
            }
            // 기간 DatePickerFragment그리기
            (new DatePickerFragment(act,dateTimeHandler,date, dialogType)).show(act.getSupportFragmentManager(),"datePicker");
        }

    }

    /**
     * Turns the picked value in msg.obj into javascript:callback('elementId','value'); and
     * forwards it to fragmentHandler as DATETIME_SELECT_RESULT.
     */
    final Handler dateTimeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (fragmentHandler != null)
            {
                String jsFunName = "javascript:" + mCallBackFunction + "('" + mElementById + "','" + msg.obj +"'); ";
                Message msg2 = Message.obtain(fragmentHandler, NWConf.HandlerMsg.DATETIME_SELECT_RESULT, 0, 0, jsFunName);
                fragmentHandler.sendMessage(msg2);
            } else
            {
                // This branch runs only when fragmentHandler is null, so the null test below is
                // always true and the toast is always shown.
                System.out.println("msg.obj:"+msg.obj + " mElementById:"+mElementById);

                if (fragmentHandler == null || ((String) msg.obj).equals("")) {
                    Toast.makeText(act.getApplicationContext(), "핸들값이 설정되지 않아 날자를 설정할수 없습니다." , Toast.LENGTH_LONG).show();
                } else {
                    String jsFunName = "javascript:" + mCallBackFunction + "('" + mElementById + "','" + msg.obj + "'); ";
                    Message msg2 = Message.obtain(fragmentHandler, NWConf.HandlerMsg.DATETIME_SELECT_RESULT, 0, 0, jsFunName);
                    fragmentHandler.sendMessage(msg2);
                }
            }
        }
    };

	@JavascriptInterface
	public void andrProgressShow(){
		// Shows the dialog with the LOADING text and sets UserInfo.BARCODEFLAG to "false";
		// andrProgressHide sets it back to "true".
		andrProgressShowMsg("LOADING");
		UserInfo.BARCODEFLAG = "false";
		System.out.println("andrProgressShow");
	}

	@JavascriptInterface
	public void andrProgressShowMsg(final String msg){
		NWLog.d("loa", "-------------andrProgressShowMsg----------------");
		// Posted to the front of the queue so the dialog is raised ahead of other pending work;
		// loadingRunnable is then scheduled, so the dialog closes after Conf.LOADING_HIDE_TIME
		// even if hide is never called.
		mHandler.postAtFrontOfQueue(new Runnable() {
	 		@Override
	 		public void run() {
				bool_loading = true;
	 			LodingGifDialog.getInstance(act).setCancelable(false);
	 			LodingGifDialog.getInstance(act).show(msg);
				NWLog.d("loa","Show:"+ bool_loading);
	 			mHandler.postDelayed(loadingRunnable, Conf.LOADING_HIDE_TIME);
	 		}
	 	});
	}

	/**
	 * Auto-hide task: it dismisses only while the flag is still set, so if andrProgressHide
	 * already ran it does nothing.
	 */
	Runnable loadingRunnable = new Runnable() {
 		@Override
 		public void run()
 		{
			if(bool_loading == true)
			{
	 			LodingGifDialog.getInstance(act).dismiss();
	 			mHandler.removeCallbacks(loadingRunnable);
				bool_loading = false;
				NWLog.d("loa","--------------auto removeCallbacks:"+bool_loading);
				NWLog.d("loa","---------------auto dismiss:"+bool_loading);
			}
 		}
 	};

	@JavascriptInterface
	public void andrProgressHide(){
		System.out.println("andrProgressHide");
		// Clears the flag and removes every pending auto-hide post before dismissing, so an old
		// timer cannot close a dialog shown later.
		mHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				bool_loading = false;
				mHandler.removeCallbacks(loadingRunnable);
				LodingGifDialog.getInstance(act).dismiss();
				UserInfo.BARCODEFLAG = "true";
			}
		});
	}

    @JavascriptInterface
    public void andrAlertDialog(String reqId, String title, String content, String btnPositive, String btnNegative)
    {
        // actMode "web" marks a request from the page, while doAlertDialog sends "and" for native
        // callers; both use ALERT_DIALOG_RESULT as the request code.
        Intent intent = new Intent(act,AlertCustom.class);
        intent.putExtra("actMode", "web");
        intent.putExtra("reqId", reqId);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("btnPositive", btnPositive);
        intent.putExtra("btnNegative", btnNegative);

        act.startActivityForResult(intent, NWConf.HandlerMsg.ALERT_DIALOG_RESULT);
    }
    public void doAlertDialog(String reqId, String title, String content, String btnPositive, String btnNegative)
    {
        Intent intent = new Intent(act,AlertCustom.class);
        intent.putExtra("actMode", "and");
        intent.putExtra("reqId", reqId);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("btnPositive", btnPositive);
        intent.putExtra("btnNegative", btnNegative);

        act.startActivityForResult(intent, NWConf.HandlerMsg.ALERT_DIALOG_RESULT);
    }


    /**
     * Starts the scanner in BAR_CODE_MODE with the same request code as the two-argument overload,
     * but stores no callback target.
     */
    @JavascriptInterface
    public void andrBarcodeScan(String type){
        Log.d("ssun", "andrBarcodeScan");
        Intent intent = new Intent(act, BarCodeActivity.class);
        intent.putExtra("SCAN_MODE", "BAR_CODE_MODE");
        act.startActivityForResult(intent, InitZxing.BARCODE_SCAN_CODE2);
    }

    @JavascriptInterface
    public void andrBarcodeScan(String callbackId, String callbackFunc){
        Log.d("ssun", "andrBarcodeScan" + callbackId);
        Log.d("ssun", "callbackFunction" + callbackFunc);

        // The element id and callback name go into the private "InitZxing" preferences so the code
        // handling request BARCODE_SCAN_CODE2 can read them back; commit writes synchronously, so
        // both are stored before the scanner starts.
        SharedPreferences sp = act.getSharedPreferences("InitZxing", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("BARCORD_ELEMENT", callbackId);
        edit.putString("BARCORD_CALLBACK", callbackFunc);
        edit.commit();

        Intent intent = new Intent(act, BarCodeActivity.class);
        act.startActivityForResult(intent, InitZxing.BARCODE_SCAN_CODE2);
    }

	@JavascriptInterface
	public void andrActingCheckDialog(String reqId, String title, String content, String btnPositive, String btnNegative)
	{
		// Same extras as andrAlertDialog, but ALERT_ACTING_CHECK as the request code lets the
		// result be told apart from an ordinary alert.
		Intent intent = new Intent(act,AlertCustom.class);
		intent.putExtra("actMode", "web");
		intent.putExtra("reqId", reqId);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("btnPositive", btnPositive);
		intent.putExtra("btnNegative", btnNegative);
		
		System.out.println(content);
        act.startActivityForResult(intent, NWConf.HandlerMsg.ALERT_ACTING_CHECK);
    }

    /**
     * Native counterpart sending actMode "and"; it is not exposed to JavaScript.
     */
    public void doActingCheckDialog(String reqId, String title, String content, String btnPositive, String btnNegative)
	{
		Intent intent = new Intent(act,AlertCustom.class);
		intent.putExtra("actMode", "and");
		intent.putExtra("reqId", reqId);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("btnPositive", btnPositive);
		intent.putExtra("btnNegative", btnNegative);

        act.startActivityForResult(intent, NWConf.HandlerMsg.ALERT_ACTING_CHECK);

    }
}
