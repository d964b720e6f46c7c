package com.jalvetor.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NWCheckUtil {

	/**
	 * True when the active network (Wi-Fi or mobile) is connected.
	 */
	public static boolean networkCheck(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Same check as networkCheck; with showMsg, a toast tells the user there is no network.
	 * Call with showMsg only on a looper thread.
	 */
	public static boolean isNetworkStat(Context context, boolean showMsg) {
		boolean connected = networkCheck(context);
		if (!connected && showMsg) {
			Toast.makeText(context, "네트워크에 연결되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
		}
		return connected;
	}

	/**
	 * Keeps digits only and turns the Korean country code into the domestic 0, so
	 * "+82 10-1234-5678" gives "01012345678". Null gives "".
	 */
	public static String checkPhoneNo(String phoneNo) {
		if (phoneNo == null) return "";
		String no = phoneNo.replaceAll("[^0-9+]", "");
		if (no.startsWith("+82")) no = "0" + no.substring(3);
		return no.replace("+", "");
	}
}
