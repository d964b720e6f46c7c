package com.alrarex.barcode.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.DatabaseProxy;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvetor.framework.db.DBAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import wms.WmsStandIn;

/** Master DB queries, master sync and bulk insert, through the main webview's dbProxy. */
@RunWith(RobolectricTestRunner.class)
public class MasterDbTest {

	private static final String SYNC = "javascript:$.fn.SyncServerResult('%s'); ";
	private static final String BULK = "javascript:BulkInsertResult('%s'); ";
	private WmsStandIn wms;
	private DatabaseProxy db;
	private Activity act;

	@Before
	public void setUp() throws Exception {
		wms = WmsStandIn.start();
		wms.reset();
		act = AppLauncher.start();
		// a fresh master DB from the schema asset, whatever an earlier test left in the shared file
		DBAdapter.getInstance(act).deleteDatabase();
		DBAdapter.getInstance(act).createDatabase();
		db = (DatabaseProxy) AppLauncher.bridges(BaseFragment.main_webview).get("dbProxy");
		// a loader's background work runs at once on the main thread, so its answers queue in order and are read one by one
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs what the step posted, one task at a time, and returns every javascript: URL loaded meanwhile. */
	private static List<String> pageCalls() {
		List<String> urls = new ArrayList<>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		String last = shadowOf(BaseFragment.main_webview).getLastLoadedUrl();
		while (!main.isIdle()) {
			main.runOneTask();
			String url = shadowOf(BaseFragment.main_webview).getLastLoadedUrl();
			// each answer is a new String, so two equal answers in a row are both seen
			if (url != last && url.startsWith("javascript:")) urls.add(url);
			last = url;
		}
		return urls;
	}

	private JSONArray rows(String sql) throws Exception {
		JSONObject res = new JSONObject(db.andrSelectQuery(sql));
		assertEquals(res.toString(), "200", res.getString("RETURN_CODE"));
		return res.getJSONArray("LIST");
	}

	/** The SKU_MASTER rows the server stand-in serves, as the local table keeps them (ordered by SKUKEY). */
	private static List<Map<String, String>> served() throws Exception {
		JsonObject data = new Gson().fromJson(Files.readString(Paths.get(System.getProperty("wms.data", "stubs/wms/wms-data.json"))), JsonObject.class);
		List<Map<String, String>> rows = new ArrayList<>();
		data.getAsJsonObject("masters").getAsJsonArray("SKU_MASTER").forEach(r -> rows.add(new Gson().fromJson(r, Map.class)));
		rows.sort((a, b) -> a.get("SKUKEY").compareTo(b.get("SKUKEY")));
		return rows;
	}

	private List<Map<String, String>> syncRequests() {
		return wms.getRequests().stream().filter(r -> "REQ_SYNCMASTER_V01".equals(r.get("serviceFlag"))).collect(Collectors.toList());
	}

	private static List<Map<String, String>> asMaps(JSONArray arr) {
		return new Gson().fromJson(arr.toString(), List.class);
	}

	@Test
	public void queriesAndTransactions() throws Exception {
		assertTrue(db.andrQueryExecute("INSERT INTO SKU_MASTER VALUES ('K1','B1','M1',NULL)"));
		assertEquals("{\"RETURN_CODE\":\"200\",\"RETURN_MSG\":\"\",\"LIST\":[{\"SKUKEY\":\"K1\",\"BARCODE\":\"B1\",\"MCODE\":\"M1\",\"DESC01\":\"\"}]}",
				db.andrSelectQuery("SELECT * FROM SKU_MASTER"));

		db.andrBeginTransaction();
		db.andrQueryExecute("INSERT INTO SKU_MASTER (SKUKEY) VALUES ('K2')");
		db.andrEndTransaction();
		db.andrBeginTransaction();
		db.andrQueryExecute("INSERT INTO SKU_MASTER (SKUKEY) VALUES ('K3')");
		db.andrCommit();
		db.andrEndTransaction();
		assertEquals("[{\"SKUKEY\":\"K1\"},{\"SKUKEY\":\"K3\"}]", rows("SELECT SKUKEY FROM SKU_MASTER ORDER BY SKUKEY").toString());

		// the adapter's hand-built JSON text escapes the values it quotes
		db.andrQueryExecute("UPDATE SKU_MASTER SET DESC01='12\" \\ pipe' WHERE SKUKEY='K1'");
		assertEquals("[{\"no\":\"1\",\"DESC01\":\"12\\\" \\\\ pipe\",},]",
				DBAdapter.getInstance(act).getExecuteQuery("SELECT DESC01 FROM SKU_MASTER WHERE SKUKEY='K1'"));
	}

	@Test
	public void queryAndTransactionErrors() throws Exception {
		JSONObject bad = new JSONObject(db.andrSelectQuery("SELECT * FROM NO_TABLE"));
		assertEquals("500", bad.getString("RETURN_CODE"));
		assertTrue(bad.getString("RETURN_MSG"), bad.getString("RETURN_MSG").contains("no such table: NO_TABLE"));
		assertEquals(0, bad.getJSONArray("LIST").length());
		try {
			db.andrQueryExecute("DELETE FROM NO_TABLE");
			fail();
		} catch (SQLiteException expected) {
		}
		// beginning again ends the open transaction uncommitted
		db.andrBeginTransaction();
		db.andrQueryExecute("INSERT INTO SKU_MASTER (SKUKEY) VALUES ('K1')");
		db.andrBeginTransaction();
		db.andrQueryExecute("INSERT INTO SKU_MASTER (SKUKEY) VALUES ('K2')");
		db.andrCommit();
		db.andrEndTransaction();
		assertEquals("[{\"SKUKEY\":\"K2\"}]", rows("SELECT SKUKEY FROM SKU_MASTER").toString());
	}

	@Test
	public void syncAllRecreatesDbAndFillsMasterFromServer() throws Exception {
		db.andrQueryExecute("CREATE TABLE OLD_TABLE (A TEXT)");
		db.andrQueryExecute("INSERT INTO SKU_MASTER (SKUKEY) VALUES ('GONE')");

		db.andrSyncServer("ALL", new String[] { "MASTER|SKU_MASTER|RFC01|USER01" });

		List<Map<String, String>> served = served();
		assertEquals(Arrays.asList(String.format(SYNC, "SUCCESS|MASTER|SKU_MASTER|" + served.size() + "|TABLE_INSERT|"),
				String.format(SYNC, "END||||SYNC_END|")), pageCalls());
		assertEquals(served, asMaps(rows("SELECT * FROM SKU_MASTER ORDER BY SKUKEY")));
		assertEquals(0, rows("SELECT name FROM sqlite_master WHERE name='OLD_TABLE'").length());
		Map<String, String> req = syncRequests().get(0);
		assertEquals(Arrays.asList("/mbarcodeWeb/Upload.mbhk", "SKU_MASTER", "RFC01", "USER01", ""),
				Arrays.asList(req.get("path"), req.get("tableName"), req.get("rfcName"), req.get("userId"), req.get("agencyCode")));
	}

	@Test
	public void syncFailAndErrorLines() throws Exception {
		// each victim answers for itself; a short one reports the group before it
		db.andrSyncServer("", new String[] { "G1|NO_TABLE|R|U", "G2|SKU_MASTER|R|U|AG1", "G3|SKU_MASTER" });
		assertEquals(Arrays.asList(String.format(SYNC, "FAil|G1|NO_TABLE|0|FAIL_SERVER_RES|"),
				String.format(SYNC, "SUCCESS|G2|SKU_MASTER|" + served().size() + "|TABLE_INSERT|"),
				String.format(SYNC, "FAil|G2|SKU_MASTER|0|FAIL_SERVER_REQ|"), String.format(SYNC, "END||||SYNC_END|")), pageCalls());
		assertEquals("AG1", syncRequests().get(1).get("agencyCode"));

		// rows the local table cannot take end the sync with ERROR and no END
		db.andrQueryExecute("DROP TABLE SKU_MASTER");
		db.andrSyncServer("", new String[] { "G1|SKU_MASTER|R|U", "G2|SKU_MASTER|R|U" });
		List<String> calls = pageCalls();
		assertEquals(calls.toString(), 1, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("javascript:$.fn.SyncServerResult('ERROR|G1|SKU_MASTER|0|"));

		// a table without a served column keeps the rows it had
		db.andrQueryExecute("CREATE TABLE SKU_MASTER (SKUKEY TEXT, BARCODE TEXT, MCODE TEXT)");
		db.andrQueryExecute("INSERT INTO SKU_MASTER (SKUKEY) VALUES ('OLD')");
		db.andrSyncServer("", new String[] { "G1|SKU_MASTER|R|U" });
		assertTrue(pageCalls().get(0).startsWith("javascript:$.fn.SyncServerResult('ERROR|G1|SKU_MASTER|0|"));
		assertEquals("[{\"SKUKEY\":\"OLD\"}]", rows("SELECT SKUKEY FROM SKU_MASTER").toString());
	}

	@Test
	public void bulkInsertReplacesTable() throws Exception {
		db.andrQueryExecute("INSERT INTO SKU_MASTER (SKUKEY) VALUES ('OLD')");

		db.andrBulkInsert("{\"NAME\":\"SKU_MASTER\",\"RES_MDATA\":[{\"SKUKEY\":\"K1\",\"BARCODE\":\"B1\",\"MCODE\":\"M1\",\"DESC01\":\"D1\"},"
				+ "{\"SKUKEY\":\"K2\",\"BARCODE\":880,\"MCODE\":\"M2\"}]}");

		assertEquals(Arrays.asList(String.format(BULK, "SUCCESS|SKU_MASTER|2|TABLE_INSERT")), pageCalls());
		assertEquals("[{\"SKUKEY\":\"K1\",\"BARCODE\":\"B1\",\"MCODE\":\"M1\",\"DESC01\":\"D1\"},{\"SKUKEY\":\"K2\",\"BARCODE\":\"880\",\"MCODE\":\"M2\",\"DESC01\":\"\"}]",
				rows("SELECT * FROM SKU_MASTER ORDER BY SKUKEY").toString());
	}

	@Test
	public void bulkInsertErrors() throws Exception {
		db.andrQueryExecute("INSERT INTO SKU_MASTER (SKUKEY) VALUES ('OLD')");
		// no rows given: nothing is deleted
		db.andrBulkInsert("{\"NAME\":\"SKU_MASTER\"}");
		assertEquals(Arrays.asList(String.format(BULK, "ERROR|SKU_MASTER|0|org.json.JSONException: No value for RES_MDATA|")), pageCalls());
		assertEquals(1, rows("SELECT * FROM SKU_MASTER").length());

		// a key with no column: the table keeps its rows, and none of the rows before it are added
		db.andrBulkInsert("{\"NAME\":\"SKU_MASTER\",\"RES_MDATA\":[{\"SKUKEY\":\"K1\"},{\"NOPE\":\"x\"}]}");
		assertEquals(Arrays.asList(String.format(BULK, "ERROR|SKU_MASTER|0|java.lang.IllegalArgumentException: column NOPE is invalid|")), pageCalls());
		assertEquals("[{\"SKUKEY\":\"OLD\"}]", rows("SELECT SKUKEY FROM SKU_MASTER").toString());
	}
}
