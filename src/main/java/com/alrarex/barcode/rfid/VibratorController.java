/*
 * Gives vibration and sound feedback for scan results through the system vibrator and the
 * application's playSound. Each method cancels any running vibration first, so a new result
 * replaces an earlier pattern instead of overlapping it.
 */
package com.alrarex.barcode.rfid;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.alrarex.barcode.BMSApplication;

public class VibratorController
{
    private BMSApplication mBMSApplication;
    private Context mContext = null;
    private Vibrator mVibrator = null;

    public VibratorController(Context context)
    {
        mContext = context;
        mBMSApplication = (BMSApplication)((Activity)mContext).getApplication();
        mVibrator =  (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * A result of 0 gives one 300 ms vibration with "effect_2". Any other value waits 50 ms,
     * vibrates 150 ms, pauses 50 ms and vibrates 150 ms, once because repeat is -1, and plays
     * "siren_1".
     */
    public void showResult(int result)
    {
        mVibrator.cancel();

        // 0: success
        if(result == 0)
        {
            mVibrator.vibrate(300);
            mBMSApplication.playSound("effect_2");
        }
        else
        {
            long pattern[] = {50, 150, 50, 150};
            mVibrator.vibrate(pattern, -1);
            mBMSApplication.playSound("siren_1");
        }

    }

    /**
     * The same vibration as a successful showResult, but it plays "effect_1" instead of
     * "effect_2".
     */
    public void showResultSuccess()
    {
        mVibrator.cancel();
        mVibrator.vibrate(300);
        mBMSApplication.playSound("effect_1");
    }

    public void showResultFail()
    {
        mVibrator.cancel();
        long pattern[] = {50, 150, 50, 150};
        mVibrator.vibrate(pattern, -1);
        mBMSApplication.playSound("siren_1");
    }
}
