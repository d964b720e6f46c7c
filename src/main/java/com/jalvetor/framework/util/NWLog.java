/*
 * Thin wrappers over android.util.Log for the debug, error, warning and info levels, all gated by
 * one constant flag. The one-argument forms log under the shared TAG, and the two-argument forms
 * pass the caller's tag through.
 */
package com.jalvetor.framework.util;

import android.util.Log;

/**
 * Log 로그클래스 - NWLog.e(“에러로그”) 호출
 */
public class NWLog {
	/**
	 * The flag is a compile-time constant, so setting it to false turns every method below into a
	 * no-op.
	 */
	private static final boolean BOOL_LOG = true;
	private static final String TAG = "JALVETOR-Log";
	
	public static void d(String msg){
		if(BOOL_LOG)
		Log.d(TAG, msg);
	}
	public static void d(String tag, String msg){
		if(BOOL_LOG)
		Log.d(tag, msg);
	}
	
	public static void e(String msg){
		if(BOOL_LOG)
		Log.e(TAG, msg);
	}
	public static void e(String tag, String msg){
		if(BOOL_LOG)
		Log.e(tag, msg);
	}
	
	public static void w(String msg){
		if(BOOL_LOG)
		Log.w(TAG, msg);
		
	}
	public static void w(String tag, String msg){
		if(BOOL_LOG)
		Log.w(tag, msg);
	}
	
	public static void i(String msg){
		if(BOOL_LOG)
		Log.i(TAG, msg);
	}
	public static void i(String tag, String msg){
		if(BOOL_LOG)
		Log.i(tag, msg);
	}
}
