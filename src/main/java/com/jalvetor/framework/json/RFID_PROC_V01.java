/*
 * Reply shape that adds an output code and message to the common result fields.
 */
package com.jalvetor.framework.json;

public class RFID_PROC_V01 extends BaseResult {

    /**
     * Kept as a String and separate from the int RETURN_CODE that isResult checks.
     */
    private String P_OUT_CODE;
    private String P_OUT_MSG;


    public String getP_OUT_CODE() {
        return P_OUT_CODE;
    }

    public void setP_OUT_CODE(String P_OUT_CODE) {
        this.P_OUT_CODE = P_OUT_CODE;
    }

    public String getP_OUT_MSG() {
        return P_OUT_MSG;
    }

    public void setP_OUT_MSG(String P_OUT_MSG) {
        this.P_OUT_MSG = P_OUT_MSG;
    }
}
