/*
 * Tests the page's camera-scan bridge end to end. A test calls widgetProxy as the page would,
 * captures the activity started for a result, and feeds back a scan result. It then reads the
 * javascript: URL loaded into the main webview. BARCODEFLAG is a static that outlives a single
 * test, so it is set before each launch and switched within a test to check the refusal path.
 */
package com.alrarex.barcode.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alrarex.barcode.activiry.BarCodeActivity;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.WidgetProxy;
import com.jalvetor.framework.module.camera.InitZxing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The camera scan screen and its result handed to the page's $.andrResult. */
@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
	/**
	 * The activity reached by AppLauncher, which owns the webview and receives every scan result.
	 */
	private Activity main;

	@Before
	public void start() throws Exception {
		// Set before the launch so the app starts with scanning allowed.
		UserInfo.BARCODEFLAG = "true";
		main = AppLauncher.start();
	}

	/**
	 * Returns a RESULT_OK scan, tagged CODE_128, to the activity as the answer to the given
	 * intent. It then reads the URL the page was sent.
	 */
	private String scanned(ShadowActivity.IntentForResult started, String code) {
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		return PdaScannerTest.lastUrl();
	}

	@Test
	public void widgetScanOpensCaptureScreenAndAnswersElementAndCallback() {
		((WidgetProxy) AppLauncher.bridges(BaseFragment.main_webview).get("widgetProxy")).andrBarcodeScan("BOX_NO", "onBox");
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(6002, started.requestCode);
		assertEquals(BarCodeActivity.class.getName(), started.intent.getComponent().getClassName());
		// The capture screen is built from the same intent to check that its layout contains the
		// scanner view.
		Activity capture = Robolectric.buildActivity(BarCodeActivity.class, started.intent).setup().get();
		assertNotNull(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
		// The code is wrapped in double quotes, so its apostrophe needs no escape. The element and
		// callback names follow in single quotes.
		assertEquals("javascript:$.andrResult('BOX_NO', \"CODE-9'x\", 'onBox'); ", scanned(started, "CODE-9'x"));
	}

	/** The one-argument form, the external scanner (600), the flag off and a cancelled scan. */
	@Test
	public void barcodeModeExternalScannerFlagOffAndCancel() {
		((WidgetProxy) AppLauncher.bridges(BaseFragment.main_webview).get("widgetProxy")).andrBarcodeScan("1");
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The one-argument form asks the capture screen for barcode mode.
		assertEquals("BAR_CODE_MODE", started.intent.getStringExtra("SCAN_MODE"));

		InitZxing.getInstance(main).open("LOT", "onLot");
		ShadowActivity.IntentForResult external = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(600, external.requestCode);
		assertEquals("com.google.zxing.client.android.SCAN", external.intent.getAction());
		// A result for the external scanner's request code produces the same andrResult call with
		// element and callback.
		assertEquals("javascript:$.andrResult('LOT', \"L-1\", 'onLot'); ", scanned(external, "L-1"));

		UserInfo.BARCODEFLAG = "false";
		String before = PdaScannerTest.lastUrl();
		// With the flag off the result is dropped, the URL stays as before, and a toast is shown
		// instead.
		assertEquals(before, scanned(started, "NOT-SENT"));
		assertEquals("스캔을 할수 없습니다.\n확인버튼을 눌러주세요", ShadowToast.getTextOfLatestToast());

		UserInfo.BARCODEFLAG = "true";
		// A cancelled scan carries null data and sends nothing to the page.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(before, PdaScannerTest.lastUrl());
	}
}
