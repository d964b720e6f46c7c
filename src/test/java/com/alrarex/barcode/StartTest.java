/*
 * Starts the app through AppLauncher and checks that MainActivity comes up complete: the version
 * label, the login page in the main webview, the bridges of the main and child webviews, the
 * shared BaseFragment and the SKU_MASTER table on disk. The Debugging shadow records the last
 * value passed to WebView.setWebContentsDebuggingEnabled, so the test can check that debugging
 * stays off. A second test builds MainActivity directly with only the phone-number permission,
 * then recreates it and checks that each content container holds one fragment.
 */
package com.alrarex.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrarex.barcode.activiry.MainActivity;
import com.alrarex.barcode.conf.Conf;
import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.fragment.ChildFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.pda.PdaAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** IntroActivity, permissions granted, reaches a whole MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.Debugging.class)
public class StartTest {
	/** WebView's switch for page inspection from a connected computer, as the app leaves it. */
	@Implements(WebView.class)
	public static class Debugging extends ShadowWebView {
		/**
		 * Static because the shadowed method is static, and it is not reset between tests.
		 */
		static boolean on;
		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			on = enabled;
		}
	}

	@Test
	public void launcherReachesMainActivityWithPageBridgesAndDatabase() throws Exception {
		Activity reached = AppLauncher.start();

		assertTrue(reached instanceof MainActivity);
		assertEquals("Ver 250916-01", ((TextView) reached.findViewById(R.id.txt_ver)).getText().toString());
		// The main webview is reached through a static field of BaseFragment, set while the
		// activity is built.
		assertEquals("https://app.example/barcodeWeb/login.jsp", shadowOf(BaseFragment.main_webview).getLastLoadedUrl());
		// The names are compared as a sorted set, so the order of registration does not matter;
		// twelve bridges are expected.
		assertEquals(new TreeSet<>(Arrays.asList("dbProxy", "sharedProxy", "childProxy", "widgetProxy", "menuProxy",
				"userProxy", "nativeProxy", "baseProxy", "vibrateproxy", "barcodeDBProxy", "errorSoundProxy",
				"zplBarcodePrintProxy")), AppLauncher.bridges(BaseFragment.main_webview).keySet());
		ChildFragment child = (ChildFragment) ((FragmentActivity) reached).getSupportFragmentManager()
				.findFragmentById(R.id.activity_child_content_fragment);
		// The child webview carries seven bridges.
		assertEquals(7, AppLauncher.bridges(child.child_webview).size());
		assertSame(MainActivity.baseFragment, PdaAdapter.parentBaseFragment);
		assertFalse(Debugging.on);   // not a debuggable build

		// Checked on disk at Conf.LOCAL_DB_PATH, then opened read-only so the check itself cannot
		// create the table.
		File db = new File(Conf.LOCAL_DB_PATH, "BARCODE.db");
		assertTrue(db.exists());
		try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"SKU_MASTER"})) {
			assertEquals(1, c.getCount());
		}
	}

	/** Device info failing (Wi-Fi gives no DHCP info) leaves the screen built; recreated, one fresh fragment per container. */
	@Test
	public void mainActivityBuiltWhenDeviceInfoFailsAndWhenRecreated() {
		// Only READ_PHONE_NUMBERS is granted here, with no launcher in between.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Ver 250916-01", ((TextView) main.get().findViewById(R.id.txt_ver)).getText().toString());
		// recreate destroys and rebuilds the activity; the counts below show that restored
		// fragments were not added twice.
		main.recreate();
		assertEquals(1, ((ViewGroup) main.get().findViewById(R.id.activity_main_content_fragment)).getChildCount());
		assertEquals(1, ((ViewGroup) main.get().findViewById(R.id.activity_child_content_fragment)).getChildCount());
		// The static webview field now points at the rebuilt page, which loads the login URL
		// again.
		assertEquals("https://app.example/barcodeWeb/login.jsp", shadowOf(BaseFragment.main_webview).getLastLoadedUrl());
	}
}
