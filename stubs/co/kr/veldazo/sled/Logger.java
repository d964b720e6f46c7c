/*
 * Stand-in for the sled vendor SDK's Logger: writes Reader's lines to the Android log.
 */
package co.kr.veldazo.sled;

import android.util.Log;

public class Logger {
    /**
     * Level 0 is an error, 1 a warning, 2 info and 3 debug; show false leaves the line out.
     */
    public static void log(int level, boolean show, String tag, String message) {
        if (show) {
            Log.println(Log.ERROR - level, tag, message);
        }
    }
}
