/*
 * Holds one adapter row's values, all filled in by BTListAdapter.addItem.
 */
package com.alrarex.barcode.rfid;

public class BTListItem	{

    public BTListItem () {

    }

    public int mIv = -1;
    public String mName = null;
    public String mAddress = null;
    public int mDupCount = 0;
    public boolean mHasPc = true;

}
