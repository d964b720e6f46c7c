/*
 * Shows a looping animated loading image in a cancelable dialog, reusing one static dialog while
 * calls come from the same context. Work is posted through a static Handler, so it runs on the
 * looper of the thread that first loaded this class.
 */
package com.jalvetor.framework.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrarex.barcode.R;

/**
 * One dialog shared across calls from the same context. A call from another context (another
 * screen) builds a new one bound to that context.
 */
public class LoadingDialog {
	private static Dialog m_loadingDialog;
	private static Context m_context;
	private static Handler mHandler = new Handler();

	public LoadingDialog() {

	}

	public static void showLoading(final Context context) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (m_loadingDialog == null || m_context != context) {
					m_context = context;
					m_loadingDialog = new Dialog(context,
							android.R.style.Theme_Dialog);

					AnimationDrawable aniDraw = (AnimationDrawable) context
							.getResources().getDrawable(R.anim.loading);
					ImageView loadingView = new ImageView(context);
					loadingView.setBackgroundDrawable(aniDraw);

					// The drawable is started only when it was not already running; a running one
					// is stopped and left that way.
					if (aniDraw.isRunning()) {
						aniDraw.stop();
					} else {
						aniDraw.stop();
						aniDraw.start();
					}

					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					m_loadingDialog.addContentView(loadingView, lp);
					m_loadingDialog.setCancelable(true);
				}

				m_loadingDialog.show();

			}
		});
	}
}
