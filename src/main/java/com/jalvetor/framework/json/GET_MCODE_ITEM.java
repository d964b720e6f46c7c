/*
 * One list entry of a GET_MCODE reply, holding a single SKUKEY string.
 */
package com.jalvetor.framework.json;

public class GET_MCODE_ITEM {

    private String SKUKEY;

    public String getSKUKEY() {
        return SKUKEY;
    }

    public void setSKUKEY(String SKUKEY) {
        this.SKUKEY = SKUKEY;
    }
}
