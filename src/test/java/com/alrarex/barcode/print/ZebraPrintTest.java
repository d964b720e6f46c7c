package com.alrarex.barcode.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.ZplBarcodePrintProxy;
import com.alrarex.barcode.proxy.ZplBarcodePrintProxy_bak;
import com.zebra.standin.StandInPrinter;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Zebra labels over TCP, through both print proxies, against a stand-in printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ZebraPrintTest {

	/**
	 * One label row as the page sends it. Tests build JSON arrays from it, for example a second
	 * row that differs only in zhkbcd1dBcd.
	 */
	private static final String ROW = "{\"zsize\":\"205/55R16\",\"zply\":\"91V\",\"ztype\":\"K435\",\"zeanMcode\":\"E1\","
			+ "\"zeanBcdno\":\"8808563401234\",\"zproductGuideQrcd\":\"https://q.example/1\",\"zhkbcdMcode\":\"M1\","
			+ "\"zhkbcd1dBcd\":\"1D-1\",\"zhkbcdDmx\":\"DMX-1\",\"zkccDate\":\"2025.09\",\"zkccCd\":\"KC1\"}";

	private Activity activity;
	private StandInPrinter printer;
	private ZplBarcodePrintProxy proxy;

	@Before
	public void setUp() throws Exception {
		activity = AppLauncher.start();
		proxy = (ZplBarcodePrintProxy) AppLauncher.bridges(BaseFragment.main_webview).get("zplBarcodePrintProxy");
		printer = new StandInPrinter(0);
	}

	@After
	public void tearDown() throws Exception {
		printer.close();
	}

	/** Calls the bridge as the page does; returns what it hands back to the page (bounded wait). */
	private String print(String port, String rows, String mcode) throws Exception {
		// Blanking the WebView first stops a reply from an earlier call from being read as this
		// call's reply.
		BaseFragment.main_webview.loadUrl("about:blank");
		proxy.zplPrintBarcode("127.0.0.1", port, "1120", rows, mcode);
		// Polls for up to 10 s of wall time, running the main looper every 20 ms round so that a
		// reply posted to the main thread reaches the WebView.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			String url = shadowOf(BaseFragment.main_webview).getLastLoadedUrl();
			if (url.startsWith("javascript:returnZplBarcodePrintMessage('")) {
				// Strips the 41-character prefix and the trailing "')". For example,
				// javascript:returnZplBarcodePrintMessage('SUCCESS') gives SUCCESS.
				return url.substring(41, url.length() - 2);
			}
		}
		return "no answer";
	}

	/** True once no print thread is left running (bounded wait). */
	private static boolean printThreadsEnd() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Matches any thread whose stack text contains PrintProxy, which covers both
			// ZplBarcodePrintProxy and ZplBarcodePrintProxy_bak.
			if (Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("PrintProxy"))) return true;
		}
		return false;
	}

	private String port() {
		return String.valueOf(printer.getPort());
	}

	@Test
	public void printsOneZplLabelPerRowAndReportsSuccess() throws Exception {
		assertEquals("SUCCESS", print(port(), "[" + ROW + "," + ROW.replace("1D-1", "1D-2") + "]", "false"));
		assertTrue(printer.waitForJobs(1, 10000));
		String job = printer.getJobs().get(0);
		// Counts the ^XA label starts. With limit -1, n occurrences split into n+1 pieces, so two
		// rows sent in one job give 2.
		assertEquals(2, job.split("\\^XA", -1).length - 1);
		assertTrue(job.startsWith("^XA^POI^CWA,E:HANKOOKTTFBOLD.TTF^FS^FO625,35^A1RB120,120^FD205/55R16^FS^FO510,35^A1RB70,70^FD91V^FS"));
		assertTrue(job.contains("^FO310,200^A1RB37,37^FDM1^FS^FO195,205^BY2.5^BCR,110,N,N^FD1D-1^FS^FO195,660^BXR,9,200^FDDMX-1^FS"
				+ "^FO70,95^A1RB15,15^FD2025.09^FS^FO30,95^A1RB15,15^FDKC1^FS^XZ^XA"));
		assertTrue(job.contains("^FDQA,https://q.example/1^FS") && job.endsWith("^FD1D-2^FS^FO195,660^BXR,9,200^FDDMX-1^FS"
				+ "^FO70,95^A1RB15,15^FD2025.09^FS^FO30,95^A1RB15,15^FDKC1^FS^XZ"));
		// a plant with no layout of its own prints no "null" text
		proxy.zplPrintBarcode("127.0.0.1", port(), "2110", "[" + ROW + "]", "false");
		assertTrue(printer.waitForJobs(2, 10000));
		// Plant 2110 gets only the Product Guide line: none of 1120's fields or the row's values
		// are printed.
		assertEquals("^XA^POI^CWA,E:HANKOOKTTFBOLD.TTF^FS^FO325,32^A1RB20,20^FDProduct Guide^FS^XZ", printer.getJobs().get(1));
		assertTrue(printThreadsEnd());
	}

	@Test
	public void mcodeLabelsCarryTheCodeAsTextAndCpclPrintersGetTheTestLabel() throws Exception {
		// With mcode "true", the M code is printed as text and neither a ^BC barcode nor a ^BX
		// data matrix is drawn.
		assertEquals("SUCCESS", print(port(), "[" + ROW + "]", "true"));
		assertTrue(printer.waitForJobs(1, 10000));
		String job = printer.getJobs().get(0);
		assertTrue(job.contains("^FO240,235^A1RB45,45^FDActual Code : M1^FS^FO70,95"));
		assertFalse(job.contains("^BC") || job.contains("^BX"));

		// A printer that reports line_print gets a fixed CPCL test label instead of the rows.
		printer.setLanguage("line_print");
		assertEquals("SUCCESS", print(port(), "[" + ROW + "]", "false"));
		assertTrue(printer.waitForJobs(2, 10000));
		assertEquals("! 0 200 200 406 1\r\nON-FEED IGNORE\r\nBOX 20 20 380 380 8\r\nT 0 6 137 177 TEST\r\nPRINT\r\n", printer.getJobs().get(1));
	}

	@Test
	public void refusesBadRequestsAndUnreachableOrUnknownPrinters() throws Exception {
		// Each refusal comes back as the page message: an empty array, a non-numeric port, an
		// unsupported language, then a closed port. No job reaches the printer in any of these
		// cases.
		assertEquals("No Data", print(port(), "[]", "false"));
		assertEquals("Port Number Is Invalid", print("91a0", "[" + ROW + "]", "false"));
		printer.setLanguage("epl");
		assertEquals("Unknown Printer Language", print(port(), "[" + ROW + "]", "false"));
		// The port is saved before close so the last request targets the address that has just
		// been shut.
		String closed = port();
		printer.close();
		assertEquals("Comm Error! Disconnecting", print(closed, "[" + ROW + "]", "false"));
		assertTrue(printer.getJobs().isEmpty());
	}

	@Test
	public void refusesWhileHeadOpenPaperOutOrPaused() throws Exception {
		// With both faults set, head open is reported first. Clearing it reveals paper out, and
		// then paused.
		printer.setHeadOpen(true);
		printer.setPaperOut(true);
		assertEquals("The head is open.", print(port(), "[" + ROW + "]", "false"));
		printer.setHeadOpen(false);
		assertEquals("The paper is out.", print(port(), "[" + ROW + "]", "false"));
		printer.setPaperOut(false);
		printer.setPaused(true);
		assertEquals("The printer is paused.", print(port(), "[" + ROW + "]", "false"));
		assertTrue(printer.getJobs().isEmpty());
	}

	@Test
	public void olderProxyPrintsHexEscapedFieldDataAndToastsEachStep() throws Exception {
		ZplBarcodePrintProxy_bak bak = new ZplBarcodePrintProxy_bak(activity, BaseFragment.main_webview);
		// Values containing ^, ~ and _ test the escaping: under ^FH they are sent as _5E, _7E and
		// _5F.
		String rows = "[{\"zsize\":\"A^B\",\"ztype\":\"x~y_z\",\"zhkbcd1dBcd\":\"1D-1\"}]";
		bak.zplPrintBarcode("127.0.0.1", port(), "1120", rows);
		// a second request while the first job is still on its connection
		Thread.sleep(500);
		bak.zplPrintBarcode("127.0.0.1", port(), "1120", rows);
		assertTrue(printer.waitForJobs(2, 10000));
		String label = "^XA^POI^FO650,80^A1RB80,80^FH^FDA_5EB^FS^FO380,80^A1RB80,80^FH^FDx_7Ey_5Fz^FS"
				+ "^FO335,35^A1RB20,20^FDProduct Guide^FS^FO190,220^BY2.2^BCR,120,N,N^FH^FD1D-1^FS^XZ";
		// Both calls print the same label, so the second request was neither dropped nor merged
		// with the first.
		assertEquals(Arrays.asList(label, label), printer.getJobs());
		assertTrue(printThreadsEnd());
		// Polls for up to 10 s until Not Connected is the latest toast; the earlier step toasts
		// are checked with showedToast below.
		for (long end = System.currentTimeMillis() + 10000; !"Not Connected".equals(ShadowToast.getTextOfLatestToast())
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertEquals("Not Connected", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("Printer Language ZPL") && ShadowToast.showedToast("Sending Data"));
	}
}
