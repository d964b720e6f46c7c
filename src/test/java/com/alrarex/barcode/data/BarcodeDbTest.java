/*
 * These tests drive the offline barcode store through the proxy that the main webview exposes.
 * Each call's answer is checked as the javascript: URL it loads into the page, and the table is
 * read directly through the adapter's static db handle. setUp opens, drops, reopens and then
 * creates OFFLINE_TABLE and T2, so each test starts with both tables empty. Answers are posted to
 * the main looper, so pageCall idles it before reading the last URL.
 */
package com.alrarex.barcode.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.BarcodeDBProxy;
import com.jalvetor.framework.db.BarcodeDBAdapter;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The offline barcode DB through the main webview's barcodeDBProxy. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDbTest {

	/**
	 * The first %s is SGUBUN and the second is BARCODE; TNAME picks the target table, which is why
	 * replacing it redirects an insert.
	 */
	private static final String ROW = "{\"SGUBUN\":\"%s\",\"WAREKY\":\"W1\",\"ORDRNO\":\"O1\",\"CREUSR\":\"U1\",\"TNAME\":\"OFFLINE_TABLE\",\"palletID\":\"P1\",\"BARCODE\":\"%s\"}";
	/**
	 * Matches every row made from ROW with "GR" on all columns except BARCODE and palletID.
	 */
	private static final String KEY = "{\"SGUBUN\":\"GR\",\"WAREKY\":\"W1\",\"ORDRNO\":\"O1\",\"CREUSR\":\"U1\",\"TNAME\":\"OFFLINE_TABLE\"}";
	private Activity act;
	private BarcodeDBProxy bp;

	@Before
	public void setUp() throws Exception {
		act = AppLauncher.start();
		bp = (BarcodeDBProxy) AppLauncher.bridges(BaseFragment.main_webview).get("barcodeDBProxy");
		// start from no file, whatever an earlier test left in the shared adapter
		bp.dbOpen();
		// The second dbOpen after dropDB gives createDB a fresh file to build the tables in.
		bp.dropDB("");
		bp.dbOpen();
		bp.createDB("OFFLINE_TABLE,T2");
	}

	private static String pageCall() {
		// Runs the posted loadUrl calls; without this, getLastLoadedUrl would still hold the
		// previous answer.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(BaseFragment.main_webview).getLastLoadedUrl();
	}

	private static String[] barcodes() {
		// The ordered subquery makes group_concat join barcodes in SEQ order, for example
		// "B2,B3,B4".
		try (Cursor c = BarcodeDBAdapter.db.rawQuery("SELECT group_concat(BARCODE) FROM (SELECT BARCODE FROM OFFLINE_TABLE ORDER BY SEQ)", null)) {
			c.moveToFirst();
			// group_concat gives NULL over no rows, so an empty table becomes a zero-length array.
			return c.isNull(0) ? new String[0] : c.getString(0).split(",");
		}
	}

	@Test
	public void scanConfirmListUploadAndDrop() throws Exception {
		// The toast comes from the createDB call in setUp.
		assertEquals("tables name is OFFLINE_TABLE,T2", ShadowToast.getTextOfLatestToast());
		assertTrue(bp.showTables(), Arrays.asList(bp.showTables().split(",")).containsAll(Arrays.asList("OFFLINE_TABLE", "T2")));

		bp.insertRaw(String.format(ROW, "GR", "B1"), "");
		// The second argument is the new row's SEQ: B1 gets 1 and B2 gets 2.
		assertEquals("javascript:callBackInsertBarcode('B1','1')", pageCall());
		bp.insertRaw(String.format(ROW, "GR", "B2"), "");
		assertEquals("javascript:callBackInsertBarcode('B2','2')", pageCall());
		bp.updateSaveEntry(KEY);
		assertEquals("javascript:callBackUpdateBarcode('success','2')", pageCall());

		// With two confirmed rows, the arguments "1","1" bring back the SEQ 2 row first, and both
		// are echoed at the end of the callback.
		bp.selectRaw(KEY, "1", "1");
		String url = pageCall();
		assertTrue(url, url.startsWith("javascript:callBackBarcodeAllList('[") && url.endsWith("]','1','1')"));
		// Cuts from the first '[' to the last ']' inclusive, so the quoted array becomes parseable
		// JSON.
		JSONObject second = new JSONArray(url.substring(url.indexOf('[') , url.lastIndexOf(']') + 1)).getJSONObject(0);
		// CREDAT and CRETIM come from the clock, so only their lengths (8 and 6) are checked;
		// palletID comes back as PALLETID.
		assertEquals(Arrays.asList(2, "GR", "W1", "O1", "P1", "B2", "U1", 8, 6), Arrays.asList(second.get("SEQ"), second.get("SGUBUN"), second.get("WAREKY"),
				second.get("ORDRNO"), second.get("PALLETID"), second.get("BARCODE"), second.get("CREUSR"),
				second.getString("CREDAT").length(), second.getString("CRETIM").length()));

		bp.getUploadTotalCount("{\"WAREKY\":\"W1\",\"CREUSR\":\"U1\"}");
		assertEquals("javascript:getUploadTotalCount('2')", pageCall());
		// Removes SEQ 1, which is B1.
		bp.resultDelete("[{\"SEQ\":1}]", KEY);
		assertEquals(Arrays.asList("B2"), Arrays.asList(barcodes()));
		bp.clearDB("");
		assertEquals("javascript:callBackClearData('succ')", pageCall());
		assertEquals(0, barcodes().length);

		bp.insertRaw(String.format(ROW, "GR", "B3"), "");
		bp.closeDB("");
		bp.dbOpen();
		// A row written before closeDB is still there after reopening.
		assertEquals(Arrays.asList("B3"), Arrays.asList(barcodes()));
		bp.dropDB("");
		assertFalse(act.getDatabasePath("offline_barcode.db").exists());
	}

	@Test
	public void deletesCopiesAndErrors() throws Exception {
		for (String bc : new String[] { "B1", "B2", "B3" }) bp.insertRaw(String.format(ROW, "GR", bc), "");
		// The GI row lies outside KEY, so it shows that the later deletes keep to their SGUBUN.
		bp.insertRaw(String.format(ROW, "GI", "B4"), "");
		bp.deleteBarcodeEntry(String.format(ROW, "GR", "B1"), "");
		assertEquals("javascript:callBackDeleteBarcode('success','1','B1')", pageCall());
		bp.deleteBarcodeEntry(String.format(ROW, "GR", "B1"), "");
		// A second delete of the same row finds nothing: the answer is fail with an unquoted 0.
		assertEquals("javascript:callBackDeleteBarcode('fail',0)", pageCall());

		// nothing confirmed yet: the page hears that no list comes back
		bp.selectRaw(KEY, "10", "0");
		assertEquals("javascript:callBackBarcodeAllList('fail','0','0')", pageCall());
		// unconfirmed rows go, confirmed ones stay; deleteRest takes the rest of its SGUBUN only
		bp.updateSaveEntry(KEY);
		bp.insertRaw(String.format(ROW, "GR", "B5"), "");
		bp.deleteNoConfirmEntry(KEY);
		// B2 and B3 were confirmed and stay, B5 was unconfirmed GR and goes, and B4 is GI and is
		// left.
		assertEquals(Arrays.asList("B2", "B3", "B4"), Arrays.asList(barcodes()));
		bp.deleteRest(KEY);
		assertEquals(Arrays.asList("B4"), Arrays.asList(barcodes()));

		// test data: one fixed confirmed row per row there
		bp.insert_1000_Entry("OFFLINE_TABLE");
		// One row (B4) existed, so exactly one fixed row is appended.
		assertEquals(Arrays.asList("B4", "1111111"), Arrays.asList(barcodes()));
		// tables there already, in any case, are not made again
		bp.createDB("offline_table,T3");
		assertTrue(bp.showTables().contains("T3,"));
		// Still two rows, so the lower-case name did not recreate OFFLINE_TABLE.
		assertEquals(2, DatabaseUtils.queryNumEntries(BarcodeDBAdapter.db, "OFFLINE_TABLE"));

		// a table that is not there takes no row
		bp.insertRaw(String.format(ROW, "GR", "B6").replace("OFFLINE_TABLE", "NO_TABLE"), "");
		assertEquals("javascript:callBackInsertBarcode('fail','0')", pageCall());

		// Truncated JSON fails parsing, and the exception text is shown in a toast.
		bp.insertRaw("{\"SGUBUN\":\"GR\"", "");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("json error :  org.json.JSONException"));
		bp.selectRaw("{}", "10", "0");
		assertEquals("javascript:callBackBarcodeAllList('fail','0','0')", pageCall());
	}
}
