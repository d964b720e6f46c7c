/*
 * Tests each PDA scanner path feeding the main page's getScan. The device model is set before
 * AppLauncher.start, and that model decides which scanner path the app wires up. Fake scanner
 * services and broadcasts then supply reads. Each read is checked as the javascript: URL loaded
 * into the main webview, after the main looper has run. The before-each hook clears the fakes and
 * the adapters' static scanners, so one test's device cannot leak into the next.
 */
package com.alrarex.barcode.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import app.dsic.barcodetray.IBarcodeInterface;

import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.UserProxy;

import device.sdk.ScanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The PDA scanners and the clipboard hand a read to the main page's getScan. */
@RunWith(RobolectricTestRunner.class)
public class PdaScannerTest {
	/**
	 * This toast text differs from the camera screen's in spacing and the final period, so each
	 * test class keeps its own copy.
	 */
	static final String REFUSED = "스캔을 할수 없습니다.\n확인 버튼을 눌러주세요.";

	@Before
	public void freshDevice() {
		// Clears the fake scanner and tray state so flags, counts and pending reads come only from
		// this test.
		ScanManager.Device.reset();
		IBarcodeInterface.Tray.reset();
		UserInfo.BARCODEFLAG = "true";
		// a new process: no scanner from an earlier run
		ReflectionHelpers.setStaticField(PM80Adapter.class, "mScanner", null);
		ReflectionHelpers.setStaticField(PdaAdapter.class, "iScanner", null);
	}

	/**
	 * Runs the main looper first, because the page call is posted rather than loaded at once.
	 */
	static String lastUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(BaseFragment.main_webview).getLastLoadedUrl();
	}

	/**
	 * Sends the decode broadcast. The fake's pending read, set by scan or noRead, is then picked
	 * up, and the resulting URL is returned.
	 */
	static String decode() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanManager.Device.ACTION_DECODE));
		return lastUrl();
	}

	/**
	 * Changes the flag through the userProxy bridge, the same way the page does.
	 */
	static void setFlag(String flag) {
		((UserProxy) AppLauncher.bridges(BaseFragment.main_webview).get("userProxy")).setBarcodeFlag(flag);
	}

	@Test
	public void pm66KeyWedgeSendsTypedCodeOnEnter() throws Exception {
		// A model without a scanner service falls back to key input. A, 1 and 2 arrive unshifted
		// as "a12", and ENTER sends it.
		ShadowBuild.setModel("PM66");
		Activity main = AppLauncher.start();
		for (int key : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals("javascript:getScan({\"BARCODE\":\"a12\"}); ", lastUrl());
	}

	@Test
	public void pm80ScanManagerBroadcastReachesGetScan() throws Exception {
		// The binder service must be registered before launch so the app finds it while starting
		// up.
		ShadowServiceManager.addBinderService("ScannerService", device.common.IScannerService.class, new device.common.IScannerService.Service());
		ShadowBuild.setModel("PM80");
		AppLauncher.start();
		assertTrue(ScanManager.Device.init);
		assertEquals(1, ScanManager.Device.decodeEnable);
		// These values record how the app configured the scanner at start-up.
		assertEquals(2, ScanManager.Device.resultType);
		ScanManager.Device.scan("8801234567890", "EAN13");
		assertEquals("javascript:getScan({\"BARCODE\":\"8801234567890\"}); ", decode());
		ScanManager.Device.scan("LOT%2F7", "CODE128");
		// '%' is written as the JavaScript escape \x25. The page therefore receives LOT%2F7
		// literally, and the javascript: URL cannot percent-decode it into '/'.
		assertEquals("javascript:getScan({\"BARCODE\":\"LOT\\x252F7\"}); ", decode());
	}

	/** PM86 uses ScanManager alone; a failed read is 'NO', and with the flag off a read is refused. */
	@Test
	public void pm86FailedReadAndFlagOff() throws Exception {
		ShadowBuild.setModel("PM86");
		AppLauncher.start();
		assertEquals(2, ScanManager.Device.resultType);
		ScanManager.Device.noRead();
		// A failed read is sent as "NO" rather than skipped.
		assertEquals("javascript:getScan({\"BARCODE\":\"NO\"}); ", decode());
		setFlag("false");
		ScanManager.Device.scan("A1", "CODE128");
		String before = lastUrl();
		// With the flag off the URL stays unchanged and the refusal toast is shown.
		assertEquals(before, decode());
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pm60ScannerServiceAndDeviceInfo() throws Exception {
		ShadowServiceManager.addBinderService("ScannerService", device.scanner.IScannerService.class, new device.scanner.IScannerService.Service());
		ShadowServiceManager.addBinderService("DeviceService", device.common.IDeviceService.class, new device.common.IDeviceService.Service());
		// The serial and manufacturer reported by the fake device service are copied into UserInfo
		// at launch.
		ScanManager.Device.serial = "PM60-0001";
		ScanManager.Device.manufacturer = "Point Mobile";
		ShadowBuild.setModel("PM60");
		AppLauncher.start();
		assertEquals("PM60-0001", UserInfo.DEVICE_ID);
		assertEquals("Point Mobile", UserInfo.MANUF);
		// This model is configured with result type 0, unlike the 2 used by the other scanner
		// models above.
		assertEquals(0, ScanManager.Device.resultType);
		ScanManager.Device.scan("PM60CODE", "QR");
		assertEquals("javascript:getScan({\"BARCODE\":\"PM60CODE\"}); ", decode());
		ScanManager.Device.scan("LOT%2F7", "CODE128");
		assertEquals("javascript:getScan({\"BARCODE\":\"LOT\\x252F7\"}); ", decode());
		ScanManager.Device.noRead();
		assertEquals("javascript:getScan({\"BARCODE\":\"NO\"}); ", decode());
	}

	@Test
	public void ds5axTrayBindsOnResumeAndBroadcastsReads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Routes the app's bind intent to the tray fake's service, so the bind made on resume
		// succeeds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("app.dsic.barcodetray.IBarcodeInterface").setPackage("app.dsic.barcodetray"),
				new ComponentName("app.dsic.barcodetray", "app.dsic.barcodetray.BarcodeService"), IBarcodeInterface.Tray.service());
		ShadowBuild.setModel("DS5_AX");
		Activity main = AppLauncher.start();
		assertEquals(1, IBarcodeInterface.Tray.recvType());
		assertEquals("javascript:getScan({\"BARCODE\":\"TRAY-1\"}); ", tray(2, "TRAY-1"));
		assertEquals("javascript:getScan({\"BARCODE\":\"LOT\\x252F7\"}); ", tray(2, "LOT%2F7"));
		// Symbology -1 with no data is reported as "NO".
		assertEquals("javascript:getScan({\"BARCODE\":\"NO\"}); ", tray(-1, null));
		// The pause unbinds the tray once.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// The URL still shows the earlier "NO", so no new code reached the page after the pause.
		assertEquals("javascript:getScan({\"BARCODE\":\"NO\"}); ", tray(2, "AFTER-PAUSE"));
	}

	/**
	 * Broadcasts a tray read with the given symbology and data, then returns the URL the page was
	 * sent.
	 */
	static String tray(int symbology, String data) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("app.dsic.barcodetray.BARCODE_BR_DECODING_DATA")
				.putExtra("EXTRA_BARCODE_DECODED_SYMBOLE", symbology).putExtra("EXTRA_BARCODE_DECODED_DATA", data));
		return lastUrl();
	}

	@Test
	public void otherPhoneCopiedTextReachesGetScanAndClipboardIsCleared() throws Exception {
		AppLauncher.start();
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText("", "CLIP-42"));
		// Copied text is sent to getScan as soon as the clip changes.
		assertEquals("javascript:getScan({\"BARCODE\":\"CLIP-42\"}); ", lastUrl());
		// After sending, the app replaces the clip with empty text, so the same copy is not read
		// twice.
		assertEquals("", clip.getPrimaryClip().getItemAt(0).getText().toString());
		clip.setPrimaryClip(ClipData.newPlainText("", "LOT%2F7"));
		// Clipboard reads get the same '%' escaping as scanner reads.
		assertEquals("javascript:getScan({\"BARCODE\":\"LOT\\x252F7\"}); ", lastUrl());
	}
}
