/*
 * Reply shape that adds a list of scan-data items to the common result fields; the list starts
 * empty.
 */
package com.jalvetor.framework.json;

import java.util.ArrayList;
import java.util.List;

public class RFID_SCANDATA_V01 extends BaseResult {

    private List<RFID_SCANDATA_V01_ITEM> LIST = new ArrayList<RFID_SCANDATA_V01_ITEM>();

    public List<RFID_SCANDATA_V01_ITEM> getLIST() {
        return LIST;
    }

    public void setLIST(List<RFID_SCANDATA_V01_ITEM> LIST) {
        this.LIST = LIST;
    }
}
