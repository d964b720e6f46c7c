/*
 * Walks the sled pairing screen, RFIDActivity opened with IS_RFID false, against BTReader.Device,
 * which setUp resets with one sled paired. The first test follows the start request from the main
 * activity through enabling Bluetooth, scanning and picking a device. It then hands the result
 * back to the main activity and checks the reader that was configured. The second test opens the
 * screen directly and checks that a phone barcode read finishes it with the code in the result.
 */
package com.alrarex.barcode.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.kr.veldazo.sled.BTReader;
import co.kr.veldazo.sled.BTReader.Device;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.RFIDActivity;
import com.alrarex.barcode.host.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** Sled pairing through RFIDActivity's BarcodeFragment (IS_RFID=false). */
@RunWith(RobolectricTestRunner.class)
public class BarcodeFragmentTest {
	private static final String SLED = "00:11:22:33:44:55";

	@Before
	public void setUp() {
		Device.reset();
		Device.pair("VF550", SLED);
	}

	@Test
	public void vf550StartPairsASledAndSetsItsTriggerModeAndTimeout() throws Exception {
		ShadowBuild.setModel("VF550");
		// Bluetooth starts off so that the enable button is shown. Clicking it lists the one
		// paired sled by name and address.
		Device.setBluetooth(false);
		Activity main = AppLauncher.start();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1111, asked.requestCode);
		RFIDActivity act = Robolectric.buildActivity(RFIDActivity.class, asked.intent).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.bt_enable).getVisibility());

		act.findViewById(R.id.bt_enable).performClick();
		ListView list = (ListView) act.findViewById(R.id.device_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("VF550 " + SLED, ((TextView) row.findViewById(R.id.txt_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.txt_rssi)).getText());
		assertEquals("연결된 기기가 없습니다.", ((TextView) act.findViewById(R.id.txt_connected_device)).getText().toString());
		assertEquals(View.GONE, act.findViewById(R.id.bt_disconnect).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_scan).getVisibility());

		// Scanning adds a found device, giving two rows, and relabels the button to stop the scan.
		act.findViewById(R.id.bt_scan).performClick();
		idle();
		assertEquals("블루투스 스캔종료", ((TextView) act.findViewById(R.id.bt_scan)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		// populateItems lays out the adapter's rows so that performItemClick can reach position 1.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		idle();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());

		// Handing the picked result back to the main activity connects the sled and sets trigger
		// mode 1 with an access timeout of 300.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(act).getResultIntent());
		BTReader reader = BTReader.getReader(main, new android.os.Handler());
		assertEquals(SLED, reader.BT_GetConnectedDeviceAddr());
		assertEquals(1, reader.SD_GetTriggerMode());
		assertEquals(300, reader.RF_GetAccessTimeout());
	}

	/** A barcode read on the pairing screen comes back in BARCODE, cut at the first ';' (";;" comes back whole). */
	@Test
	public void barcodeReadThereIsReturnedUpToItsFirstSemicolon() {
		RFIDActivity act = open();
		// A null read is ignored and the screen stays open.
		Device.phoneBarcode(null);
		idle();
		assertFalse(act.isFinishing());
		Device.phoneBarcode("A123;X;Y");
		idle();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals("A123", shadowOf(act).getResultIntent().getStringExtra("BARCODE"));

		act = open();
		// Cutting ";;" at its first ';' would leave nothing, so the whole string comes back
		// instead.
		Device.phoneBarcode(";;");
		idle();
		assertEquals(";;", shadowOf(act).getResultIntent().getStringExtra("BARCODE"));
	}

	private static RFIDActivity open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RFIDActivity.class).putExtra("IS_RFID", false);
		return Robolectric.buildActivity(RFIDActivity.class, i).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
