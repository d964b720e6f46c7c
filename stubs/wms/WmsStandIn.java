// Stand-in for the company's WMS server (app.example, server.example, app-server.example, mbarcode.example,
// barcode-server.example): HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, with the /mbarcodeWeb endpoints
// the app calls, working from wms-data.json and keeping what clients send.
package wms;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WmsStandIn {

	public static final String HOSTS = "app.example,server.example,app-server.example,mbarcode.example,barcode-server.example";

	/** This class loader's view of the running stand-in. */
	private static WmsStandIn running;

	private final Gson gson = new Gson();
	private final Map<String, Object> state;
	private final File filesDir;
	private final List<Map<String, String>> writes;
	private final List<Map<String, String>> requests;
	/** What the data file holds; only the copy that serves reads it. */
	private Data data;

	private static class Data {
		String version;
		/** table name -> rows (column -> value) */
		Map<String, List<Map<String, String>>> masters;
		/** warehouse -> shipment -> rows {MCODE, QTY} */
		Map<String, Map<String, List<Map<String, String>>>> shipments;
	}

	@SuppressWarnings("unchecked")
	private WmsStandIn(Map<String, Object> state) {
		this.state = state;
		this.filesDir = (File) state.get("files");
		this.writes = (List<Map<String, String>>) state.get("writes");
		this.requests = (List<Map<String, String>>) state.get("requests");
	}

	/**
	 * Robolectric loads this class again in each sandbox, so the servers and what clients sent live in one
	 * map of JDK types, kept for the whole JVM in the platform MBean server.
	 */
	public interface StateMBean {
		Map<String, Object> getState();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> state(MBeanServer mbs, File filesDir) throws Exception {
		ObjectName name = new ObjectName("wms:type=WmsStandIn");
		if (!mbs.isRegistered(name)) {
			Map<String, Object> m = new ConcurrentHashMap<>();
			m.put("files", filesDir);
			m.put("writes", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
			m.put("requests", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
			mbs.registerMBean(new StandardMBean((StateMBean) () -> m, StateMBean.class), name);
		}
		return (Map<String, Object>) mbs.getAttribute(name, "State");
	}

	/** Starts with the data file and files folder from wms.data / wms.files, or their defaults. */
	public static WmsStandIn start() throws Exception {
		return start(new File(System.getProperty("wms.data", "stubs/wms/wms-data.json")),
				new File(System.getProperty("wms.files", "target/wms-files")));
	}

	/**
	 * Binds 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP). While it runs, a later call (from any class loader)
	 * returns a view of the running one, sharing its writes, requests and files folder.
	 */
	public static WmsStandIn start(File dataFile, File filesDir) throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		synchronized (mbs) {
			Map<String, Object> st = state(mbs, filesDir);
			if (running == null || running.state != st) running = new WmsStandIn(st);
			if (st.containsKey("https")) return running;
			WmsStandIn s = running;
			s.data = s.gson.fromJson(Files.readString(dataFile.toPath()), Data.class);
			s.filesDir.mkdirs();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("wms.bind", "127.0.0.1"), 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			HttpServer http = HttpServer.create(new InetSocketAddress(System.getProperty("wms.bind", "127.0.0.1"), 80), 0);
			for (HttpServer srv : new HttpServer[] { https, http }) {
				srv.createContext("/", s::handle);
				srv.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "wms-stand-in");
					t.setDaemon(true);
					return t;
				}));
				srv.start();
			}
			st.put("https", https);
			st.put("http", http);
			return s;
		}
	}

	/** Stops the servers and forgets what clients sent. */
	public static void stop() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		synchronized (mbs) {
			ObjectName name = new ObjectName("wms:type=WmsStandIn");
			if (!mbs.isRegistered(name)) return;
			Map<String, Object> st = state(mbs, null);
			for (String k : new String[] { "https", "http" })
				if (st.get(k) != null) ((HttpServer) st.get(k)).stop(0);
			mbs.unregisterMBean(name);
			running = null;
		}
	}

	/**
	 * Key from the keystore at wms.keystore (password wms.keystore.password). When that file is missing it is
	 * made with keytool, and so is the trust store named by javax.net.ssl.trustStore when that one is missing.
	 */
	private static SSLContext sslContext() throws Exception {
		String ks = System.getProperty("wms.keystore", "target/wms.jks");
		char[] pw = System.getProperty("wms.keystore.password", "changeit").toCharArray();
		String pass = new String(pw), keytool = System.getProperty("java.home") + "/bin/keytool";
		if (!new File(ks).exists()) {
			new File(ks).getAbsoluteFile().getParentFile().mkdirs();
			run(keytool, "-genkeypair", "-alias", "wms", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=app.example", "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:") + ",ip:127.0.0.1",
					"-keystore", ks, "-storepass", pass, "-keypass", pass);
		}
		String ts = System.getProperty("javax.net.ssl.trustStore");
		if (ts != null && !new File(ts).exists()) {
			File cer = new File(ks + ".cer");
			run(keytool, "-exportcert", "-alias", "wms", "-keystore", ks, "-storepass", pass, "-file", cer.getPath());
			run(keytool, "-importcert", "-noprompt", "-alias", "wms", "-file", cer.getPath(), "-keystore", ts,
					"-storetype", "JKS", "-storepass", System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
		}
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
	}

	// ---- what clients sent, for tests ----

	/** RFID writes: WAREKY, SHIPMENT, TID, BARCODE, MCODE, USERID, LANGKY, IPADDR, MCADDR. */
	public List<Map<String, String>> getWrites() {
		synchronized (writes) { return new ArrayList<>(writes); }
	}

	/** Every request: "method", "path", "host" plus its query and form parameters. */
	public List<Map<String, String>> getRequests() {
		synchronized (requests) { return new ArrayList<>(requests); }
	}

	public void reset() {
		writes.clear();
		requests.clear();
	}

	/** Where uploads land: filesDir/upload/&lt;upload_type&gt;/&lt;file name&gt;. */
	public File getUploadDir() {
		return new File(filesDir, "upload");
	}

	/** Puts a file to serve at the URL path, e.g. "/mbarcodeWeb/apk/Barcode.apk". */
	public File putFile(String urlPath, byte[] data) throws IOException {
		File f = new File(filesDir, urlPath);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	// ---- endpoints ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> p = new LinkedHashMap<>();
			p.put("method", ex.getRequestMethod());
			p.put("path", path);
			p.put("host", ex.getRequestHeaders().getFirst("Host"));
			parseForm(ex.getRequestURI().getRawQuery(), p);
			File file = null;
			if (type.startsWith("multipart/form-data")) file = parseMultipart(body, type, p);
			else parseForm(new String(body, StandardCharsets.UTF_8), p);
			requests.add(p);
			String flag = String.valueOf(p.get("serviceFlag"));

			if (path.equals("/mbarcodeWeb/OutBound.mbhk")) {
				if (flag.equals("GET_MCODE")) json(ex, getMcode(p));
				else if (flag.equals("RFID_SCANDATA_V01")) json(ex, scanData(p));
				else if (flag.equals("RFID_PROC_V01")) json(ex, proc(p));
				else json(ex, result(400, "unknown serviceFlag " + flag));
			} else if (path.equals("/mbarcodeWeb/Upload.mbhk") && type.startsWith("multipart/form-data")) {
				if (file == null) send(ex, 200, "text/plain", "ERROR: no file part".getBytes());
				else send(ex, 200, "text/plain", "OK".getBytes());
			} else if (path.equals("/mbarcodeWeb/Upload.mbhk") && flag.equals("REQ_SYNCMASTER_V01")) {
				json(ex, syncMaster(p));
			} else if (path.equals("/mbarcodeWeb/User.mbhk") && flag.equals("VERSION")) {
				Map<String, Object> r = result(200, "");
				r.put("VERSION", data.version);
				String cb = p.get("callback"), out = gson.toJson(r);
				send(ex, 200, "application/json; charset=UTF-8",
						(cb == null || cb.isEmpty() ? out : cb + "(" + out + ")").getBytes(StandardCharsets.UTF_8));
			} else {
				File f = new File(filesDir, path).getCanonicalFile();
				if (f.isFile() && f.getPath().startsWith(filesDir.getCanonicalPath()))
					send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				else send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Map<String, Object> getMcode(Map<String, String> p) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> row : data.masters.getOrDefault("SKU_MASTER", List.of()))
			if (row.get("BARCODE") != null && row.get("BARCODE").equals(p.get("P_SCAN01")))
				list.add(Map.of("SKUKEY", row.get("SKUKEY")));
		if (list.isEmpty()) return result(404, "등록되지 않은 바코드입니다: " + p.get("P_SCAN01"));
		Map<String, Object> r = result(200, "");
		r.put("LIST", list);
		return r;
	}

	private Map<String, Object> scanData(Map<String, String> p) {
		List<Map<String, String>> rows = shipment(p);
		if (rows == null) return result(404, "출고번호가 없습니다: " + p.get("P_SCAN01"));
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> row : rows) {
			Map<String, String> item = new LinkedHashMap<>();
			item.put("MCODE", row.get("MCODE"));
			item.put("QTY", row.get("QTY"));
			item.put("WRITE_CNT", String.valueOf(writeCount(p.get("P_WAREKY"), p.get("P_SCAN01"), row.get("MCODE"))));
			list.add(item);
		}
		Map<String, Object> r = result(200, "");
		r.put("LIST", list);
		return r;
	}

	private Map<String, Object> proc(Map<String, String> p) {
		List<Map<String, String>> rows = shipment(p);
		if (rows == null) return result(404, "출고번호가 없습니다: " + p.get("P_SCAN01"));
		if (rows.stream().noneMatch(r -> String.valueOf(r.get("MCODE")).equals(p.get("P_SCAN04"))))
			return result(404, "출고에 없는 MCODE입니다: " + p.get("P_SCAN04"));
		Map<String, String> w = new LinkedHashMap<>();
		for (String[] k : new String[][] { { "WAREKY", "P_WAREKY" }, { "SHIPMENT", "P_SCAN01" }, { "TID", "P_SCAN02" },
				{ "BARCODE", "P_SCAN03" }, { "MCODE", "P_SCAN04" }, { "USERID", "P_USERID" }, { "LANGKY", "P_LANGKY" },
				{ "IPADDR", "P_IPADDR" }, { "MCADDR", "P_MCADDR" } })
			w.put(k[0], p.get(k[1]));
		writes.add(w);
		return result(200, "");
	}

	private List<Map<String, String>> shipment(Map<String, String> p) {
		Map<String, List<Map<String, String>>> wh = data.shipments.get(p.get("P_WAREKY"));
		return wh == null ? null : wh.get(p.get("P_SCAN01"));
	}

	private int writeCount(String wareky, String shipment, String mcode) {
		int n = 0;
		synchronized (writes) {
			for (Map<String, String> w : writes)
				if (Arrays.asList(wareky, shipment, mcode).equals(Arrays.asList(w.get("WAREKY"), w.get("SHIPMENT"), w.get("MCODE")))) n++;
		}
		return n;
	}

	private Map<String, Object> syncMaster(Map<String, String> p) {
		String table = p.get("tableName");
		List<Map<String, String>> rows = table == null ? null : data.masters.get(table);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("RETURN_CODE", rows == null ? "404" : "200");
		r.put("RETURN_MSG", rows == null ? "없는 테이블입니다: " + table : "");
		r.put("NAME", table);
		r.put("RES_MDATA", rows == null ? List.of() : rows);
		return r;
	}

	private static Map<String, Object> result(int code, String msg) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("RETURN_CODE", code);
		r.put("RETURN_MSG", msg);
		return r;
	}

	// ---- plumbing ----

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Puts text fields into the map and saves the first non-empty file part under upload/&lt;upload_type&gt;/; returns it. */
	private File parseMultipart(byte[] body, String type, Map<String, String> into) throws IOException {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find()) return null;
		String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes are byte offsets
		String delim = "--" + bm.group(1);
		File saved = null;
		int at = all.indexOf(delim);
		while (at >= 0) {
			int start = at + delim.length();
			if (all.startsWith("--", start)) break;
			int next = all.indexOf("\r\n" + delim, start);
			if (next < 0) break;
			String part = all.substring(start, next);
			int hdrEnd = part.indexOf("\r\n\r\n");
			if (hdrEnd >= 0) {
				String headers = part.substring(0, hdrEnd);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				int dataStart = start + hdrEnd + 4;
				// an empty file part is no file, as a form whose file field was left empty sends it
				if (fn.find() && saved == null && next > dataStart) {
					String base = new File(fn.group(1).replace('\\', '/')).getName();
					File dir = new File(getUploadDir(), new File(String.valueOf(into.get("upload_type"))).getName());
					dir.mkdirs();
					saved = new File(dir, base.isEmpty() ? "upload.bin" : base);
					Files.write(saved.toPath(), Arrays.copyOfRange(body, dataStart, next));
					into.put("file", saved.getPath());
				} else if (name.find()) {
					into.put(name.group(1), new String(body, dataStart, next - dataStart, StandardCharsets.UTF_8));
				}
			}
			at = next + 2;
		}
		return saved;
	}

	private void json(HttpExchange ex, Object o) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	/** By hand: java -cp ... wms.WmsStandIn [data file] [files folder] */
	public static void main(String[] args) throws Exception {
		WmsStandIn s = start(new File(args.length > 0 ? args[0] : System.getProperty("wms.data", "stubs/wms/wms-data.json")),
				new File(args.length > 1 ? args[1] : System.getProperty("wms.files", "target/wms-files")));
		System.out.println("WMS stand-in on https://127.0.0.1:443 and http://127.0.0.1:80, files in " + s.filesDir.getAbsolutePath());
	}
}
