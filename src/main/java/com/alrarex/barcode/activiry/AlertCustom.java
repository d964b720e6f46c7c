/*
 * Shows a dialog-style screen whose title, message and button labels come from the launching
 * intent's extras. Each handled button finishes the screen. When a non-empty request id was
 * passed, it first sets an OK result carrying the mode, the request id and which button was
 * pressed. The negative button is shown and wired only when a non-empty label is supplied. The
 * title-bar icon opens the options menu, whose item selections are left unhandled.
 */
package com.alrarex.barcode.activiry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrarex.barcode.R;

public class AlertCustom extends Activity {
	/**
	 * Not read in this class; the "actMode" extra is copied into the result unchanged, whatever
	 * its value.
	 */
	public final static String ACTMODE_WEB = "web";
	public final static String ACTMODE_AND = "and";
	/**
	 * Read with no default, so it holds null when the caller omits "actMode".
	 */
	private String _actMode = "";
	/**
	 * Empty means the caller wants no result data, so buttons just close the screen.
	 */
	private String _reqId = "";
	protected ImageView optionMenu;

	private TextView tv_title_msg;

	private TextView tv_content_msg;

	private Button btn_positive;

	private Button btn_negative;

	private Button btn_cancel;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_alert);

		Intent intent = getIntent();
		// The launching intent must carry at least one extra, or getExtras() returns null; missing
		// keys fall back to the defaults given here.
		String title = intent.getExtras().getString("title", "알림");	// 타이틀 제목
		String content = intent.getExtras().getString("content", "--");	// 알림 메세지
		String btnPositive = intent.getExtras().getString("btnPositive", "확인");	// 글로벌 Alert 사용 버튼 메세지
		String btnNegative = intent.getExtras().getString("btnNegative", "");			// 글로벌 Alert 사용 버튼 메세지(없으면 사용 안함)
		_actMode = intent.getExtras().getString("actMode");		// 전달인자 _actMode는 ACTMODE_WEB / ACTMODE_AND 두 형태임 ACTMODE_WEB인 경우는 JAVASCRIPT방식임	
		_reqId = intent.getExtras().getString("reqId", "");
		
		tv_title_msg = (TextView)findViewById(R.id.alert_title_msg);
		tv_content_msg = (TextView)findViewById(R.id.alert_content_msg);
		
		tv_title_msg.setText(title);
		tv_content_msg.setText(content);
		
		btn_positive = (Button)findViewById(R.id.alert_btn_positive);
		btn_positive.setText(btnPositive);
		btn_positive.setOnClickListener(onClickListener);
		
		// A non-zero compareTo with "" means a non-empty label. With the default empty label, this
		// code never makes the button visible or gives it a listener.
		if(btnNegative.compareTo("") != 0 ){
			btn_negative = (Button)findViewById(R.id.alert_btn_negative);
			btn_negative.setVisibility(View.VISIBLE);
			btn_negative.setText(btnNegative);
			btn_negative.setOnClickListener(onClickListener);
		}

		optionMenu = (ImageView) findViewById(R.id.title_option_menu);
		optionMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alert, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * One listener serves every button and tells them apart by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.alert_btn_positive:
				// The result is set only before finish(). Without a request id, the screen closes
				// with no result data.
				if(_reqId.compareTo("") != 0){
					Intent intent = new Intent();
					intent.putExtra("actMode", _actMode);
					intent.putExtra("reqId", _reqId);
					intent.putExtra("resId", "POSITIVE");
					setResult(RESULT_OK, intent);						
				}
				finish();
				break;
			case R.id.alert_btn_negative:
				if(_reqId.compareTo("") != 0){
					Intent intent = new Intent();
					intent.putExtra("actMode", _actMode);
					intent.putExtra("reqId", _reqId);
					intent.putExtra("resId", "NEGATIVE");
					setResult(RESULT_OK, intent);						
				}
				finish();
				break;
			case R.id.alert_btn_cancel:
				if(_reqId.compareTo("") != 0){
					Intent intent = new Intent();
					intent.putExtra("actMode", _actMode);
					intent.putExtra("reqId", _reqId);
					intent.putExtra("resId", "CANCEL");
					setResult(RESULT_OK, intent);			
				}
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key closes the screen without setting a result. Returning false leaves the
		// event unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
		}

		return false;
	}
	
}
