/*
 * Stand-in for the sled vendor SDK's Converter: the number and byte helpers Reader uses.
 */
package co.kr.veldazo.sled;

import android.os.SystemClock;

public class Converter {
    /**
     * Decimal text, such as a config value, as an int; -1 when it is null or not a number.
     */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The value as four bytes, most significant first.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int parseInt(String text, int radix) {
        return Integer.parseInt(text, radix);
    }

    public static void sleep(long millis) {
        SystemClock.sleep(millis);
    }
}
