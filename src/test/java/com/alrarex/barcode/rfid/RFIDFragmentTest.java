/*
 * Exercises RFID tagging on RFIDActivity's RFIDFragment against a WmsStandIn server and
 * BTReader.Device. A barcode read looks up its MCODE on the server and a trigger read takes the
 * tag's TID. The barcode and MCODE are then written into the EPC and the write is reported to the
 * server, which updates the MCODE list. The helpers open the activity for a shipment, connect the
 * paired sled from the device list and move on to TID mode. await keeps the main looper running
 * while the app's server calls complete. Each test starts from a reset server and device with one
 * sled paired.
 */
package com.alrarex.barcode.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import co.kr.veldazo.sled.BTReader;
import co.kr.veldazo.sled.BTReader.Device;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.RFIDActivity;
import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.UserProxy;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import wms.WmsStandIn;

/** RFID tagging, lookup mode and settings, through RFIDActivity's RFIDFragment and the sled stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RFIDFragmentTest {
	/**
	 * TID and EPC are 24 hex digits each; holdTag puts a tag with these values on the antenna.
	 */
	private static final String SLED = "00:11:22:33:44:55", TID = "E2801160200074CF085B0A2B", EPC = "300833B2DDD9014000000000";
	private WmsStandIn wms;
	private RFIDActivity act;

	@Before
	public void setUp() throws Exception {
		wms = WmsStandIn.start();
		// reset follows start so that each test counts only its own requests and writes from
		// getRequests and getWrites.
		wms.reset();
		Device.reset();
		Device.pair("VF550", SLED);
	}

	@Test
	public void pageStartsTaggingAndABarcodeIsWrittenToATagAndReported() throws Exception {
		// startRFID passes language, user, warehouse, shipment, IP and MAC address, and each of
		// these comes back in the report checked below.
		Activity main = AppLauncher.start();
		((UserProxy) AppLauncher.bridges(BaseFragment.main_webview).get("userProxy"))
				.startRFID("KO", "user1", "W100", "SHP0001", "10.0.0.7", "02:00:00:00:00:07");
		act = Robolectric.buildActivity(RFIDActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		connect();
		assertEquals("SHP0001", text(R.id.txt_ship_num));
		// Rows read MCODE, quantity and written count, so the appearance of row 1 means the
		// shipment's list has loaded.
		await(() -> row(1).equals("1000002 1 0"));

		// A known barcode switches to TID mode and shows the MCODE the server returned for it.
		Device.barcode("88012346;LOT7");
		await(() -> text(R.id.txt_state).equals("RFID를 읽혀주세요."));
		assertEquals("88012346", text(R.id.txt_barcode_num));
		assertEquals("1000001", text(R.id.txt_mcode_num));
		Device.holdTag(TID, EPC);
		Device.trigger(true);
		// Success shows in three places: a server write, a return to barcode mode, and row 0's
		// written count going from 0 to 1.
		await(() -> !wms.getWrites().isEmpty() && text(R.id.txt_state).equals("바코드를 읽혀주세요.") && row(0).equals("1000001 2 1"));

		// The written EPC is the 20-digit input number shown in txt_input_num, barcode first,
		// followed by four zeros, 24 digits in all.
		assertEquals("88012346000001000001" + "0000", Device.epc());
		assertEquals(Map.of("WAREKY", "W100", "SHIPMENT", "SHP0001", "TID", TID, "BARCODE", "88012346", "MCODE", "1000001",
				"USERID", "user1", "LANGKY", "KO", "IPADDR", "10.0.0.7", "MCADDR", "02:00:00:00:00:07"), wms.getWrites().get(0));
		// All three fields are cleared after a report, so their concatenation is empty.
		assertEquals("", text(R.id.txt_barcode_num) + text(R.id.txt_rfid_num) + text(R.id.txt_input_num));
		assertEquals(1, reader().SD_GetTriggerMode());
	}

	/** setBarcode keeps what is before the first ';', at most 8 characters; an unknown barcode shows the server's message. */
	@Test
	public void barcodeIsCutAtSemicolonAndEightCharactersAndUnknownOnesAreRefused() throws Exception {
		open("SHP0001");
		// "880123469999;X" is cut at the ';' to 880123469999 and then to 8 characters, so the
		// lookup sends P_SCAN01 as 88012346.
		Device.phoneBarcode("880123469999;X");
		await(() -> text(R.id.txt_mcode_num).equals("1000001"));
		assertEquals("88012346", lastRequest().get("P_SCAN01"));

		Device.phoneBarcode("4711;X");
		// An unknown code stays in the barcode field while the server's message is shown, animated
		// over 400 ms.
		await(() -> text(R.id.msg_error).equals("등록되지 않은 바코드입니다: 4711"));
		assertEquals("4711", text(R.id.txt_barcode_num));
		assertEquals(400, shadowOf((View) act.findViewById(R.id.msg_error)).getAnimations().get(0).getDuration());

		// As on the pairing screen, ";;" is kept whole and not cut to an empty string.
		Device.phoneBarcode(";;");
		await(() -> text(R.id.msg_error).equals("등록되지 않은 바코드입니다: ;;"));
		assertEquals(";;", text(R.id.txt_barcode_num));
	}

	/** No tag on the antenna fails the TID read; a tag taken away before the write fails it, back to TID mode. */
	@Test
	public void failedTidReadAndFailedWriteStayInTidMode() throws Exception {
		toTidMode("SHP0001");
		// With no tag held, the TID read fails and the screen stays in TID mode.
		Device.trigger(true);
		await(() -> text(R.id.msg_error).equals("TID 읽기에 실패하였습니다."));

		Device.holdTag(TID, EPC);
		Device.trigger(true);
		// idle(100) lets the TID appear first. Removing the tag before the write makes the write
		// fail, which keeps the input number for a retry and sends nothing to the server.
		idle(100);
		assertEquals(TID, text(R.id.txt_rfid_num));
		Device.removeTag();
		await(() -> text(R.id.msg_error).equals("입력에 실패하였습니다. 다시 시도해주세요."));
		assertEquals("RFID를 읽혀주세요.", text(R.id.txt_state));
		assertEquals("88012346000001000001", text(R.id.txt_input_num));
		assertTrue(wms.getWrites().isEmpty());
	}

	/** The server refuses the report (MCODE not in the shipment): the tag is zero-filled and TID mode comes back. */
	@Test
	public void refusedReportZeroFillsTheTag() throws Exception {
		toTidMode("SHP0002");
		Device.holdTag(TID, EPC);
		Device.trigger(true);
		await(() -> text(R.id.msg_error).equals("출고에 없는 MCODE입니다: 1000001"));
		idle(100);
		// After the refusal the EPC is overwritten with 24 zeros, and exactly one RFID_PROC_V01
		// request was sent.
		assertEquals("00000000000000000000" + "0000", Device.epc());
		assertEquals("RFID를 읽혀주세요.", text(R.id.txt_state));
		assertEquals(1, wms.getRequests().stream().filter(r -> "RFID_PROC_V01".equals(r.get("serviceFlag"))).count());
		assertTrue(wms.getWrites().isEmpty());
	}

	/** With the server unreachable the MCODE list shows its error view; its retry button loads the list. */
	@Test
	public void unreachableServerShowsListErrorAndRetryLoadsIt() throws Exception {
		// With the server stopped, the MCODE list load falls back to its error view. The server is
		// restarted in finally so it is back even if these asserts fail.
		WmsStandIn.stop();
		try {
			act = Robolectric.buildActivity(RFIDActivity.class, intent("SHP0001")).setup().get();
			await(() -> act.findViewById(R.id.mcode_error_view).getVisibility() == View.VISIBLE);
			assertTrue(text(R.id.mcode_error_msg).length() > 0);
		} finally {
			wms = WmsStandIn.start();
		}
		// Retrying with the server back loads the list and hides the error view. Row 0 shows MCODE
		// 1000001 with quantity 2 and none written.
		act.findViewById(R.id.btn_mcode_error).performClick();
		await(() -> row(0).equals("1000001 2 0"));
		assertEquals(View.GONE, act.findViewById(R.id.mcode_error_view).getVisibility());
	}

	/** Lookup mode reads the EPC into the text switcher and back; data init resets; settings set power and disconnect. */
	@Test
	public void lookupModeReadsEpcAndSettingsSetPowerAndDisconnect() throws Exception {
		open("SHP0001");
		ViewFlipper flipper = (ViewFlipper) act.findViewById(R.id.viewflipper);
		// idle(600) advances the looper clock so the mode switch runs to completion.
		act.findViewById(R.id.btn_read_rfid).performClick();
		idle(600);
		assertEquals("RFID 조회모드입니다.", text(R.id.txt_state));
		assertEquals("입력 모드", text(R.id.btn_read_rfid));
		assertEquals(1, flipper.getDisplayedChild());
		// Lookup mode sets trigger mode 0, and switching back to input mode restores 1.
		assertEquals(0, reader().SD_GetTriggerMode());
		Device.trigger(true);
		idle(100);
		assertEquals("RFID 읽기에 실패하였습니다.", text(R.id.msg_error));
		Device.holdTag(TID, EPC);
		Device.trigger(true);
		idle(100);
		TextSwitcher read = (TextSwitcher) act.findViewById(R.id.txt_read_data);
		// One of the switcher's two views shows the EPC, the other is blank (under Robolectric it is always the second).
		assertEquals(EPC.substring(0, 20), ((TextView) read.getChildAt(0)).getText() + "" + ((TextView) read.getChildAt(1)).getText());

		act.findViewById(R.id.btn_read_rfid).performClick();
		idle(600);
		assertEquals("바코드를 읽혀주세요.", text(R.id.txt_state));
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(1, reader().SD_GetTriggerMode());

		// Lookup mode is entered again so that data init can be seen to reset to input mode as
		// well as reload the list.
		act.findViewById(R.id.btn_read_rfid).performClick();
		// The request count is taken before data init so that await can wait for the reload
		// request.
		int lists = wms.getRequests().size();
		act.findViewById(R.id.btn_data_init).performClick();
		idle(600);
		await(() -> wms.getRequests().size() > lists && act.findViewById(R.id.mcode_error_progress).getVisibility() == View.GONE);
		assertEquals("바코드를 읽혀주세요.", text(R.id.txt_state));
		assertEquals("조회 모드", text(R.id.btn_read_rfid));
		assertEquals(0, flipper.getDisplayedChild());

		act.findViewById(R.id.btn_setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("VF550\n" + SLED, ((TextView) dialog.findViewById(R.id.txt_connected_device)).getText().toString());
		SeekBar seek = (SeekBar) dialog.findViewById(R.id.seekbar);
		// The dialog shows a value 5 above the bar's progress: progress 10 shows 15, and applying
		// it sets radio power 15.
		assertEquals(25, seek.getProgress());
		seek.setProgress(10);
		assertEquals("15", ((TextView) dialog.findViewById(R.id.value)).getText().toString());
		dialog.findViewById(R.id.btn_setting).performClick();
		assertEquals(15, reader().RF_GetRadioPowerState());

		act.findViewById(R.id.btn_setting).performClick();
		// Disconnect returns to the scan layout and hides the data layout.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_disconnect).performClick();
		idle(100);
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_scan).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.layout_rfid_data).getVisibility());
	}

	/**
	 * These are the extras the activity reads when opened directly: language, user, warehouse, and
	 * the shipment in P_SCAN01.
	 */
	private static Intent intent(String shipment) {
		return new Intent(RuntimeEnvironment.getApplication(), RFIDActivity.class).putExtra("P_LANGKY", "KO")
				.putExtra("P_USERID", "user1").putExtra("P_WAREKY", "W100").putExtra("P_SCAN01", shipment);
	}

	private void open(String shipment) throws Exception {
		act = Robolectric.buildActivity(RFIDActivity.class, intent(shipment)).setup().get();
		connect();
		// Waits for at least one MCODE row so that every test starts from a loaded list.
		await(() -> ((LinearLayout) act.findViewById(R.id.mcode_listview)).getChildCount() > 0);
	}

	/** Taps the paired sled in the scan layout; the connect event shows the data layout in barcode mode. */
	private void connect() {
		ListView list = (ListView) act.findViewById(R.id.device_list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		idle(600);
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_rfid_data).getVisibility());
		assertEquals("바코드를 읽혀주세요.", text(R.id.txt_state));
	}

	private void toTidMode(String shipment) throws Exception {
		open(shipment);
		Device.barcode("88012346");
		await(() -> text(R.id.txt_state).equals("RFID를 읽혀주세요."));
	}

	private BTReader reader() {
		// Reads the fragment's mReader field directly, because that is the reader whose trigger
		// mode and power the tests check.
		return ((RFIDFragment) act.getFragmentManager().findFragmentById(R.id.content)).mReader;
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** A row of the MCODE list as "MCODE QTY WRITE_CNT", or "" when there is none. */
	private String row(int i) {
		LinearLayout list = (LinearLayout) act.findViewById(R.id.mcode_listview);
		// A missing row gives "" so that an await condition keeps waiting instead of throwing.
		if (list.getChildCount() <= i) return "";
		View r = list.getChildAt(i);
		return ((TextView) r.findViewById(R.id.row_code)).getText() + " " + ((TextView) r.findViewById(R.id.row_qty)).getText()
				+ " " + ((TextView) r.findViewById(R.id.row_count)).getText();
	}

	private Map<String, String> lastRequest() {
		List<Map<String, String>> r = wms.getRequests();
		// Returns an empty map when nothing was requested, so a get on it returns null rather than
		// failing.
		return r.isEmpty() ? Map.of() : r.get(r.size() - 1);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper (50 ms of its clock a round) while the app's server calls run, until done holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Each round advances the looper clock by 50 ms and sleeps 20 ms of real time. It fails
		// with "timed out" after 10 s of wall time.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(50);
		}
	}
}
