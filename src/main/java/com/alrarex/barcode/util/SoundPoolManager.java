/*
 * Loads short sound resources into one SoundPool under string keys and plays them by key; a key
 * must first be registered with setSoundFile, or playSound ignores it.
 */
package com.alrarex.barcode.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;

import java.util.HashMap;

public class SoundPoolManager {

    private Context mContext;
    private SoundPool mSoundPool;
    private HashMap<String, Integer> mSoundBeep;

    public SoundPoolManager(Context context) {
        this.mContext = context;
        mSoundBeep = new HashMap<>();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most eight streams can play at once in this pool.
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(audioAttributes)
                .build();
    }

    public void setSoundFile(String key, int res) {
        // load decodes in the background and returns a sound ID at once; a repeated key replaces
        // the stored ID.
        mSoundBeep.put(key, mSoundPool.load(mContext, res, 1));
    }

    public void playSound(String key) {
        Integer soundId = mSoundBeep.get(key);
        if (soundId != null) {
            // Full volume on both channels, priority 0, no looping, normal playback rate.
            mSoundPool.play(soundId, 1, 1, 0, 0, 1);

            if(key.equals("siren_1")) {
                Handler handler = new Handler();
                // Handler() binds to the calling thread's Looper; after 1500 ms autoPause pauses
                // every active stream in the pool, not only the siren.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSoundPool.autoPause();
                    }
                }, 1500);
            }
        }
    }

    public void releaseSoundPool() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }
}
