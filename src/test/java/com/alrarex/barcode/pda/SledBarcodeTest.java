/*
 * Drives the app with the device model set to VF550 and feeds barcodes through BTReader.Device,
 * then checks the javascript:getScan URL that PdaScannerTest.lastUrl reports, plus the vibration
 * and sound for each read. setUp resets the shared device state and fetches the reader before the
 * app starts, so each test checks the same BTReader object the app configures. The second test
 * follows the pairing screen that is requested when no sled is connected at the first resume.
 */
package com.alrarex.barcode.pda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.MainActivity;
import com.alrarex.barcode.activiry.RFIDActivity;
import com.alrarex.barcode.host.AppLauncher;

import co.kr.veldazo.sled.BTReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** On the VF550 the sled's and the phone's barcode reads reach getScan, with sound and vibration. */
@RunWith(RobolectricTestRunner.class)
public class SledBarcodeTest {
	private BTReader reader;

	@Before
	public void vf550() {
		BTReader.Device.reset();
		ShadowBuild.setModel("VF550");
		reader = BTReader.getReader(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
	}

	@Test
	public void connectedSledAndPhoneReadsReachGetScan() throws Exception {
		BTReader.Device.pair("VF550-SLED", "00:11:22:33:44:55");
		reader.BT_Connect("00:11:22:33:44:55");
		Activity main = AppLauncher.start();
		// With a sled connected before start, the app puts the reader in trigger mode 1 with an
		// access timeout of 300. In the unpaired test the mode stays 0 until pairing succeeds.
		assertEquals(1, reader.SD_GetTriggerMode());
		assertEquals(300, reader.RF_GetAccessTimeout());
		Vibrator vib = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(main.getApplication(), "mSoundPoolManager"), "mSoundPool");

		// Only the text before the first ';' reaches the page, so "SLED-1;..." gives SLED-1. A
		// successful read vibrates for 300 ms and plays effect_2.
		BTReader.Device.barcode("SLED-1;20240101");
		assertEquals("javascript:getScan({\"BARCODE\":\"SLED-1\"})", PdaScannerTest.lastUrl());
		assertEquals(300, shadowOf(vib).getMilliseconds());
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.effect_2));

		BTReader.Device.barcode("LOT%2F7;x");
		// '%' is escaped as \x25 inside the JavaScript string, so LOT%2F7 arrives as LOT\x252F7
		// and is not URL-decoded.
		assertEquals("javascript:getScan({\"BARCODE\":\"LOT\\x252F7\"})", PdaScannerTest.lastUrl());
		// A barcode that is only ';' is passed through whole instead of becoming empty.
		BTReader.Device.barcode(";");
		assertEquals("javascript:getScan({\"BARCODE\":\";\"})", PdaScannerTest.lastUrl());

		BTReader.Device.phoneBarcode("PHONE-7;x");
		assertEquals("javascript:getScan({\"BARCODE\":\"PHONE-7\"})", PdaScannerTest.lastUrl());

		// A null read sends nothing to the page, since the last URL is still PHONE-7's. It signals
		// failure with a 50/150 ms vibration pattern and siren_1.
		BTReader.Device.barcode(null);
		assertEquals("javascript:getScan({\"BARCODE\":\"PHONE-7\"})", PdaScannerTest.lastUrl());
		assertArrayEquals(new long[]{50, 150, 50, 150}, shadowOf(vib).getPattern());
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.siren_1));
	}

	/** Not connected on the first resume: the pairing screen; cancelled asks to pair, paired sets barcode mode. */
	@Test
	public void unpairedFirstResumeOpensPairingScreen() throws Exception {
		Activity main = AppLauncher.start();
		ShadowActivity.IntentForResult pairing = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUEST_BARCODE, pairing.requestCode);
		assertEquals(RFIDActivity.class.getName(), pairing.intent.getComponent().getClassName());
		assertFalse(pairing.intent.getBooleanExtra("IS_RFID", true));

		// Cancelling shows the pairing prompt toast and leaves trigger mode at 0. Only RESULT_OK
		// switches the reader to barcode mode 1.
		shadowOf(main).receiveResult(pairing.intent, Activity.RESULT_CANCELED, null);
		assertEquals("기기를 페어링해 주십시오.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, reader.SD_GetTriggerMode());
		shadowOf(main).receiveResult(pairing.intent, Activity.RESULT_OK, null);
		assertEquals(1, reader.SD_GetTriggerMode());
	}
}
