/*
 * Tests the popup page and the custom alerts that the page opens through widgetProxy, and how
 * their results reach MainActivity. Each test triggers a request, takes the activity MainActivity
 * asked to start with started(), which also checks its request code (500 popup, 552 acting check,
 * 553 alert), acts on it, and hands its result back with returnResult. The resulting javascript
 * URL is then checked in the main webview or, when the child panel is shown, in the child webview.
 */
package com.alrarex.barcode.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.AlertCustom;
import com.alrarex.barcode.activiry.PopupActivity;
import com.alrarex.barcode.fragment.ChildFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.alrarex.barcode.proxy.*;
import com.jalvetor.framework.MainLayout;
import com.jalvetor.framework.module.webview.NWWebview;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Popup page (PopupActivity) and alerts (AlertCustom), with their results back in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PopupAlertTest extends ShellCase {
	private WidgetProxy widget;

	@Before
	public void setUp() throws Exception {
		start();
		widget = bridge("widgetProxy");
	}

	/**
	 * Bridges are looked up on the popup's own webview, as ShellCase does for the main one.
	 */
	private static PopupActivity.PopupProxy popupProxy(PopupActivity pop) {
		return (PopupActivity.PopupProxy) AppLauncher.bridges(pop.findViewById(R.id.webview)).get("popupProxy");
	}

	private static String text(AlertCustom alert, int id) {
		return ((TextView) alert.findViewById(id)).getText().toString();
	}

	/** The alert MainActivity started, with one of its buttons pressed. */
	private AlertCustom press(int requestCode, int button) {
		AlertCustom alert = started(AlertCustom.class, requestCode);
		alert.findViewById(button).performClick();
		return alert;
	}

	@Test
	public void popupPageHandsItsResultToTheCallingPage() {
		widget.andrShowPopupAct("MBWOUT11_POP.jsp", "LOT 'A'", "OUT");
		PopupActivity pop = started(PopupActivity.class, 500);
		NWWebview pweb = pop.findViewById(R.id.webview);
		// The popup webview gets five bridges, without the menu and child proxies of the main
		// screen.
		assertEquals(new TreeSet<>(Arrays.asList("sharedProxy", "widgetProxy", "userProxy", "popupProxy", "nativeProxy")),
				AppLauncher.bridges(pweb).keySet());
		String url = "https://mbarcode.example/mbarcodeWeb/MBWOUT11_POP.jsp";
		assertEquals(url, shadowOf(pweb).getLastLoadedUrl());
		shadowOf(pweb).getWebViewClient().onPageFinished(pweb, url);
		idle(10);
		// Once its page finishes, the popup passes both parameters to andrPopupParentData, with
		// single quotes escaped by a backslash.
		assertEquals("javascript: $.fn.andrPopupParentData('LOT \\'A\\'','OUT'); ", shadowOf(pweb).getLastLoadedUrl());

		// The result key becomes part of the callback name: LOT and A-1 give
		// onPopupResult_LOT('A-1').
		popupProxy(pop).andrPopupResult("LOT", "A-1");
		returnResult(pop);
		assertEquals("javascript:$.fn.onPopupResult_LOT('A-1'); ", last());
	}

	@Test
	public void popupBackReturnsNothingAndResultsGoToAShownChildPage() throws Exception {
		widget.andrShowPopupAct("P.jsp", "", "");
		PopupActivity pop = started(PopupActivity.class, 500);
		NWWebview pweb = pop.findViewById(R.id.webview);
		shadowOf(pweb).getWebViewClient().onPageFinished(pweb, "https://mbarcode.example/mbarcodeWeb/P.jsp");
		idle(10);
		// With empty parameters no parent-data call is loaded, so the last URL stays the page
		// itself.
		assertEquals("https://mbarcode.example/mbarcodeWeb/P.jsp", shadowOf(pweb).getLastLoadedUrl());
		popupProxy(pop).andrPopupBack();
		returnResult(pop);
		// andrPopupBack sends nothing back, so the main webview stays on login.
		assertEquals(WEB + "login.jsp", last());

		((ChildProxy) bridge("childProxy")).andrShowChildView("C.jsp", "", "");
		idle(600);
		widget.andrShowPopupAct("P.jsp", "", "");
		pop = started(PopupActivity.class, 500);
		popupProxy(pop).andrPopupResult("QTY", "5");
		returnResult(pop);
		NWWebview childWeb = ((ChildFragment) act.getSupportFragmentManager()
				.findFragmentById(R.id.activity_child_content_fragment)).child_webview;
		// With the child panel shown, the popup result is loaded into the child webview instead of
		// the main one.
		assertEquals("javascript:$.fn.onPopupResult_QTY('5'); ", shadowOf(childWeb).getLastLoadedUrl());
	}

	@Test
	public void alertDialogShowsTheTextsAndReturnsTheButton() {
		widget.andrAlertDialog("save", "Notice", "Save now?", "Yes", "No");
		AlertCustom alert = started(AlertCustom.class, 553);
		assertEquals(Arrays.asList("Notice", "Save now?", "Yes", "No"), Arrays.asList(text(alert, R.id.alert_title_msg),
				text(alert, R.id.alert_content_msg), text(alert, R.id.alert_btn_positive), text(alert, R.id.alert_btn_negative)));
		assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_btn_negative).getVisibility());
		alert.findViewById(R.id.alert_btn_negative).performClick();
		returnResult(alert);
		// The key names the callback and is also its first argument; the pressed button is
		// reported as NEGATIVE or POSITIVE.
		assertEquals("javascript:$.fn.andrAlertResult_save('save', 'NEGATIVE'); ", last());

		widget.andrAlertDialog("info", "Notice", "Saved.", "OK", "");
		alert = started(AlertCustom.class, 553);
		// An empty negative label hides that button entirely (GONE).
		assertEquals(View.GONE, alert.findViewById(R.id.alert_btn_negative).getVisibility());
		alert.findViewById(R.id.alert_btn_positive).performClick();
		returnResult(alert);
		assertEquals("javascript:$.fn.andrAlertResult_info('info', 'POSITIVE'); ", last());
	}

	@Test
	public void actingCheckClearsActingDataOnlyOnPositive() {
		SharedProxy shared = bridge("sharedProxy");
		MainLayout layout = (MainLayout) act.findViewById(R.id.frame_main).getParent();
		// The acting data lists the hash names separated by semicolons; each hash gets one entry.
		shared.andrSetActingData("ACT_ID", "OUT1;OUT2");
		shared.andrHashAddContent("OUT1", "[{\"LOT\":\"A\"}]");
		shared.andrHashAddContent("OUT2", "[{\"LOT\":\"B\"}]");

		layout.toggleMenu();
		widget.andrActingCheckDialog("chk", "Notice", "Discard scans?", "Discard", "Keep");
		// Keep leaves both hashes and the acting data untouched, yet the menu opened before the
		// dialog is closed.
		returnResult(press(552, R.id.alert_btn_negative));
		assertFalse(layout.isMenuShown());
		assertEquals(1, shared.andrHashGetCount("OUT1"));
		assertEquals("OUT1;OUT2", shared.adnrGetActingData("ACT_ID"));

		widget.andrActingCheckDialog("chk", "Notice", "Discard scans?", "Discard", "Keep");
		returnResult(press(552, R.id.alert_btn_positive));
		// Discard empties both hashes named in the acting data, clears the entry and calls back
		// with an empty value.
		assertEquals("javascript:$.fn.andrActingCheckResult('chk', ''); ", last());
		assertEquals(0, shared.andrHashGetCount("OUT1") + shared.andrHashGetCount("OUT2"));
		assertEquals("", shared.adnrGetActingData("ACT_ID"));
	}

	@Test
	public void mainActivitysOwnDialogsGoBackOrFinish() {
		// MainActivity's own proxy, read by reflection, handles its keys natively: alert_check
		// goes back one history entry, finish_check finishes the activity only on OK.
		WidgetProxy own = ReflectionHelpers.getField(act, "widgetProxy");
		shadowOf(web).pushEntryToHistory(WEB + "MBWOUT11.jsp");
		shadowOf(web).pushEntryToHistory(WEB + "MBWOUT12.jsp");
		own.doActingCheckDialog("alert_check", "Notice", "Discard scans?", "Confirm", "\tPrevious");
		returnResult(press(552, R.id.alert_btn_positive));
		assertEquals(WEB + "MBWOUT11.jsp", web.getOriginalUrl());

		own.doAlertDialog("finish_check", "Notice", "Exit?", "OK", "Cancel");
		returnResult(press(553, R.id.alert_btn_negative));
		assertFalse(act.isFinishing());
		own.doAlertDialog("finish_check", "Notice", "Exit?", "OK", "Cancel");
		returnResult(press(553, R.id.alert_btn_positive));
		assertTrue(act.isFinishing());
	}
}
