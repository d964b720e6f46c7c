/*
 * Drives the main screen's navigation in Robolectric: each test starts the app through ShellCase,
 * then sends back keys, menuProxy and childProxy bridge calls or WebViewClient callbacks, and
 * checks the dialogs, loaded URLs, MainLayout panel states and header visibility that result. The
 * KeyInjection shadow hands injected key events to the activity held in the static focused field,
 * which setUp points at each test's fresh activity. setUp also clears two static Conf values so a
 * pending history-back page or first menu page from one test cannot leak into the next. Each
 * action is followed by idling the main looper so posted and delayed work runs before the
 * assertions.
 */
package com.alrarex.barcode.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.*;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.MainActivity;
import com.alrarex.barcode.conf.Conf;
import com.alrarex.barcode.fragment.ChildFragment;
import com.alrarex.barcode.proxy.*;
import com.jalvetor.framework.MainLayout;
import com.jalvetor.framework.module.webview.NWWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;

/** Back key, menuProxy, childProxy: the main screen's navigation as the page drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationTest.KeyInjection.class)
public class NavigationTest extends ShellCase {
	/**
	 * Static because the static shadow has no test instance to reach; setUp reassigns it for every
	 * test.
	 */
	private static MainActivity focused;
	/**
	 * Parent of the main frame; its menu and child panel states are what the navigation tests
	 * assert on.
	 */
	private MainLayout layout;

	/** Android's side of Instrumentation.sendKeySync: the injected key reaches the app's window. */
	@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
	public static class KeyInjection extends ShadowInputManagerGlobal {
		/**
		 * The event is posted to the main looper rather than dispatched inline, so it is handled
		 * when the test next idles the looper; only key events are expected, since the posted task
		 * casts to KeyEvent.
		 */
		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode) {
			new Handler(Looper.getMainLooper()).post(() -> focused.dispatchKeyEvent((KeyEvent) event));
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		start();
		focused = act;
		layout = (MainLayout) act.findViewById(R.id.frame_main).getParent();
		// Conf fields are static and outlive the activity; the history-back test needs HisMgr.URL
		// to start empty and checks that it is emptied again after the deferred load.
		Conf.HisMgr.URL = "";
		Conf.APP_FIRST_MENUPAGE = "";
	}

	/**
	 * Optionally loads a page first so the activity treats it as current, then sends only a
	 * key-down straight to the activity, not through KeyInjection, and idles 600 ms so any dialog
	 * or delayed load has happened.
	 */
	private void back(String onPage) {
		if (onPage != null) web.loadUrl(onPage);
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(600);
	}

	/** The latest confirm's message; OK pressed on it. */
	private static String confirm() {
		// A dialog must have been shown, or getButton fails on null; resetting before the click
		// means a later getLatestAlertDialog sees only dialogs raised afterwards, which the null
		// check in backKeyPageRules relies on.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * Right after start the webview is on the login page, so a bare back asks to exit and OK
	 * finishes the activity.
	 */
	@Test
	public void backKeyOnLoginConfirmsExit() {
		back(null);
		assertEquals("프로그램을 종료 하시겠습니까?", confirm());
		assertTrue(act.isFinishing());
	}

	@Test
	public void backKeyPageRules() throws Exception {
		// The device registration page and the asset error page behave like login; the exit dialog
		// is only read, not answered, and reset so the next back starts clean.
		for (String p : new String[]{WEB + "deviceCre.jsp", "file:///android_asset/HKTIRE/error.html"}) {
			back(p);
			assertEquals("프로그램을 종료 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.reset();
		}
		// On the left menu asset page, back asks to sign out and OK loads the login page; on an
		// ordinary screen, OK on "Go Back?" loads the left menu page.
		back("file:///android_asset/HKTIRE/leftMenu2.html");
		assertEquals("Are you sure you want to sign out?", confirm());
		assertEquals(WEB + "login.jsp", last());
		back(WEB + "MBWRCV01.jsp");
		assertEquals("Go Back?", confirm());
		assertEquals("file:///android_asset/HKTIRE/leftMenu2.html", last());
		// open throws IOException if an asset is absent, so these prove the pages the code
		// navigates to ship in the assets.
		act.getAssets().open("HKTIRE/leftMenu2.html").close();
		act.getAssets().open("HKTIRE/error.html").close();

		// With a popup variant of MBWOUT11 on top of the history, back pops to the previous entry.
		shadowOf(web).pushEntryToHistory(WEB + "MBWOUT11.jsp");
		shadowOf(web).pushEntryToHistory(WEB + "MBWOUT11_POP_WMSIF.jsp?id=1");
		back(null);
		assertEquals(WEB + "MBWOUT11.jsp", web.getOriginalUrl());
		// the menu open: back closes it; the child panel open over an MBWOUT page: back closes it and tells the page
		layout.toggleMenu();
		back(null);
		assertFalse(layout.isMenuShown());
		((ChildProxy) bridge("childProxy")).andrSlideChildView("MBWOUT11_POP.jsp");
		idle(600);
		back(null);
		assertEquals(MainLayout.MenuState.HIDDEN, layout.CurrentChildState());
		assertEquals("javascript:$.fn.onChildResult_200(); ", last());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Unlike login, the 503 page finishes the activity at once, with no confirm.
		back(WEB + "503.html");
		assertTrue(act.isFinishing());
	}

	@Test
	public void menuProxyDrivesMenuHeaderAndPages() throws Exception {
		MenuProxy menu = bridge("menuProxy");
		View header = act.findViewById(R.id.main_title_layout);
		// page runs each call on a looper thread of its own, as the JavaScript bridge would, then
		// idles.
		page(menu::andrSlideMenu);
		assertTrue(layout.isMenuShown());
		page(menu::andrMenuHide);
		assertFalse(layout.isMenuShown());

		page(menu::andrSlideMenu);
		// Loading a page while the menu is open closes it; the one-argument form leaves the header
		// visible, and concatenating URL and visibility checks both in one assertion.
		page(() -> menu.andrWebviewUrl(WEB + "MBWRCV01.jsp"));
		assertFalse(layout.isMenuShown());
		assertEquals(WEB + "MBWRCV01.jsp" + View.VISIBLE, last() + header.getVisibility());
		// A second argument of 0 hides the header (GONE), and the later refresh keeps it GONE.
		page(() -> menu.andrWebviewUrl(WEB + "MBWSTK01.jsp", 0));
		assertEquals(WEB + "MBWSTK01.jsp" + View.GONE, last() + header.getVisibility());
		page(() -> menu.andrWebviewUrl(WEB + "MBWSTK01.jsp", 1));
		page(() -> menu.andrPageRefresh(WEB + "MBWSTK02.jsp"));
		assertEquals(WEB + "MBWSTK02.jsp" + View.GONE, last() + header.getVisibility());

		// andrActivityResult goes back exactly one history entry, then loads the onActivityResult
		// call with the code and the quoted data.
		shadowOf(web).pushEntryToHistory(WEB + "MBWSTK01.jsp");
		shadowOf(web).pushEntryToHistory(WEB + "MBWSTK02.jsp");
		page(() -> menu.andrActivityResult(7, "done"));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals("javascript:$.fn.onActivityResult(7, 'done'); ", last());

		// The page's own back request raises the same confirm the back key raises on an ordinary
		// screen.
		page(menu::andrKeyDown_Back);
		assertEquals("Go Back?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void menuRefreshAndRightButtonCodesAreHandled() throws Exception {
		MenuProxy menu = bridge("menuProxy");
		View right = act.findViewById(R.id.activity_main_right);
		page(() -> menu.andrMenuPageRefresh("file:///android_asset/HKTIRE/leftMenu2.html"));
		assertEquals("file:///android_asset/HKTIRE/leftMenu2.html", last());
		page(menu::hideRightBtn);
		// Hiding leaves the right button INVISIBLE rather than GONE, so it keeps its place in the
		// layout.
		assertEquals(View.INVISIBLE, right.getVisibility());
		page(menu::showRightBtn);
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	@Test
	public void pageRequestWithHistoryBackFlagGoesBackThenLoads() throws Exception {
		MenuProxy menu = bridge("menuProxy");
		SharedProxy shared = bridge("sharedProxy");
		// no history: loaded at once, and the flag is spent
		shared.andrSetActHistoryBack("TRUE");
		page(() -> menu.andrWebviewUrl(WEB + "MBWRCV01.jsp"));
		assertEquals(WEB + "MBWRCV01.jsp", last());
		// The flag is one-shot: after a direct load, reading it back gives an empty string.
		assertEquals("", shared.adnrGetActHistoryBack());
		// on the first menu page: loaded at once as well
		page(() -> menu.andrAppFirstMenuPage("MBWMENU.jsp"));
		shadowOf(web).pushEntryToHistory(WEB + "login.jsp");
		shadowOf(web).pushEntryToHistory(WEB + "MBWMENU.jsp");
		shared.andrSetActHistoryBack("TRUE");
		page(() -> menu.andrWebviewUrl(WEB + "MBWRCV01.jsp"));
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		assertEquals(WEB + "MBWRCV01.jsp", last());
		// deeper: back first; WvClient loads the page when the page gone back to has loaded
		shadowOf(web).pushEntryToHistory(WEB + "MBWRCV01.jsp");
		shared.andrSetActHistoryBack("TRUE");
		// The relative name is resolved against WEB in the load that follows; calling
		// onPageFinished by hand is what triggers it.
		page(() -> menu.andrWebviewUrl("MBWRCV02.jsp", 0));
		assertEquals(WEB + "MBWMENU.jsp", web.getOriginalUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getOriginalUrl());
		assertEquals(WEB + "MBWRCV02.jsp", last());
		assertEquals("", Conf.HisMgr.URL);
	}

	@Test
	public void childProxyOpensChildPanelAndReturnsItsResult() throws Exception {
		ChildProxy child = bridge("childProxy");
		NWWebview childWeb = ((ChildFragment) act.getSupportFragmentManager()
				.findFragmentById(R.id.activity_child_content_fragment)).child_webview;
		page(() -> child.andrSlideChildView("MBWRCV01_POP.jsp?a=1"));
		assertEquals(WEB + "MBWRCV01_POP.jsp?a=1", shadowOf(childWeb).getLastLoadedUrl());
		assertTrue(layout.isChildShown());
		page(() -> child.setTitle("Pick a lot"));
		assertEquals("Pick a lot", ((TextView) act.findViewById(R.id.activity_child_content_title2)).getText().toString());

		page(() -> child.andrChildResult(3, "LOT-9"));
		assertEquals("javascript:$.fn.onChildResult_3('LOT-9'); ", last());
		assertEquals(MainLayout.MenuState.HIDDEN, layout.CurrentChildState());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.child_panel).getVisibility());
	}

	@Test
	public void childPanelShowCloseBackAndPageRequests() throws Exception {
		ChildProxy child = bridge("childProxy");
		page(() -> child.andrShowChildView("A.jsp", "", ""));
		page(() -> child.andrShowChildView("B.jsp", "", ""));
		assertTrue(layout.isChildShown());
		page(child::andrSlideChildClose);
		assertFalse(layout.isChildShown());
		page(() -> child.andrShowChildView("A.jsp", "", ""));
		page(child::andrChildBack);
		assertFalse(layout.isChildShown());
		assertEquals(WEB + "login.jsp", last());

		page(() -> child.andrChildWebviewUrl(WEB + "MBWOUT11.jsp"));
		assertEquals(WEB + "MBWOUT11.jsp" + View.GONE, last() + act.findViewById(R.id.main_title_layout).getVisibility());
		page(() -> child.andrChildPageRefresh("MENU", "REMOTE", "m.jsp"));
		assertEquals("https://mbarcode.example/mbarcodeWeb/mbhk/barcode/m.jsp", last());
		page(() -> child.andrChildPageRefresh("MENU", "LOCAL", "m.html"));
		assertEquals("file:///android_asset/www/mbhk/barcode/m.html", last());
		page(() -> child.andrChildPageRefresh("MBWRCV02.jsp"));
		assertEquals("https://mbarcode.example/mbarcodeWeb/MBWRCV02.jsp", last());
	}

	@Test
	public void pageLinksOpenAppsOrTheAppsOwnPagesOnly() {
		// checkActivities(true) makes startActivity throw when no app resolves the intent; tel and
		// mailto still return true, so the client does not let that failure propagate.
		WebViewClient client = shadowOf(web).getWebViewClient();
		shadowOf(act.getApplication()).checkActivities(true);   // a device with no dialer or mail app
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:ops@app.example"));
		// The localfile scheme is rewritten to file and loaded for an android_asset path; a path
		// outside the assets is claimed as handled but nothing loads, so the last URL stays the
		// error page.
		client.shouldOverrideUrlLoading(web, "localfile:///android_asset/HKTIRE/error.html");
		assertEquals("file:///android_asset/HKTIRE/error.html", last());
		assertTrue(client.shouldOverrideUrlLoading(web, "localfile:///data/data/com.alrarex.barcode/shared_prefs/UserInfo.xml"));
		assertEquals("file:///android_asset/HKTIRE/error.html", last());
	}

	@Test
	public void aLaterPageThatStallsGetsTheNetworkDialog() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The first start and finish pair makes the second load a later page; 3.1 s without its
		// onPageFinished raises the network dialog.
		client.onPageStarted(web, WEB + "MBWRCV01.jsp", null);
		client.onPageFinished(web, WEB + "MBWRCV01.jsp");
		client.onPageStarted(web, WEB + "MBWRCV02.jsp", null);
		idle(3_100);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != null && d.isShowing());
		assertEquals("NETWORK CONNECT FAIL", shadowOf(d).getMessage());
	}
}
