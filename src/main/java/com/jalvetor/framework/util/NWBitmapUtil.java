package com.jalvetor.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class NWBitmapUtil {

	/**
	 * The bitmap resource resId scaled to width x height pixels. Null when the resource is not a
	 * bitmap.
	 */
	public static Drawable resImageSizeChange(Context context, int resId, int width, int height) {
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
		if (src == null) return null;
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(src, width, height, true));
	}
}
