/*
 * Lets WebView JavaScript start a looping vibration pattern on the given Vibrator and stop it
 * again.
 */
package com.alrarex.barcode.proxy;

import android.os.Vibrator;
import android.webkit.JavascriptInterface;

public class VibrateProxy {

	Vibrator mVib;
	
	public VibrateProxy() {	
	}
	
	public VibrateProxy(Vibrator mVib) {
		this.mVib = mVib;
	}
	
	@JavascriptInterface
	public void andrVibStart() {
		// Waits 300 ms and vibrates 50 ms, twice; repeat index 0 loops the pattern until
		// andrVibEnd cancels it.
		mVib.vibrate(new long[]{300,50,300,50}, 0);
	}
	
	@JavascriptInterface
	public void andrVibEnd() {
		mVib.cancel();
	}
}
