/*
 * Fills the content container with an RFID fragment or a barcode fragment, chosen by the IS_RFID
 * intent extra. It also offers log and toast helpers for them to call.
 */
package com.alrarex.barcode.activiry;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alrarex.barcode.R;
import com.alrarex.barcode.rfid.BarcodeFragment;
import com.alrarex.barcode.rfid.RFIDFragment;

public class RFIDActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfid);
        // A missing extra counts as true, so only an explicit false selects the barcode fragment.
        boolean isRFID = getIntent().getBooleanExtra("IS_RFID", true);
        if (isRFID) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // replace() swaps out any fragment already in the container, so only one scanner view
            // is shown.
            ft.replace(R.id.content, RFIDFragment.newInstance());
            ft.commit();
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content, BarcodeFragment.newInstance());
            ft.commit();
        }

    }

    public void showLog(String tag, String msg) {
        // Logs at error level whatever the message's importance.
        Log.e(tag, msg);
    }

    public void showToastMsg(String msg) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(this, msg, duration);
        toast.show();
    }
}
