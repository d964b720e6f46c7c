package com.jalvetor.framework.util;

public class NWUtil {

	/**
	 * The text after the URL's last '/', e.g. "https://host/apk/a.apk" gives "a.apk"; a query
	 * string stays on.
	 */
	public static String getFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * The file name alone: the URL's query and fragment are cut first, so
	 * "https://host/apk/a.apk?v=2" gives "a.apk".
	 */
	public static String getFileNameOnly(String url) {
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) path = path.substring(0, cut);
		cut = path.indexOf('#');
		if (cut >= 0) path = path.substring(0, cut);
		return getFileName(path);
	}
}
