package com.alrarex.barcode.files;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.alrarex.barcode.conf.Conf;
import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.jalvetor.framework.async.AsyncServerFileDownLoader;
import com.jalvetor.framework.async.testurl;
import com.jalvetor.framework.util.NWNetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wms.WmsStandIn;

/** testurl and the network helpers (NWNetUtil, WvClient's resapp requests, AsyncServerFileDownLoader). */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {

	private static final String FILES = "https://app.example/mbarcodeWeb/files/", NOBODY = "http://127.0.0.5:1/";
	private static final String USER = "https://app.example/mbarcodeWeb/User.mbhk";
	/**
	 * Records every request as a map. The map holds "method", "host" and "path", plus the sent
	 * parameters and, for uploads, "file".
	 */
	private WmsStandIn wms;

	@Before
	public void setUp() throws Exception {
		// Resetting before each test leaves only this test's traffic recorded. The resapp test
		// depends on that when it expects exactly one request.
		wms = WmsStandIn.start();
		wms.reset();
	}

	/**
	 * Joins the named fields of the newest request with single spaces, so keys "method" and
	 * "userid" give "POST 홍길동". A key the request lacks appends "null". At least one request must
	 * be recorded, or index -1 throws.
	 */
	private String lastRequest(String... keys) {
		Map<String, String> req = wms.getRequests().get(wms.getRequests().size() - 1);
		StringBuilder sb = new StringBuilder();
		// The ternary skips the separator before the first value, so the result never has a
		// leading space.
		for (String k : keys) sb.append(sb.length() == 0 ? "" : " ").append(req.get(k));
		return sb.toString();
	}

	@Test
	public void testurlPostsVersionProbeAndPrintsReply() throws Exception {
		// System.out is swapped for a buffer because testurl reports only by printing.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			testurl.main(new String[0]);
		} finally {
			// Restoring in finally keeps a failing call from leaving System.out redirected for the
			// tests that follow.
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		// \R matches any line break. The VERSION value is matched loosely because the reply
		// carries whatever version the server returns. The rest of the reply, including the echoed
		// query, must match exactly.
		assertTrue(printed, printed.matches("111111111111111111111111\\R서버에서 수신: callback\\(\\{\"RETURN_CODE\":200,\"RETURN_MSG\":\"\","
				+ "\"VERSION\":\"[^\"]+\"\\}\\)\\?nowVersion=20160823&serviceFlag=VERSION&deviceId=1111&userid=1234&callback=callback\\R"));
		// The probe is a POST to User.mbhk, and deviceId 1111 reaches the server as a parameter.
		assertEquals("POST app.example /mbarcodeWeb/User.mbhk 1111", lastRequest("method", "host", "path", "deviceId"));
	}

	@Test
	public void httpGetGivesBodyOrErrorText() throws Exception {
		// The name has a space and the body uses CRLF. This shows both the URL handling and how
		// each helper treats line endings.
		wms.putFile("/mbarcodeWeb/files/a b.txt", "line1\r\nline2".getBytes(UTF_8));
		// httpGet reads the body line by line and ends every line with \n. So "line1\r\nline2"
		// comes back as "line1\nline2\n", with CRLF normalised and a final newline added.
		assertEquals("line1\nline2\n", NWNetUtil.httpGet(FILES + "a b.txt").toString());
		// Failures come back as text rather than exceptions. A 404 gives "ERROR" plus the status
		// code, and an unreachable host gives an "ERRORConnection failed; " prefix.
		assertEquals("ERROR404", NWNetUtil.httpGet(FILES + "none.txt").toString());
		assertTrue(NWNetUtil.httpGet(NOBODY).toString().startsWith("ERRORConnection failed; "));
		// httpRequestGet hands back the raw body, CRLF and no trailing newline included, and it
		// returns null when it cannot connect.
		assertEquals("line1\r\nline2", new String(NWNetUtil.httpRequestGet(FILES + "a%20b.txt").readAllBytes(), UTF_8));
		assertNull(NWNetUtil.httpRequestGet(NOBODY));
	}

	@Test
	public void postsSendFormsAndFiles() throws Exception {
		// httpReqRes sends a ready-made query string as the body. The reply comes back with a
		// trailing \n, while a 404 gives a bare "ERROR" with no code.
		String answer = NWNetUtil.httpReqRes(USER, "serviceFlag=VERSION&callback=cb", "POST");
		assertTrue(answer, answer.matches("cb\\(\\{\"RETURN_CODE\":200,.*\"VERSION\":\"[^\"]+\"\\}\\)\n"));
		assertEquals("ERROR", NWNetUtil.httpReqRes(FILES + "none.txt", "a=1", "POST"));

		ArrayList<NameValuePair> form = new ArrayList<>(List.of(new BasicNameValuePair("serviceFlag", "VERSION"),
				new BasicNameValuePair("userid", "홍길동")));
		// The cast to List picks the httpPost overload whose result is read through toString().
		// Passing the ArrayList itself picks the overload that returns a stream.
		String json = NWNetUtil.httpPost(USER, (List<NameValuePair>) form).toString();
		assertTrue(json, json.startsWith("{\"RETURN_CODE\":200,"));
		// The Korean userid reaches the server intact, so the form is sent with a charset that
		// keeps non-ASCII text.
		assertEquals("POST 홍길동", lastRequest("method", "userid"));
		assertEquals(json, new String(NWNetUtil.httpPost(USER, form).readAllBytes(), UTF_8));
		// On connection failure the List overload gives an empty result, while the ArrayList
		// overload gives null.
		assertEquals("", NWNetUtil.httpPost(NOBODY, (List<NameValuePair>) form).toString());
		assertNull(NWNetUtil.httpPost(NOBODY, form));

		// 0xFF, CR and LF are included so that any text-mode handling of the upload would change
		// the bytes the server stores.
		byte[] data = { 1, 2, 3, (byte) 0xFF, '\r', '\n' };
		File f = File.createTempFile("upload", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), data);
		new NWNetUtil().HttpFileUpload("https://app.example/mbarcodeWeb/Upload.mbhk", "", f.getPath());
		assertArrayEquals(data, Files.readAllBytes(Paths.get(lastRequest("file"))));
	}

	@Test
	public void downloadsSaveToBaseFolder() throws Exception {
		Activity main = AppLauncher.start();
		// Clearing the activities started during launch leaves the download's view intent as the
		// only one to inspect later.
		shadowOf(main).clearNextStartedActivities();
		byte[] doc = "%PDF-1.4 doc".getBytes(UTF_8);
		wms.putFile("/mbarcodeWeb/files/doc.pdf", doc);
		File saved = new File(Conf.LOCAL_BASE_PATH, "doc.pdf");
		// Deleting first means the file found afterwards must come from this download.
		saved.delete();
		// On success httpDownloadFile returns LOCAL_BASE_PATH plus the file name. A 404 gives ""
		// and a failed connection gives "ERROR".
		assertEquals(Conf.LOCAL_BASE_PATH + "doc.pdf", NWNetUtil.httpDownloadFile(main, FILES + "doc.pdf"));
		assertArrayEquals(doc, Files.readAllBytes(saved.toPath()));
		assertEquals("", NWNetUtil.httpDownloadFile(main, FILES + "none.pdf"));
		assertEquals("ERROR", NWNetUtil.httpDownloadFile(main, NOBODY + "doc.pdf"));

		// Deleted again so the asynchronous downloader below has to write the file itself.
		saved.delete();
		// The missing file is fetched first. Each task is awaited until FINISHED before the next
		// starts, so the single intent seen below can only come from doc.pdf.
		for (String name : new String[] { "none.pdf", "doc.pdf" }) {
			AsyncServerFileDownLoader task = new AsyncServerFileDownLoader(main);
			task.execute(FILES + name);
			Await.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		}
		Intent view = shadowOf(main).getNextStartedActivity(); // only the file that came down is opened
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.alrarex.barcode.fileprovider/external/mBHK/barcode/doc.pdf", view.getData().toString());
		assertEquals("application/*", view.getType());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
		// No second intent exists, so the 404 download opened nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertArrayEquals(doc, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void resappRequestIsPostedAndItsAnswerServed() throws Exception {
		AppLauncher.start();
		// The client installed on the main webview decides which page requests the app answers
		// itself.
		WebViewClient client = shadowOf(BaseFragment.main_webview).getWebViewClient();
		wms.putFile("/mbarcodeWeb/files/part.html", "<b>part</b>".getBytes(UTF_8));
		WebResourceResponse res = client.shouldInterceptRequest(BaseFragment.main_webview,
				FILES + "part.html?resapp=true&P_WAREKY=W100&P_EXPR=a=b&=x&flag");
		// The intercepted answer is the server's body, labelled text/html with utf-8 encoding.
		assertEquals("text/html utf-8 <b>part</b>", res.getMimeType() + " " + res.getEncoding() + " " + new String(res.getData().readAllBytes(), UTF_8));
		// the URL's parameters went as a form: a later '=' stays in the value, pairs without a name or '=' are dropped
		assertEquals("POST /mbarcodeWeb/files/part.html true W100 a=b", lastRequest("method", "path", "resapp", "P_WAREKY", "P_EXPR"));
		// Exactly these six keys were recorded, so the nameless pair and the bare word never
		// reached the server.
		assertEquals(Set.of("method", "path", "host", "resapp", "P_WAREKY", "P_EXPR"),
				wms.getRequests().get(0).keySet());
		// Without resapp=true the client returns null and sends nothing, so the request count
		// stays at 1.
		assertNull(client.shouldInterceptRequest(BaseFragment.main_webview, FILES + "part.html?a=1"));
		assertEquals(1, wms.getRequests().size());
		// A URL with a second '?' yields no parameters at all.
		assertTrue(NWNetUtil.splitParameter("https://app.example/p?a=1?resapp=true").isEmpty());
	}
}
