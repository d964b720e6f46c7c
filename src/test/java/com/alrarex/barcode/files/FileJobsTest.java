package com.alrarex.barcode.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.alrarex.barcode.activiry.MainActivity;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.conf.Conf;
import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.NativeProxy;
import com.alrarex.barcode.proxy.UserProxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import wms.WmsStandIn;

/** The page's file jobs through nativeProxy / userProxy on the main webview, against the WMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

	/**
	 * Fixed bytes used as file contents and compared byte for byte after each round trip.
	 */
	private static final byte[] DATA = { (byte) 0xFF, (byte) 0xD8, 'j', 'p', 'g', 0, 1 };
	private WmsStandIn wms;
	private Activity main;
	private NativeProxy nativeProxy;
	private UserProxy userProxy;

	@Before
	public void setUp() throws Exception {
		wms = WmsStandIn.start();
		// Clearing recorded requests makes getRequests().get(0) this test's first request.
		wms.reset();
		// Conf fixed its paths once for the JVM; the device's storage is where they point, as on a phone
		ShadowEnvironment.setExternalStorageDirectory(
				Paths.get(Conf.LOCAL_BASE_PATH.substring(0, Conf.LOCAL_BASE_PATH.length() - Conf.LOCAL_BASE_STR.length())));
		main = AppLauncher.start();
		// Drops the launch intents, so getNextStartedActivity later returns what the job itself
		// started.
		shadowOf(main).clearNextStartedActivities();
		nativeProxy = (NativeProxy) AppLauncher.bridges(BaseFragment.main_webview).get("nativeProxy");
		userProxy = (UserProxy) AppLauncher.bridges(BaseFragment.main_webview).get("userProxy");
	}

	private static File write(String path, byte[] data) throws Exception {
		File f = new File(path);
		// Creates missing parent folders; the written path comes back as a File so callers can
		// take getPath.
		f.getParentFile().mkdirs();
		return Files.write(f.toPath(), data).toFile();
	}

	/** Runs a page call and returns the next fileUploadFinish answer it loads into the page. */
	private static String uploadFinish(Runnable call) throws InterruptedException {
		String before = shadowOf(BaseFragment.main_webview).getLastLoadedUrl();
		call.run();
		// Compared by reference, because each answer is a new String; an answer equal in text to
		// the previous one still ends the wait.
		Await.until(() -> shadowOf(BaseFragment.main_webview).getLastLoadedUrl() != before); // a new string each time
		return shadowOf(BaseFragment.main_webview).getLastLoadedUrl();
	}

	@Test
	public void signImageReadsAsBase64() throws Exception {
		write(Conf.LOCAL_BASE_IMG_SIGN + "sign.jpg", DATA);
		assertEquals(Base64.getEncoder().encodeToString(DATA), nativeProxy.andrReadFileStream("SIGN", "sign.jpg"));
		// A file that is not there reads as an empty string, not an error.
		assertEquals("", nativeProxy.andrReadFileStream("SIGN", "none.jpg"));
	}

	@Test
	public void fileUploadReachesServerAndTellsPage() throws Exception {
		File held = new File(wms.getUploadDir(), "SIGN/sign.jpg");
		// Removes the server copy from an earlier run, so the byte check below reads this upload.
		held.delete();
		write(Conf.LOCAL_BASE_IMG_SIGN + "sign.jpg", DATA);
		// This static is what the upload sends as user_id.
		UserInfo.LOGIN_USER_ID = "kim01";
		assertEquals("javascript:$.fn.fileUploadFinish('http200');",
				uploadFinish(() -> nativeProxy.andrFileUpload(Conf.LOCAL_BASE_IMG_SIGN, "SIGN", "sign.jpg")));
		assertArrayEquals(DATA, Files.readAllBytes(held.toPath()));
		Map<String, String> req = wms.getRequests().get(0);
		assertEquals("/mbarcodeWeb/Upload.mbhk", req.get("path"));
		assertEquals("SIGN", req.get("serviceFlag"));
		assertEquals("sign.jpg", req.get("fileNames"));
		assertEquals("kim01", req.get("user_id"));
	}

	@Test
	public void fileUploadOfMissingOrRefusedFileGivesItsMessage() throws Exception {
		assertEquals("javascript:$.fn.fileUploadFinish('error: [none.jpg]파일이 존재하지 않습니다.');",
				uploadFinish(() -> nativeProxy.andrFileUpload(Conf.LOCAL_BASE_IMG_SIGN, "SIGN", "none.jpg")));
		// A missing file is reported with its name in brackets, and no request reaches the server.
		assertTrue(wms.getRequests().isEmpty());

		// an empty file goes as an empty file part, which the server refuses
		write(Conf.LOCAL_BASE_IMG_SIGN + "empty.jpg", new byte[0]);
		// The server's refusal text is passed through to the page unchanged.
		assertEquals("javascript:$.fn.fileUploadFinish('ERROR: no file part');",
				uploadFinish(() -> nativeProxy.andrFileUpload(Conf.LOCAL_BASE_IMG_SIGN, "SIGN", "empty.jpg")));
	}

	@Test
	public void logUploadAndFileArrayCheck() throws Exception {
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-1234-5678");
		// "false" comes back while no log file is named after the phone's line number.
		assertEquals("false", nativeProxy.andrLogFileUpload());
		byte[] log = "log line".getBytes(StandardCharsets.UTF_8);
		// The log file is named after the line number with its dashes removed; the server stores
		// it under LOG with a BARCODE_LOG_ prefix.
		write(Conf.LOCAL_BASE_LOG + "01012345678.txt", log);
		assertEquals("javascript:$.fn.fileUploadFinish('http200');",
				uploadFinish(() -> assertEquals("true", nativeProxy.andrLogFileUpload())));
		assertArrayEquals(log, Files.readAllBytes(new File(wms.getUploadDir(), "LOG/BARCODE_LOG_01012345678.txt").toPath()));

		String a = write(Conf.LOCAL_DB_PATH + "a.db", DATA).getPath(), b = write(Conf.LOCAL_DB_PATH + "b.db", DATA).getPath();
		// Paths are joined with '^'; the trailing '^' adds no entry, since the answer is http200
		// with an empty second argument.
		assertEquals("javascript:$.fn.fileUploadFinish('http200', '');",
				uploadFinish(() -> nativeProxy.andrFileUploadArray(a + "^" + b + "^", "DB", "user1")));
		// With one of three files missing, the answer is '900' and the second argument is a single
		// '|'.
		assertEquals("javascript:$.fn.fileUploadFinish('900', '|');",
				uploadFinish(() -> nativeProxy.andrFileUploadArray(a + "^" + Conf.LOCAL_DB_PATH + "none.db^" + b, "DB", "user1")));
	}

	@Test
	public void fileDownloadQueuesToAppFolderAndOpensDownloads() throws Exception {
		nativeProxy.andrFileDownloader("https://app.example/mbarcodeWeb/files/manual.pdf?v=2");
		ShadowDownloadManager dm = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, dm.getRequestCount());
		DownloadManager.Request req = dm.getRequest(0);
		assertEquals("https://app.example/mbarcodeWeb/files/manual.pdf?v=2", shadowOf(req).getUri().toString());
		// The saved name is the URL's last path segment without its query, placed under
		// mBHK/barcode in the public Downloads folder.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mBHK/barcode/manual.pdf"),
				new File(shadowOf(req).getDestination().getPath()));
		// After the request is queued, the system downloads view is opened.
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void appUpgradeDownloadsApkAndStartsInstall() throws Exception {
		new File(Conf.LOCAL_BASE_PATH, "Barcode.apk").delete();
		byte[] apk = "PK apk".getBytes(StandardCharsets.UTF_8);
		// The served file is deleted in finally so later tests find no APK on the server.
		File served = wms.putFile("/mbarcodeWeb/apk/Barcode.apk", apk);
		try {
			nativeProxy.andrAppUpgrade();
			// The upgrade ends by finishing the activity, which serves as the completion signal.
			Await.until(main::isFinishing);
		} finally {
			served.delete();
		}
		// The first request is the version check, a POST with serviceFlag VERSION carrying the
		// app's current version.
		Map<String, String> version = wms.getRequests().get(0);
		assertEquals("POST server.example /mbarcodeWeb/User.mbhk VERSION 250916.01", String.join(" ", version.get("method"),
				version.get("host"), version.get("path"), version.get("serviceFlag"), version.get("nowVersion")));
		assertArrayEquals(apk, Files.readAllBytes(new File(Conf.LOCAL_BASE_PATH, "Barcode.apk").toPath()));
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// The APK is handed to the installer as a FileProvider content URI, with only the read
		// grant flag set.
		assertEquals("content://com.alrarex.barcode.fileprovider/external/mBHK/barcode/Barcode.apk", install.getData().toString());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
	}

	@Test
	public void appUpgradeWithoutApkStartsMainAgain() throws Exception {
		new File(Conf.LOCAL_BASE_PATH, "Barcode.apk").delete();
		nativeProxy.andrAppUpgrade();
		Await.until(main::isFinishing);
		// With no APK on the server, MainActivity is started again and no file is written.
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new File(Conf.LOCAL_BASE_PATH, "Barcode.apk").exists());
	}

	@Test
	public void appUpgradeOfUpToDateAppStartsMainAgain() throws Exception {
		new File(Conf.LOCAL_BASE_PATH, "Barcode.apk").delete();
		// With the app's version equal to the server's, the served file is not fetched.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "250916.02"; // the server's
		File served = wms.putFile("/mbarcodeWeb/apk/Barcode.apk", DATA);
		try {
			nativeProxy.andrAppUpgrade();
			Await.until(main::isFinishing);
		} finally {
			served.delete();
		}
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new File(Conf.LOCAL_BASE_PATH, "Barcode.apk").exists());
	}

	@Test
	public void stampDownloadAndDate() throws Exception {
		new File(Conf.LOCAL_BASE_PATH, "stampUpdateDate.txt").delete();
		new File(Conf.LOCAL_BASE_PATH, "stamp01.bmp").delete();
		// the stamp is asked for by its own name in the server folder
		File served = wms.putFile("/mbarcodeWeb/apk/stamp01.bmp", DATA);
		try {
			// Before any date is stored, a fixed default date comes back; a successful download
			// answers with an empty string.
			assertEquals("19000101000000", userProxy.andrGetStampDate("stamp01.bmp"));
			assertEquals("", userProxy.andrDownloadStampBmp("stamp01.bmp"));
		} finally {
			served.delete();
		}
		assertArrayEquals(DATA, Files.readAllBytes(new File(Conf.LOCAL_BASE_PATH, "stamp01.bmp").toPath()));
		// The download alone does not change the stored date; only andrSetStampDate does.
		assertEquals("19000101000000", userProxy.andrGetStampDate("stamp01.bmp"));
		userProxy.andrSetStampDate("20250916101500");
		assertEquals("20250916101500", userProxy.andrGetStampDate("stamp01.bmp"));
	}

	@Test
	public void stampDownloadFailuresAndNamesOutsideBaseFolder() throws Exception {
		assertEquals("Stamp 다운로드 실패", userProxy.andrDownloadStampBmp("none.bmp"));
		// A missing stamp costs one request and returns the failure message.
		assertEquals(1, wms.getRequests().size());
		write(Conf.LOCAL_BASE_PATH + "../outside.bmp", DATA);
		assertEquals("Stamp 다운로드 실패", userProxy.andrDownloadStampBmp("../outside.bmp"));
		// A name climbing out of the base folder is refused before any request, even though that
		// file exists.
		assertEquals(1, wms.getRequests().size());
		userProxy.andrSetStampDate("20250916101500");
		// Such a name reads the default date even after a date has been set.
		assertEquals("19000101000000", userProxy.andrGetStampDate("../outside.bmp"));
	}
}
