/*
 * Starts two system screens from a context: the dialer with a number filled in, and the download
 * manager's list of downloads.
 */
package com.jalvetor.framework.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class NWIntentUtil {
	/**
	 * ACTION_DIAL only opens the dialer, so no call is placed and no call permission is needed.
	 * The number is appended to "tel:" without any encoding.
	 */
	public static void phoneCall(android.content.Context context, String phonenumber){
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phonenumber));
		context.startActivity(intent);
	}
	
	/**
	 * The annotation only quiets API-level lint for DownloadManager, which exists from API 9.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void downloadManager(Context context){
		Intent intent = new Intent();
	    intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
	    context.startActivity(intent);
	}
}
