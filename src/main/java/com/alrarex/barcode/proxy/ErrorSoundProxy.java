/*
 * Plays one of four bundled siren sounds on the alarm channel when JavaScript reports an error,
 * and stops it on request. playSoundFail and Beeper resolve a name to a raw resource URI, release
 * any previous player, prepare a new MediaPlayer and start it through playBeeper. One mediaPlayer
 * field is shared by all calls, so a new sound first stops the current one. stop releases the
 * player and clears the field.
 */
package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alrarex.barcode.R;
import com.jalvetor.framework.module.webview.NWWebview;

public class ErrorSoundProxy {
	
	
	private String TAG = "ErrorSoundProxy";
	
	private MediaPlayer mediaPlayer;
	/**
	 * Top of the 0–100 scale used by playBeeper's logarithmic volume curve.
	 */
	private static final float MAX_VOLUME = 100;
	private Activity mAct;
	private NWWebview mWebView;
	/**
	 * 생성자
	 * 
	 * @param act
	 * @param webView
	 */
	public ErrorSoundProxy(Activity act, NWWebview webView) {
		super();
		this.mAct = act;
		this.mWebView = webView;
	}
	
	
	/**
	 * 에러 사운드 실행
	 * @param soundNm 사운드 이름
	 * @param loopCnt 반복횟수 (-1 이면 무한 반복)
	 */
	@JavascriptInterface
	public void playSoundFail(String soundNm, int loopCnt) {
		Log.d("ssun", "type -> " + soundNm);
		Log.d("ssun", "loopCnt -> " + loopCnt);
		
		Beeper(soundNm, loopCnt);
	}
	
	private Uri getSoundFileUri(String file_nm) {
		Uri soundUri = null;
		
		// Any name other than siren1 to siren4 falls through to siren1.
		if(file_nm == "siren1" || file_nm.equals("siren1")) {
	    	soundUri = Uri.parse("android.resource://"+ mAct.getPackageName() +"/"+ R.raw.siren1);
	    } else if(file_nm == "siren2" || file_nm.equals("siren2")) {
	    	soundUri = Uri.parse("android.resource://"+ mAct.getPackageName() +"/"+ R.raw.siren2);
	    } else if(file_nm == "siren3" || file_nm.equals("siren3")) {
	    	soundUri = Uri.parse("android.resource://"+ mAct.getPackageName() +"/"+ R.raw.siren3);
	    }else if(file_nm == "siren4" || file_nm.equals("siren4")) {
	    	soundUri = Uri.parse("android.resource://"+ mAct.getPackageName() +"/"+ R.raw.siren4);
	    } else {
	    	// 기본값 : 사이렌1
	    	soundUri = Uri.parse("android.resource://"+ mAct.getPackageName() +"/"+ R.raw.siren1);
	    }
		
		return soundUri;
	}
	
	@JavascriptInterface
	public void Beeper(String soundNm, int loopCnt) {
		try {
			Uri soundUri = getSoundFileUri(soundNm);
			if (soundUri != null) {
				stop();
				mediaPlayer = new MediaPlayer();
				// Alarm usage, the alarm stream and FLAG_AUDIBILITY_ENFORCED send playback through
				// the alarm channel rather than media volume.
				AudioAttributes audioAttributes = new AudioAttributes.Builder().setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).setLegacyStreamType(AudioManager.STREAM_ALARM).setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		
				mediaPlayer.setDataSource(mAct, soundUri);
				mediaPlayer.setAudioAttributes(audioAttributes);
				// prepare() is synchronous, so the player is ready before playBeeper calls start.
				mediaPlayer.prepare();
			
				// Beeper always plays at volume 100.
				playBeeper(100, loopCnt);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
			
	}
	
	public void playBeeper(int vol, int loopCnt){
		if( mediaPlayer.isPlaying() == true ) {
			stop();
		}
		
		// Maps vol onto a log curve. For vol 50: ln 50 / ln 100 ≈ 0.85, so the gain is 1 − 0.85 ≈
		// 0.15. For vol 0 the ratio is 1 and the gain is 0.
		float log = (float)(Math.log(MAX_VOLUME - vol) / Math.log(MAX_VOLUME));
		
		mediaPlayer.setVolume(1 - log, 1 - log);
		// Only -1 loops until stop is called. Any other loopCnt plays the sound once.
		if(loopCnt == -1) {
			mediaPlayer.setLooping(true);
		} else {
			mediaPlayer.setLooping(false);
		}
		mediaPlayer.start();
	}
	
	@JavascriptInterface
	public void recoverVolumeValueNStopSoundFail() {
		stop();
	}
	
	//소리 Stop
	public void stop() {
		// Releases native resources and nulls the field, so the next Beeper builds a fresh player.
		// With nothing playing this does nothing.
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
}
