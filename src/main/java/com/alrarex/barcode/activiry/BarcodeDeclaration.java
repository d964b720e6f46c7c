package com.alrarex.barcode.activiry;

/**
 * Values exchanged with the DSIC barcode tray (DS5_AX).
 */
public class BarcodeDeclaration {

    /**
     * How the tray hands over a read: typed in as key events, or broadcast as the intent
     * app.dsic.barcodetray.BARCODE_BR_DECODING_DATA. SetRecvType takes the ordinal, so
     * INTENT_EVENT is 1.
     */
    public enum RECEIVE_TYPE {
        KEY_EVENT,
        INTENT_EVENT
    }

    /**
     * Symbology of a read, from the intent extra EXTRA_BARCODE_DECODED_SYMBOLE. NOT_READ (-1) is
     * the extra's absence; an id not listed here also counts as NOT_READ.
     */
    public enum SYMBOLOGY_IDENT {
        NOT_READ(-1),
        CODE_39(0),
        CODE_93(1),
        CODE_128(2),
        CODABAR(3),
        EAN_8(4),
        EAN_13(5),
        UPC_A(6),
        UPC_E(7),
        INTERLEAVED_2_OF_5(8),
        GS1_DATABAR(9),
        QR_CODE(10),
        DATA_MATRIX(11),
        PDF417(12),
        AZTEC(13),
        MAXICODE(14);

        private final int value;

        SYMBOLOGY_IDENT(int value) {
            this.value = value;
        }

        public static SYMBOLOGY_IDENT fromInteger(int value) {
            for (SYMBOLOGY_IDENT s : values()) {
                if (s.value == value) return s;
            }
            return NOT_READ;
        }
    }
}
