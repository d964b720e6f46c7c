/*
 * Logs every message's arg1 and arg2 to the bound RFIDActivity and, for hotswap notices (what 1
 * with arg1 69), also logs which of the two states arg2 reports; all other messages are only
 * logged.
 */
package com.alrarex.barcode.rfid;

import android.os.Handler;
import android.os.Message;

import com.alrarex.barcode.activiry.RFIDActivity;

public class MainHandler extends Handler {
    private static final String TAG = MainHandler.class.getSimpleName();
    /**
     * A strong reference, so the activity stays reachable as long as this handler is.
     */
    private RFIDActivity mActivity;

    public MainHandler(RFIDActivity activity)
    {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        mActivity.showLog(TAG, "command = " + msg.arg1 + " result = " + msg.arg2 + " obj = data");
        switch(msg.what)
        {
            // hotswap notice
            case 1:
                if(msg.arg1 == 69)
                {
                    if(msg.arg2 == 0)
                    {
                        mActivity.showLog(TAG, "HOTSWAP STATE CHANGED = HOTSWAP_STATE");
                    }
                    else if(msg.arg2 == 1)
                    {
                        mActivity.showLog(TAG, "HOTSWAP STATE CHANGED = NORMAL_STATE");
                    }
                }

                break;

            default:
                break;
        }

    }
}
