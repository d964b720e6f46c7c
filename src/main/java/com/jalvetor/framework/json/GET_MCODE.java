/*
 * Reply shape that adds a list of SKU-key items to the common result fields.
 */
package com.jalvetor.framework.json;

import java.util.ArrayList;
import java.util.List;

public class GET_MCODE extends BaseResult {

    /**
     * Starts empty, so getLIST returns null only after setLIST(null).
     */
    private List<GET_MCODE_ITEM> LIST = new ArrayList<GET_MCODE_ITEM>();


    public List<GET_MCODE_ITEM> getLIST() {
        return LIST;
    }


    public void setLIST(List<GET_MCODE_ITEM> LIST) {
        this.LIST = LIST;
    }
}
