package com.jalvetor.framework.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class NWDeviceUtil {

	/** Height of the activity's display in pixels. */
	public static int getDeviceSizeHeight(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
}
