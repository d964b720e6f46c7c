package com.alrarex.barcode;

import android.app.Application;

import com.alrarex.barcode.util.SoundPoolManager;

/**
 * Loads the scan sounds once per process; VibratorController plays them by key.
 */
public class BMSApplication extends Application {

    private SoundPoolManager mSoundPoolManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mSoundPoolManager = new SoundPoolManager(this);
        mSoundPoolManager.setSoundFile("effect_1", R.raw.effect_1);
        mSoundPoolManager.setSoundFile("effect_2", R.raw.effect_2);
        mSoundPoolManager.setSoundFile("siren_1", R.raw.siren_1);
    }

    /**
     * Plays the sound loaded under key ("effect_1", "effect_2" or "siren_1"); other keys play
     * nothing. Call on a looper thread (see SoundPoolManager.playSound).
     */
    public void playSound(String key) {
        mSoundPoolManager.playSound(key);
    }
}
