/*
 * Holds the fields common to every JSON reply: a message, a name and a numeric return code.
 */
package com.jalvetor.framework.json;

public class BaseResult {

    public static final int SUCCESS = 200;

    private String RETURN_MSG;
    private String NAME;
    private int RETURN_CODE;


    public String getRETURN_MSG() {
        return RETURN_MSG;
    }

    public void setRETURN_MSG(String RETURN_MSG) {
        this.RETURN_MSG = RETURN_MSG;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public int getRETURN_CODE() {
        return RETURN_CODE;
    }

    public void setRETURN_CODE(int RETURN_CODE) {
        this.RETURN_CODE = RETURN_CODE;
    }

    public boolean isResult() {
        // RETURN_CODE defaults to 0, so a reply that never sets it counts as a failure; only
        // exactly 200 passes.
        return RETURN_CODE == SUCCESS;
    }

}
