/*
 * Forwards text copied to the system clipboard to a callback, once per change of value.
 * initClipManager registers a listener on the clipboard service; on each change it takes the first
 * item's text, skips it if it equals the last forwarded text, otherwise records it, passes it to
 * IBarcodeResult and then clears the clipboard. lastCopiedText is static, so every listener
 * registered through this class shares one record of the last forwarded text.
 */
package com.alrarex.barcode.pda;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

public class ClipboardHelper {
    /**
     * Static and shared by all registered listeners. It starts empty, so a first change whose text
     * is "" is not forwarded.
     */
    private static String lastCopiedText = "";

    public static void initClipManager(Context context, IBarcodeResult onBarcodeResult) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(() -> {
                ClipData clip = clipboardManager.getPrimaryClip();
                // Only the first item of a clip is read; any further items are ignored.
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence text = clip.getItemAt(0).getText();
                    // Clips without text (e.g. URIs or intents) are ignored
                    if (text == null) {
                        return;
                    }
                    String txt1 = text.toString();
                    Log.d("TLOG", "clip txt1:" + txt1);
                    // Clearing the clipboard below fires this listener again. Trace for a copy of
                    // "A1": "A1" differs from "", so it is recorded and forwarded. The clear then
                    // yields "", which differs from "A1", so "" is recorded and forwarded too.
                    // That clear yields "" once more, which now matches and stops the chain.
                    // Because the record ends as "", copying "A1" a second time is forwarded
                    // again.
                    if (!txt1.equals(lastCopiedText)) {
                        lastCopiedText = txt1;
                        Log.d("TLOG", "clip txt2:" + txt1);
                        onBarcodeResult.result(txt1);
                        // Replaces the clip with empty plain text. This resets the record to ""
                        // through the second listener call traced above.
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
                    }
                }
            });
        }
    }
}
