/*
 * Shows a dimmed, title-less loading dialog with an animated GIF and a message line, kept as one
 * static instance tied to one activity. getInstance creates it and dismisses the one built for a
 * previous activity. show and closeDialog post their work to the front of the handler queue of the
 * thread that created the dialog, and both act on the static instance, not on the object they are
 * called on, so getInstance must come first. The views are bound only in onCreate, which runs on
 * the first show.
 */
package com.jalvetor.framework.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alrarex.barcode.R;
import com.jalvetor.framework.module.gif.GifMovieView;
import com.jalvetor.framework.util.NWLog;

public class LodingGifDialog extends Dialog {
	private TextView mContentView;
	private String mTitle, mContent;
	private Button mLeftButton, mRightButton;
	private View.OnClickListener mLeftClickListener, mRightClickListener;
	private GifMovieView gifview;
	private Handler mHandler = new Handler();
	private Runnable loadingRunnable = null;
	/**
	 * Shared across callers; preAct records which activity it was built for.
	 */
	public static LodingGifDialog instance = null;

	public static Activity preAct = null;


	private TextView tv_msg = null;

	public LodingGifDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
	}

	public LodingGifDialog(Context context, String title,
			View.OnClickListener singleListener) {
		super(context, android.R.style.Theme_Dialog);
		mTitle = title;
		mLeftClickListener = singleListener;
	}

	public LodingGifDialog(Context context, String title, String content,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Dialog);
		mTitle = title;
		mContent = content;
		mLeftClickListener = leftListener;
		mRightClickListener = rightListener;
	}

	public synchronized static LodingGifDialog getInstance(Activity act) {

		// A different activity gets a new dialog, since a dialog is bound to the context it was
		// built with.
		if (instance == null || preAct != act) {
			if (instance != null)
				instance.dismiss();

			preAct = act;
			instance = new LodingGifDialog(preAct);
		}

		return instance;
	}

	public synchronized void show(final String msg) {

		try {
			mHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					// Dismissing a showing dialog first lets the check below show it again, so a
					// repeated call re-shows it with the new message.
					if (instance != null && instance.isShowing()) {
						instance.dismiss();
					}

					if (instance != null) {
						if (!instance.isShowing()) {
							instance.show();
							// instance.show() runs onCreate on first display, so tv_msg is bound
							// by the time the text update posted here runs.
							instance.setLoadingMsg(msg);
						}
					}
				}
			});
		}

		catch (Exception e) {
			instance.setCancelable(true);

			NWLog.e("LodingGifDialog", e.getMessage());
		}

	}

	public synchronized void closeDialog() {

		try {
			mHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					if (instance != null && instance.isShowing()) {
						instance.dismiss();
					}
				}
			});
		} catch (Exception e) {
			NWLog.e("LodingGifDialog", e.getMessage());

		} finally {
			// Runs whether or not posting succeeded, and acts on the static instance.
			instance.setCancelable(true);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// dimAmount is on a 0 to 1 scale, where 1 is fully dark.
		lpWindow.dimAmount = (float) 0.8;
		getWindow().setAttributes(lpWindow);


		setContentView(R.layout.custom_dialog);
		setLayout();

	}

	public void setLoadingRunnable(Runnable p_loadingRunnable) {
		loadingRunnable = p_loadingRunnable;
	}

	public Runnable getLoadingRunnable() {
		return loadingRunnable;
	}

	/**
	 * Removes the stored runnable only from the given handler, which has to be the one it was
	 * posted to.
	 */
	public void stopLoadingRunnable(Handler handler) {
		if (loadingRunnable != null) {
			handler.removeCallbacks(loadingRunnable);
		}
	}

	private void setContent(String content) {
		if (mContentView != null) {
			mContentView.setText(content);
		}
	}

	public void setLoadingMsg(final String msg) {
		mHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				if (tv_msg != null) {
					tv_msg.setText(msg);
				}
			}
		});
	}

	private void setClickListener(View.OnClickListener leftListener,
			View.OnClickListener rightListener) {
		if ((leftListener != null) && (rightListener != null)) {
			if (mLeftButton != null) {
				mLeftButton.setOnClickListener(leftListener);
			}
			mRightButton.setOnClickListener(rightListener);
		} else if (leftListener != null && rightListener == null) {
			if (mLeftButton != null) {
				mLeftButton.setOnClickListener(leftListener);
			}
		}
	}

	private void setLayout() {
		// Looks up R.id.gifview and R.id.tv_msg in R.layout.custom_dialog, so setContentView has
		// to run first.
		gifview = (GifMovieView) findViewById(R.id.gifview);
		gifview.setMovieResource(R.drawable.loading);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
	}
}
