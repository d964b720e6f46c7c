package com.jalvetor.framework.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

	private static StringUtil instance;

	public static synchronized StringUtil getInstance() {
		if (instance == null) {
			instance = new StringUtil();
		}
		return instance;
	}

	/** Parses JSON object text, e.g. {"A":[{"K":"V"}]}. */
	public JSONObject toJSONObject(String str) throws JSONException {
		return new JSONObject(str);
	}

	/** Parses JSON array text, e.g. [{"K":"V"}]. */
	public JSONArray toJSONArray(String str) throws JSONException {
		return new JSONArray(str);
	}
}
