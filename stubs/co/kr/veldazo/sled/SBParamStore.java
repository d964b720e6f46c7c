/*
 * Stand-in for the sled vendor SDK's SBParamStore: which sled barcode-engine parameters exist, the
 * command prefix that names each one, and the values it takes. Here every id 0..65535 is a
 * parameter, named by its two bytes, taking one byte (0..255) as its value.
 */
package co.kr.veldazo.sled;

public class SBParamStore {
    public boolean isSupported(int paramId) {
        return paramId >= 0 && paramId <= 0xFFFF;
    }

    public byte[] getParamBytes(int paramId) {
        return isSupported(paramId) ? new byte[]{(byte) (paramId >> 8), (byte) paramId} : null;
    }

    public boolean isValidValue(int paramId, int value) {
        return value >= 0 && value <= 255;
    }
}
