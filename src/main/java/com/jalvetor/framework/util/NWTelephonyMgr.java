package com.jalvetor.framework.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NWTelephonyMgr {

	/**
	 * The line 1 number cleaned by NWCheckUtil.checkPhoneNo; "" when there is none or the phone
	 * permission is not granted.
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return NWCheckUtil.checkPhoneNo(tm.getLine1Number());
		} catch (SecurityException e) {
			NWLog.e(e.toString());
			return "";
		}
	}
}
