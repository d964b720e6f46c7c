package com.alrarex.barcode.activiry;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Camera barcode scan (zxing-android-embedded). A read finishes with RESULT_OK and the extras
 * SCAN_RESULT (the text) and SCAN_RESULT_FORMAT (e.g. "CODE_128"); back gives RESULT_CANCELED.
 * A SCAN_MODE zxing does not know, such as "BAR_CODE_MODE", leaves every format enabled.
 */
public class BarCodeActivity extends CaptureActivity {
}
