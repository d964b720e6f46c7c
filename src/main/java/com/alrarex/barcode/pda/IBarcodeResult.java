/*
 * Callback that receives one barcode string per call.
 */
package com.alrarex.barcode.pda;

public interface IBarcodeResult {
    void result(String result);
}
