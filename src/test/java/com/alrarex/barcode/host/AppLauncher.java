package com.alrarex.barcode.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alrarex.barcode.activiry.MainActivity;
import com.alrarex.barcode.fragment.BaseFragment;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, not a test: starts the app under Robolectric the way Android would. The manifest's
 * launcher activity (IntroActivity) is started, the permissions it requests are granted, and the activity
 * it starts next (MainActivity) is brought up. Run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/** Starts the launcher activity, grants what it asks and follows it; returns the activity reached. */
	public static Activity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A handset on Wi-Fi has DHCP info; Robolectric's Wi-Fi service has none until it is given.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity intro = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ShadowActivity shadow = shadowOf(intro);
		ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
		if (asked != null) {
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			int[] granted = new int[asked.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		}
		Intent next = shadow.getNextStartedActivity();
		Activity reached = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return reached;
	}

	/** The bridges registered on a webview, by name. */
	public static Map<String, Object> bridges(android.webkit.WebView webView) {
		return new TreeMap<>(ReflectionHelpers.<Map<String, Object>>getField(shadowOf(webView), "javascriptInterfaces"));
	}

	@Test
	public void launch() throws Exception {
		Activity reached = start();
		System.out.println("activity: " + reached.getClass().getName());
		if (reached instanceof MainActivity) {
			System.out.println("main webview url: " + shadowOf(BaseFragment.main_webview).getLastLoadedUrl());
			System.out.println("bridges: " + bridges(BaseFragment.main_webview).keySet());
		}
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppLauncher.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
