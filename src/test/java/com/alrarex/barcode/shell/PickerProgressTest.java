/*
 * Tests the date and time pickers and the loading dialog that the page opens through the
 * widgetProxy bridge. Each picker is opened with a field name, an initial value, a kind and a
 * JavaScript callback name; a button is pressed and the javascript URL loaded into the main
 * webview is checked. Further tests check that picker fragments are not restored when their screen
 * is recreated, and that the progress dialog toggles UserInfo.BARCODEFLAG and closes itself after
 * a timeout.
 */
package com.alrarex.barcode.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alrarex.barcode.R;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.proxy.WidgetProxy;
import com.jalvetor.framework.fragment.dialog.DatePickerFragment;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.fragment.dialog.TimePickerFragment;
import com.jalvetor.framework.module.gif.GifMovieView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Date and time pickers and the progress dialog, as the page calls them through widgetProxy. */
@RunWith(RobolectricTestRunner.class)
public class PickerProgressTest extends ShellCase {
	/**
	 * Replaced inside pickerKindsTodayAndCancel by a proxy with no page handler.
	 */
	private WidgetProxy widget;

	@Before
	public void setUp() throws Exception {
		start();
		widget = bridge("widgetProxy");
	}

	/**
	 * The unchecked cast takes the caller's declared type, DatePickerDialog or TimePickerDialog; a
	 * different kind shown fails with ClassCastException. "due" and "setDue" appear in every
	 * expected callback.
	 */
	private <D extends Dialog> D dialog(String type, String date) {
		widget.showDatePickerDialog("due", date, type, "setDue");
		idle(10);
		return (D) ShadowDialog.getLatestDialog();
	}

	/**
	 * Both picker dialogs are AlertDialogs, so their buttons exist once shown; idling lets the
	 * posted result reach the webview.
	 */
	private static void press(Dialog d, int button) {
		((android.app.AlertDialog) d).getButton(button).performClick();
		idle(10);
	}

	@Test
	public void datePickerSendsThePickedDayToTheCallback() {
		DatePickerDialog d = dialog("DATE_YMD", "2024-03-15");
		DatePicker p = d.getDatePicker();
		// DatePicker months are zero-based, so "2024-03-15" shows month 2; updateDate(2024, 3, 2)
		// is April 2 and comes back zero-padded as 2024-04-02.
		assertEquals("2024-2-15", p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
		d.updateDate(2024, 3, 2);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:setDue('due','2024-04-02'); ", last());
	}

	@Test
	public void pickerKindsTodayAndCancel() {
		// An all-zero date opens on today, so one is added to the month to match the "M" format;
		// cancel sends an empty value.
		DatePickerDialog d = dialog("DATE_YMD", "0000-00-00");
		DatePicker p = d.getDatePicker();
		assertEquals(new SimpleDateFormat("yyyy-M-d").format(new Date()),
				p.getYear() + "-" + (p.getMonth() + 1) + "-" + p.getDayOfMonth());
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:setDue('due',''); ", last());

		d = dialog("DATE_YM", "2024-03");
		assertEquals(2, d.getDatePicker().getMonth());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:setDue('due','2024-03'); ", last());

		// For DATETIME, OK on the date opens a time picker, and the result joins the date with
		// zero-padded HH:mm, so 9 and 5 become 09:05.
		d = dialog("DATETIME", "2024-03-15");
		press(d, DialogInterface.BUTTON_POSITIVE);
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(9, 5);
		press(t, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:setDue('due','2024-03-15 09:05'); ", last());

		// TIME opens the time picker directly, even with an empty initial value.
		t = dialog("TIME", "");
		t.updateTime(17, 30);
		press(t, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:setDue('due','17:30'); ", last());

		// a proxy made with no page handler (PopupActivity's own) says so when a day is picked
		widget = new WidgetProxy(act, null);
		press(dialog("DATE_YMD", "2024-03-15"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("핸들값이 설정되지 않아 날자를 설정할수 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickersOpenWhenTheScreenIsRecreatedClose() {
		// A plain FragmentActivity hosts both fragments; after recreate the fragment manager holds
		// none, so neither picker is restored.
		ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
		new DatePickerFragment(screen.get(), new Handler(), "2024-03-15", "DATE_YMD").show(screen.get().getSupportFragmentManager(), "datePicker");
		new TimePickerFragment(new Handler(), "TIME").show(screen.get().getSupportFragmentManager(), "timePicker");
		idle(10);
		screen.recreate();
		idle(10);
		assertTrue(screen.get().getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void progressShowsTheLoadingGifWithItsMessageUntilHidden() {
		widget.andrProgressShow();
		idle(10);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LodingGifDialog && d.isShowing());
		assertEquals("LOADING", ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
		// Robolectric has no GIF decoder behind android.graphics.Movie, so only the view is checked here
		assertTrue(d.findViewById(R.id.gifview) instanceof GifMovieView);
		// BARCODEFLAG reads "false" while the progress dialog is shown and "true" once it is
		// hidden.
		assertEquals("false", UserInfo.BARCODEFLAG);
		widget.andrProgressHide();
		idle(10);
		assertFalse(d.isShowing());
		assertEquals("true", UserInfo.BARCODEFLAG);

		widget.andrProgressShowMsg("Saving...");
		idle(10);
		d = ShadowDialog.getLatestDialog();
		assertEquals("Saving...", ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
		// A dialog shown with a message closes on its own: still showing at 59 s, gone by 60.1 s.
		idle(59_000);
		assertTrue(d.isShowing());
		idle(1_100);
		assertFalse(d.isShowing());
	}
}
