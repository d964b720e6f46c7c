/*
 * One scan-data entry with three string fields. QTY and WRITE_CNT are stored as text, so callers
 * must parse them before using them as numbers.
 */
package com.jalvetor.framework.json;

public class RFID_SCANDATA_V01_ITEM {

    private String MCODE;
    private String QTY;
    private String WRITE_CNT;


    public String getMCODE() {
        return MCODE;
    }

    public void setMCODE(String MCODE) {
        this.MCODE = MCODE;
    }

    public String getQTY() {
        return QTY;
    }

    public void setQTY(String QTY) {
        this.QTY = QTY;
    }

    public String getWRITE_CNT() {
        return WRITE_CNT;
    }

    public void setWRITE_CNT(String WRITE_CNT) {
        this.WRITE_CNT = WRITE_CNT;
    }
}
