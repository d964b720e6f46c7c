// Stand-in for the Point Mobile scanner SDK's ScanManager (device.sdk), written from the app's calls.
// The scanner engine is one per device, so its state is static; ScanManager.Device is the device side.
package device.sdk;

import device.common.DecodeResult;

public class ScanManager {

    public int aDecodeGetResultType() {
        return Device.resultType;
    }

    public void aDecodeSetResultType(int type) {
        Device.resultType = type;
    }

    public void aDecodeSetTerminator(int terminator) {
        Device.terminator = terminator;
    }

    /** Fills the last decode into result: its text, or "SCAN AGAIN" after a failed read. */
    public void aDecodeGetResult(DecodeResult result) {
        result.text = Device.text;
        result.symbology = Device.symbology;
    }

    public void aDecodeAPIDeinit() {
        Device.init = false;
    }

    /**
     * Device side of the scanner. A run or test hands in a read with scan(text, symbology) or
     * noRead(), then sends the result broadcast (ACTION_DECODE) as the scanner would. The other
     * fields show what the app set; serial and manufacturer are what Information reports.
     */
    public static final class Device {
        public static final String ACTION_DECODE = "device.scanner.action.DECODE_RESULT";
        public static int resultType, terminator, decodeEnable;
        public static boolean init;
        public static String serial, manufacturer;
        public static String text = "", symbology = "";

        public static void scan(String barcode, String symbologyName) {
            text = barcode;
            symbology = symbologyName;
        }

        public static void noRead() {
            scan("SCAN AGAIN", "");
        }

        public static void reset() {
            resultType = terminator = decodeEnable = 0;
            init = false;
            serial = manufacturer = null;
            text = symbology = "";
        }
    }
}
