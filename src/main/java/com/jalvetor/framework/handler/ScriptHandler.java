/*
 * Dispatches messages on the thread this Handler is bound to. A SYNC_START message starts an
 * AsyncMasterLoader with the message's String array, and a BULK_INSERT_START message starts an
 * AsyncDBInsertLoader with its String. Both loaders receive the activity and the second handler
 * given to the constructor. Any other code shows a short toast.
 */
package com.jalvetor.framework.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jalvetor.framework.async.AsyncDBInsertLoader;
import com.jalvetor.framework.async.AsyncMasterLoader;
import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.util.NWLog;

public class ScriptHandler extends Handler {

    private Activity act;
    /**
     * Passed to each loader this handler starts; it is a separate object from this ScriptHandler.
     */
    private Handler handler;

    public ScriptHandler(Activity act, Handler handler){
        this.act = act;
        this.handler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
            // master data sync request
            case NWConf.HandlerMsg.SYNC_START :
                NWLog.d("동기화 [2] ScriptHandler 호출 >>>" + msg.obj);
                // msg.obj must be a String[] here; any other type throws ClassCastException.
                new AsyncMasterLoader(act, handler).execute((String[]) msg.obj);
                break;
            // scan data insert request
            case NWConf.HandlerMsg.BULK_INSERT_START :
                NWLog.d("백크인서트 [2] ScriptHandler 호출 >>>");
                // msg.obj must be a single String for this case.
                new AsyncDBInsertLoader(act, handler).execute((String)msg.obj);
                break;
            default:
                Toast.makeText(this.act,"Undefined message received.", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
