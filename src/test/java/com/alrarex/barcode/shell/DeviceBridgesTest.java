/*
 * Checks the JavaScript bridges the main activity exposes to its pages; each bridge is fetched by
 * name with bridge after start. setUp fills in the handset's telephony details, Wi-Fi MAC and
 * siren media before start, so userProxy can report them and the error sound proxy can play them.
 * Each test calls bridge methods directly, or some of them through page, and checks the Android
 * effect. The effects covered are started intents, view visibility, vibration, media players,
 * toasts, logs, SMS, network state and process exit.
 */
package com.alrarex.barcode.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.*;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrarex.barcode.R;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.conf.Conf;
import com.alrarex.barcode.proxy.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** baseProxy, userProxy, vibration and error sounds, nativeProxy. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBridgesTest extends ShellCase {
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// the handset: its SIM, line and Wi-Fi adapter, and the app's siren sounds
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The number is given in international form; userProxy reports it as 01012345678 below.
		shadowOf(tel).setLine1Number("+82 10-1234-5678");
		shadowOf(tel).setSimOperatorName("SKT");
		shadowOf(tel).setNetworkCountryIso("kr");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("AA:BB:CC:00:11:22");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Collects every MediaPlayer in creation order, so players.get(0) is the first sound a
		// test plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Each siren gets media info of 1000 ms with no preparation delay so its player can
		// prepare and play.
		for (int raw : new int[]{R.raw.siren1, R.raw.siren2, R.raw.siren3, R.raw.siren4})
			ShadowMediaPlayer.addMediaInfo(siren(raw), new ShadowMediaPlayer.MediaInfo(1000, 0));
		start();
	}

	private static DataSource siren(int raw) {
		return DataSource.toDataSource("android.resource://com.alrarex.barcode/" + raw);
	}

	private static String logged(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Returns the latest message for the tag; the lookup throws when the tag has no log at
		// all.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void baseProxyUninstallHeaderFlagAndRightButton() throws Exception {
		Object base = bridge("baseProxy");
		// uninstall starts ACTION_DELETE for the app's own package.
		ReflectionHelpers.callInstanceMethod(base, "uninstall");
		Intent del = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals(Uri.parse("package:com.alrarex.barcode"), del.getData());

		((MenuProxy) bridge("menuProxy")).andrWebviewUrl(WEB + "MBWRCV01.jsp", 1);
		idle(10);
		View header = act.findViewById(R.id.main_title_layout);
		assertEquals(View.VISIBLE, header.getVisibility());
		page(() -> ReflectionHelpers.callInstanceMethod(base, "headHide"));
		assertEquals(View.GONE, header.getVisibility());

		ReflectionHelpers.callInstanceMethod(base, "setBarcodeFlag", ClassParameter.from(String.class, "false"));
		assertEquals("false", ReflectionHelpers.callInstanceMethod(base, "getBarcodeFlag"));
		// BARCODEFLAG is a static field, so it is put back to "true" so that later tests do not
		// see "false".
		UserInfo.BARCODEFLAG = "true";

		act.findViewById(R.id.activity_main_right).performClick();
		// The right header button calls the page's checkData with '1'.
		assertEquals("javascript:$.fn.checkData('1')", last());
	}

	@Test
	public void userProxyReportsTheDevice() {
		UserProxy u = bridge("userProxy");
		assertEquals(Arrays.asList("01012345678", "01012345678",
				Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID), Build.MODEL, Build.MANUFACTURER,
				"SKT", "kr", Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), "250916.01", "250916.01",
				"AA:BB:CC:00:11:22", "0.0.0.0", "EN", "https://mbarcode.example/mbarcodeWeb", "https://mbarcode.example/mbarcodeWeb", ""),
				Arrays.asList(u.andrGetPhoneNo(), u.andrGetMBTEL(), u.andrGetDeviceID(), u.andrGetMDLNM(), u.andrGetMANUF(),
				u.andrGetMCOMM(), u.andrGetCTRCD(), u.andrGetOPSVR(), u.andrGetSDKVR(), u.andrGetAPPVR(), u.andrGetAppVersion(),
				u.andrGetMACDR(), u.andrGetWIFIADDR(), u.getUserLan(), u.andrGetServerURL(), u.andrGetServerSSL(), u.andrGetTestServerCheck()));

		u.setBarcodeFlag("false");
		assertEquals("false", u.getBARCODEFLAG());
		UserInfo.BARCODEFLAG = "true";
		u.andrSetLogin("kim01");
		assertEquals("kim01", UserInfo.LOGIN_USER_ID);
	}

	@Test
	public void vibrationAndErrorSirens() {
		Vibrator vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		VibrateProxy v = bridge("vibrateproxy");
		// Starts a 300/50 ms pattern with repeat index 0, so it keeps repeating until andrVibEnd
		// cancels it.
		v.andrVibStart();
		assertTrue(shadowOf(vib).isVibrating());
		assertArrayEquals(new long[]{300, 50, 300, 50}, shadowOf(vib).getPattern());
		assertEquals(0, shadowOf(vib).getRepeat());
		v.andrVibEnd();
		assertFalse(shadowOf(vib).isVibrating());

		ErrorSoundProxy sound = bridge("errorSoundProxy");
		// Called with -1, siren3 plays looping, and recoverVolumeValueNStopSoundFail releases the
		// player to the END state.
		sound.playSoundFail("siren3", -1);
		MediaPlayer p = players.get(0);
		assertEquals(siren(R.raw.siren3), shadowOf(p).getDataSource());
		assertTrue(p.isPlaying() && p.isLooping());
		sound.recoverVolumeValueNStopSoundFail();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	@Test
	public void errorSoundDefaultPlaysOnceAndANewSoundStopsTheLastOne() {
		ErrorSoundProxy sound = bridge("errorSoundProxy");
		sound.playSoundFail("siren2", -1);
		// Starting a second sound releases the first player. An unknown name falls back to siren1,
		// which plays once without looping.
		sound.Beeper("no-such-sound", 3);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		MediaPlayer p = players.get(1);
		assertEquals(siren(R.raw.siren1), shadowOf(p).getDataSource());
		assertTrue(p.isPlaying());
		assertFalse(p.isLooping());
	}

	@Test
	public void nativeProxyPathsToastsLogsSmsTitleButtonAndFinish() throws Exception {
		NativeProxy nat = bridge("nativeProxy");
		String[][] paths = {{"BASE", Conf.LOCAL_BASE_PATH}, {"DB", Conf.LOCAL_DB_PATH}, {"TEMP", Conf.LOCAL_BASE_IMG_TEMP},
				{"SIGN", Conf.LOCAL_BASE_IMG_SIGN}, {"LOG", Conf.LOCAL_BASE_LOG}, {"IMG", ""}};
		// The key is the assert message so a failing path names itself; an unknown key such as IMG
		// gives an empty string.
		for (String[] p : paths) assertEquals(p[0], p[1], nat.andrLocalFilePath(p[0]));

		nat.andrToastBarcodeShow("Scan the lot", 3000);
		Toast lot = ShadowToast.getLatestToast();
		// A new barcode toast cancels the one before it.
		nat.andrToastBarcodeShow("Scan pallet P-204", 5000);
		assertTrue(shadowOf(lot).isCancelled());
		assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
		// Empty text shows nothing, so the latest toast is still the pallet one.
		nat.andrToastShow("", 0);
		assertEquals("Scan pallet P-204", ShadowToast.getTextOfLatestToast());
		nat.andrToastShow("Saved", 0);
		Toast saved = ShadowToast.getLatestToast();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(saved).isCancelled());
		// andrToastBarcodeCancel also cancels the plain Saved toast.
		nat.andrToastBarcodeCancel();
		assertTrue(shadowOf(saved).isCancelled());
		int shown = ShadowToast.shownToastCount();
		// 6 s outlasts both toast durations, and an unchanged count shows that nothing was queued
		// to appear later.
		idle(6000);
		assertEquals("no toast after the cancel", shown, ShadowToast.shownToastCount());

		nat.andrLog("one");
		nat.andrLog("SCAN", "two");
		assertEquals("one two", logged("InterfaceLog") + " " + logged("SCAN"));
		nat.sendSms("01012345678", "lot A late");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("01012345678: lot A late", sms.getDestinationAddress() + ": " + sms.getText());

		nat.setTitle("Inbound");
		idle(10);
		assertEquals("Inbound", ((TextView) act.findViewById(R.id.activity_child_content_title)).getText().toString());
		// a page with the header shown, its right button focused from the keypad
		((MenuProxy) bridge("menuProxy")).andrWebviewUrl(WEB + "MBWRCV01.jsp", 1);
		idle(10);
		// The right button has focus when hideRightBtn runs; it becomes INVISIBLE, not GONE, and
		// showRightBtn restores it.
		act.findViewById(R.id.activity_main_right).requestFocus();
		page(nat::hideRightBtn);
		assertEquals(View.INVISIBLE, act.findViewById(R.id.activity_main_right).getVisibility());
		page(nat::showRightBtn);
		assertEquals(View.VISIBLE, act.findViewById(R.id.activity_main_right).getVisibility());
		// nativeProxy reports a different server URL from userProxy's andrGetServerURL above.
		assertEquals("https://barcode-server.example/mbarcodeWeb", nat.andrGetServerURL());

		// appFinish finishes the activity and also kills the app's process.
		nat.appFinish();
		assertTrue(act.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void networkChecksFollowTheConnections() {
		NativeProxy nat = bridge("nativeProxy");
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi up with mobile down counts as connected and shows the connected toast.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, false));
		assertEquals("true", nat.networkCheck());
		assertEquals("연결이 되었습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(nat.andrisNetwork());

		// With no active network and both types down, the result is "false" with the poor-network
		// toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, false));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, false));
		assertEquals("false", nat.networkCheck());
		assertEquals("네트워크 상태가 원활하지 않습니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(nat.andrisNetwork());
		// a Wi-Fi-only tablet: no mobile network at all
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals("false", nat.networkCheck());
	}

	private static NetworkInfo net(int type, boolean up) {
		// Builds an available NetworkInfo of the given type with subtype 0, with both the detailed
		// and the coarse state set to connected or disconnected.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
