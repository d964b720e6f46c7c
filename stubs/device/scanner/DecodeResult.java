// Stand-in for the older Point Mobile SDK's DecodeResult (device.scanner): one decode, filled by the scanner.
package device.scanner;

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
