// Stand-in for the Point Mobile SDK's DecodeResult (device.common): one decode, filled by the scanner.
package device.common;

public class DecodeResult {
    public String text = "";
    public String symbology = "";

    public DecodeResult recycle() {
        text = "";
        symbology = "";
        return this;
    }

    @Override
    public String toString() {
        return text;
    }
}
