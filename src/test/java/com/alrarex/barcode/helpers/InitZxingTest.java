/*
 * Tests InitZxing, which is obtained per activity through getInstance. open() starts the external
 * scanner by intent and remembers the target element and optional callback. put() later turns a
 * scan result into a javascript: URL for the main webview. Because put() uses what open() stored,
 * each open must come before the result it belongs to. A second group of checks covers the
 * scanner-package tests, isInstall and isVersion, and the install dialogs, using Robolectric's
 * package manager.
 */
package com.alrarex.barcode.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.jalvetor.framework.module.camera.InitZxing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** InitZxing opens the external scanner and hands its code to the page. */
@RunWith(RobolectricTestRunner.class)
public class InitZxingTest {

	/**
	 * Delivers a scan result the way the activity would, through a main-looper handler. The looper
	 * is then run, so the resulting loadUrl has happened before the last URL is read.
	 */
	private static String putScan(InitZxing zx, String code) {
		zx.put(new Handler(Looper.getMainLooper()), new Intent().putExtra("SCAN_RESULT", code));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(BaseFragment.main_webview).getLastLoadedUrl();
	}

	@Test
	public void openStartsTheScannerAndPutSendsTheCodeToThePage() throws Exception {
		Activity main = AppLauncher.start();
		InitZxing zx = InitZxing.getInstance(main);
		// A second getInstance for the same activity returns the same object.
		assertSame(zx, InitZxing.getInstance(main));

		zx.open("barcodeInput", "onScan");
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		assertEquals(InitZxing.BARCODE_SCAN_CODE, started.requestCode);
		// With a callback the code goes to the bare andrResult, and the callback name does not
		// appear in the URL.
		assertEquals("javascript:andrResult('barcodeInput','88012346'); ", putScan(zx, "88012346"));

		// without a callback the code goes to $.andrResult, also after an open with one; an empty code is not sent
		zx.open("qtyInput");
		// The apostrophe is escaped with a backslash to keep the single-quoted JavaScript string
		// intact.
		assertEquals("javascript:$.andrResult('qtyInput', 'it\\'s'); ", putScan(zx, "it's"));
		// A blank code leaves the previous URL in place, so no new call was made.
		assertEquals("javascript:$.andrResult('qtyInput', 'it\\'s'); ", putScan(zx, " "));
	}

	@Test
	public void scannerPackageChecksAndInstallDialogs() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		InitZxing zx = InitZxing.getInstance(act);

		// not installed: the notice dialog with the app icon; its install button finds no bundled APK
		assertFalse(zx.isInstall());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertNotNull(((ImageView) notice.findViewById(android.R.id.icon)).getDrawable());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no bundled APK to hand over, the install button starts nothing.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(0, zx.getAppVersionCode("com.google.zxing.client.android"));
		// A missing package reports version code 0, which counts as old.
		assertTrue(zx.isVersion());

		// installed: versions below 87 are old
		PackageInfo scanner = new PackageInfo();
		scanner.packageName = "com.google.zxing.client.android";
		scanner.applicationInfo = new ApplicationInfo();
		scanner.applicationInfo.packageName = scanner.packageName;
		scanner.versionCode = 86;
		// Installing under the same package name again replaces the earlier info, so the version
		// can be raised from 86 to 87 in place.
		shadowOf(act.getPackageManager()).installPackage(scanner);
		assertTrue(zx.isInstall());
		assertEquals(86, zx.getAppVersionCode("com.google.zxing.client.android"));
		assertTrue(zx.isVersion());
		scanner.versionCode = 87;
		shadowOf(act.getPackageManager()).installPackage(scanner);
		assertFalse(zx.isVersion());

		// startInstall: install finds no APK and stays, the other button ends the activity
		zx.startInstall();
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button finds nothing to install and leaves the activity running.
		assertFalse(act.isFinishing());
		install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button finishes the activity.
		assertTrue(act.isFinishing());
	}
}
