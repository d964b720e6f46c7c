/*
 * Tests the framework's dialogs, image, log, intent and handler helpers under Robolectric, calling
 * each one as app code would. Most tests build a bare Activity through the same setup helper for
 * their context. After each action they check what Robolectric's shadows observed: dialogs shown,
 * files written, intents started or log lines emitted. Dialog checks run the main looper first,
 * because some helpers post their work.
 */
package com.alrarex.barcode.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrarex.barcode.R;
import com.alrarex.barcode.activiry.RFIDActivity;
import com.alrarex.barcode.rfid.MainHandler;
import com.jalvetor.framework.fragment.dialog.LoadingDialog;
import com.jalvetor.framework.util.NWExceptionLog;
import com.jalvetor.framework.util.NWImageUtil;
import com.jalvetor.framework.util.NWIntentUtil;
import com.jalvetor.framework.widget.AlertCustomDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The framework's dialogs and helpers, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	/**
	 * setup() drives the activity through create, start and resume, so dialogs can attach to a
	 * live window.
	 */
	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void alertCustomDialogShowsTheMessageAndClosesOnOkOrCancel() {
		Activity act = activity();
		List<String> oked = new ArrayList<>();
		AlertCustomDialog alert = new AlertCustomDialog(act);
		// Collects the message the OK listener receives, so the test can check both that it was
		// called and with what.
		alert.setOnOKClickedListener(oked::add);
		alert.show("재고가 부족합니다");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("재고가 부족합니다", ((TextView) d.findViewById(R.id.content)).getText().toString());
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isShowing());
		// OK both closes the dialog and passes the shown message to the listener.
		assertEquals(List.of("재고가 부족합니다"), oked);

		new AlertCustomDialog(act).show("cancel me");
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.cancel).performClick();
		assertFalse(d.isShowing());
		// Cancel closes the dialog without calling the OK listener, so the list still has one
		// entry.
		assertEquals(1, oked.size());
	}

	@Test
	public void loadingDialogShowsTheLoadingAnimation() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		LoadingDialog.showLoading(first.get());
		// The dialog is checked only after the main looper has run its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The dialog's content root holds the ImageView as its first child. Its background is a
		// three-frame animation whose first frame lasts 150 ms.
		View content = ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		AnimationDrawable anim = (AnimationDrawable) ((ImageView) content).getBackground();
		assertEquals(3, anim.getNumberOfFrames());
		assertEquals(150, anim.getDuration(0));

		// the first screen is gone: the next screen's call shows a dialog of its own
		first.pause().stop().destroy();
		// The first activity is destroyed before this call, so the assertion below shows the new
		// dialog is tied to the new activity.
		Activity next = activity();
		LoadingDialog.showLoading(next);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void imageUtilSavesScalesAndCaptures() throws Exception {
		Activity act = activity();
		File dir = act.getFilesDir();
		NWImageUtil img = new NWImageUtil(dir.getPath() + "/");
		// The saved PNG decodes to the same width as the resource itself. A target folder that
		// does not exist makes the save return false rather than create the folder.
		assertTrue(img.saveResourceToBitmapFile(act, R.drawable.icon, "icon.png"));
		File icon = new File(dir, "icon.png");
		Bitmap src = BitmapFactory.decodeResource(act.getResources(), R.drawable.icon);
		assertEquals(src.getWidth(), BitmapFactory.decodeFile(icon.getPath()).getWidth());
		assertFalse(new NWImageUtil(dir + "/none/").saveResourceToBitmapFile(act, R.drawable.icon, "icon.png"));

		// The output is scaled to exactly 20x10, whatever the source's aspect ratio.
		img.ScaleBitmapFile(icon.getPath(), dir + "/small.png", 20, 10);
		Bitmap small = BitmapFactory.decodeFile(dir + "/small.png");
		assertEquals(20, small.getWidth());
		assertEquals(10, small.getHeight());

		View view = new View(act);
		view.setBackgroundColor(Color.RED);
		// Measure and layout give the view a real 200x100 size. Without them the view would be 0x0
		// and there would be nothing to capture.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		assertTrue(img.ScreenCapture(view, "cap.png"));
		Bitmap cap = BitmapFactory.decodeFile(dir + "/cap.png");
		// The capture is stored at half the view's size, so 200x100 becomes 100x50.
		assertEquals(100, cap.getWidth());
		assertEquals(50, cap.getHeight());
	}

	@Test
	public void oneBitImageIsStoredBottomRowFirstWithThePixelInBitSeven() throws Exception {
		File out = new File(activity().getFilesDir(), "one.bmp");
		// 192 pixels per row pack into exactly 24 bytes, so rows need no padding. 96 rows give
		// 2304 bytes of pixels after the 62-byte header, which is the standard 14-byte file
		// header, 40-byte info header and two 4-byte palette entries.
		Bitmap bmp = Bitmap.createBitmap(192, 96, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLACK);
		bmp.setPixel(0, 0, Color.WHITE);
		bmp.setPixel(191, 95, Color.WHITE);
		new NWImageUtil("").SaveOneBitmapFile(bmp, out.getPath());
		byte[] file = Files.readAllBytes(out.toPath());
		assertEquals(62 + 2304, file.length);
		assertEquals("BM", new String(file, 0, 2, "US-ASCII"));
		int set = 0;
		// Black pixels are stored as 0 and white as 1, so two white pixels give exactly two set
		// bits.
		for (int i = 62; i < file.length; i++) set += Integer.bitCount(file[i] & 0xFF);
		assertEquals(2, set);
		// Pixel (0,0) is in the top row, which is stored last: offset 62 + 95*24. Its leftmost
		// pixel is bit 7, giving 0x80. Pixel (191,95) is in byte 191/8 = 23 of the first stored
		// row, at bit 7 - 191%8 = 0.
		assertEquals((byte) 0x80, file[62 + 95 * 24]);   // top row, first pixel: last row, bit 7
		assertEquals((byte) 0x01, file[62 + 23]);        // bottom row, last pixel: first row, bit 0
	}

	@Test
	public void exceptionLogAppendsTheStackTraceUnderItsHeader() throws Exception {
		Activity act = activity();
		NWExceptionLog log = NWExceptionLog.getInstance(act);
		log.ExceptionFile(new IllegalStateException("first"));
		log.ExceptionFile(new IllegalStateException("second"));
		File file = new File(act.getFilesDir(), "ExceptionLog.txt");
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// (?s) lets '.' cross lines. Each entry is a dashed header with a bracketed timestamp, a
		// blank line, then the stack trace. "first" appearing before "second" shows the second
		// call appended rather than overwrote.
		assertTrue(text, text.matches("(?s)--------\\[\\d{4}-\\d\\d-\\d\\d .+\\]\n\n"
				+ "java.lang.IllegalStateException: first\n\tat .*--------\\[.*IllegalStateException: second\n.*"));
	}

	@Test
	public void phoneCallOpensTheDialerWithTheNumber() {
		Activity act = activity();
		// The number goes into a tel: URI with ACTION_DIAL, so the dialer opens without placing
		// the call.
		NWIntentUtil.phoneCall(act, "0212345678");
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0212345678"), dial.getData());
	}

	@Test
	public void mainHandlerLogsHotswapNotices() {
		// IS_RFID is passed as false so the activity starts up without RFID.
		RFIDActivity rfid = Robolectric.buildActivity(RFIDActivity.class,
				new Intent().putExtra("IS_RFID", false)).setup().get();
		MainHandler handler = new MainHandler(rfid);
		// The arguments are what, arg1 and arg2. The expected log shows arg1 logged as the command
		// and arg2 as the result. It also shows that what 1 adds a hotswap line chosen by arg2 (0
		// gives HOTSWAP_STATE, 1 gives NORMAL_STATE), while what 2 logs only the command line.
		handler.handleMessage(Message.obtain(null, 1, 69, 0));
		handler.handleMessage(Message.obtain(null, 1, 69, 1));
		handler.handleMessage(Message.obtain(null, 2, 69, 0));
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainHandler")) {
			if (item.type == Log.ERROR) logged.add(item.msg);
		}
		assertEquals(List.of("command = 69 result = 0 obj = data", "HOTSWAP STATE CHANGED = HOTSWAP_STATE",
				"command = 69 result = 1 obj = data", "HOTSWAP STATE CHANGED = NORMAL_STATE",
				"command = 69 result = 0 obj = data"), logged);
	}
}
