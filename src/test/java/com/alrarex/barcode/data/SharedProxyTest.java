package com.alrarex.barcode.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.SharedProxy;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's shared data through the main webview's sharedProxy. */
@RunWith(RobolectricTestRunner.class)
public class SharedProxyTest {

	private SharedProxy sp;

	@Before
	public void setUp() throws Exception {
		AppLauncher.start();
		sp = (SharedProxy) AppLauncher.bridges(BaseFragment.main_webview).get("sharedProxy");
	}

	/** JSON text compared as values, whatever the key order. */
	private static void assertJson(String expected, String actual) {
		assertEquals(new Gson().fromJson(expected, Object.class), new Gson().fromJson(actual, Object.class));
	}

	@Test
	public void sessionActingHistoryContentAndHashTable() {
		sp.andrSetSession("USER_ID", "u1");
		sp.andrSetActingData("WAREKY", "W100");
		sp.andrSetActHistoryBack("menu.jsp");
		assertEquals("u1", sp.andrGetSession("USER_ID"));
		sp.andrClearSession();
		assertEquals("", sp.andrGetSession("USER_ID"));
		assertEquals("W100", sp.adnrGetActingData("WAREKY"));
		assertEquals("menu.jsp", sp.adnrGetActHistoryBack());
		sp.andrClearActingData();
		sp.andrClearActHistoryBack();
		assertEquals("", sp.adnrGetActingData("WAREKY") + sp.adnrGetActHistoryBack());

		sp.andrSPAddContent("ORDER", "{\"ORDER\":[{\"NO\":\"1\",\"QTY\":2}]}");
		sp.andrSPAddItem("ORDER", "MEMO", "m");
		assertEquals("2", sp.andrSPGetItem("ORDER", "QTY"));
		assertJson("{\"ORDER\":[{\"NO\":\"1\",\"QTY\":\"2\",\"MEMO\":\"m\"}]}", sp.andrSPGetContent("ORDER"));
		sp.andrSPClearContent("ORDER");
		assertEquals("{\"ORDER\":[{}]}", sp.andrSPGetContent("ORDER"));

		sp.andrHashAddContent("SCAN", "[{\"BC\":\"A\"},{\"BC\":\"B\"}]");
		assertEquals(2, sp.andrHashAddRow("SCAN", "{\"BC\":\"C\"}"));
		assertTrue(sp.andrHashUpdateRow("SCAN", 0, "{\"BC\":\"Z\"}"));
		assertTrue(sp.andrHashAddItem("SCAN", 1, "QTY", "3"));
		assertEquals(4, sp.andrHashGetCount("SCAN"));
		assertEquals("{\"BC\":\"Z\"}", sp.andrHashGetRow("SCAN", 0));
		assertEquals("3", sp.andrHashGetItem("SCAN", 1, "QTY"));
		assertEquals("QTY", sp.andrHashGetItemName("SCAN", 1, "QTY"));
		assertJson("[{\"BC\":\"Z\"},{\"BC\":\"A\",\"QTY\":\"3\"},{\"BC\":\"B\"},{\"BC\":\"C\"}]", sp.andrHashGetContent("SCAN"));
		sp.andrHashAddContent("OTHER", "[{\"A\":\"1\"}]");
		sp.andrHashClearContent("SCAN");
		assertEquals("[]", sp.andrHashGetContent("SCAN"));
		assertEquals(1, sp.andrHashGetCount("OTHER"));
		sp.andrHashClearAllContent();
		assertEquals(0, sp.andrHashGetCount("OTHER"));
	}

	@Test
	public void rowIndexAndParseRules() {
		// a row added to a new key makes its list; a bad row adds nothing and answers -1
		assertEquals(0, sp.andrHashAddRow("R", "{\"A\":\"1\"}"));
		assertEquals(-1, sp.andrHashAddRow("R", "not json"));
		// an update inserts before the row at the index, which must exist
		assertFalse(sp.andrHashUpdateRow("R", 1, "{\"A\":\"x\"}"));
		assertFalse(sp.andrHashUpdateRow("R", 0, "not json"));
		assertFalse(sp.andrHashUpdateRow("NEW", 0, "{\"A\":\"x\"}"));
		assertEquals(1, sp.andrHashGetCount("R"));
		assertEquals("", sp.andrHashGetRow("R", 1) + sp.andrHashGetItem("R", 0, "NOPE") + sp.andrHashGetItemName("R", 0, "NOPE"));

		// an item for a new key goes into a placeholder row 0
		assertTrue(sp.andrHashAddItem("I", 0, "K", "V"));
		assertEquals(1, sp.andrHashGetCount("I"));
		assertEquals("V", sp.andrHashGetItem("I", 0, "K"));

		// empty rows are left out of the content; nested JSON stays JSON
		sp.andrHashAddContent("N", "[{},{\"L\":[1,2],\"O\":{\"a\":1}}]");
		assertEquals(2, sp.andrHashGetCount("N"));
		assertJson("[{\"L\":[1,2],\"O\":{\"a\":1}}]", sp.andrHashGetContent("N"));
		sp.andrHashAddContent("N", "not json");
		assertEquals(0, sp.andrHashGetCount("N"));

		// a stored row keeps the first element only; text without a row under the name leaves it
		sp.andrSPAddContent("ROW", "{\"ROW\":[{\"A\":\"1\"},{\"A\":\"2\"}]}");
		sp.andrSPAddContent("ROW", "{\"OTHER\":[{\"A\":\"3\"}]}");
		sp.andrSPAddContent("ROW", "{\"ROW\":[]}");
		assertEquals("{\"ROW\":[{\"A\":\"1\"}]}", sp.andrSPGetContent("ROW"));
		// a nested object in the row comes back as its JSON text, inside valid JSON
		sp.andrSPAddContent("ROW", "{\"ROW\":[{\"A\":{\"b\":\"c\"}}]}");
		assertJson("{\"ROW\":[{\"A\":\"{\\\"b\\\":\\\"c\\\"}\"}]}", sp.andrSPGetContent("ROW"));
	}
}
