// Stand-in for the older Point Mobile SDK's DecodeResult (device.scanner): one decode, filled by the scanner,
// the same as the newer SDK's device.common.DecodeResult.
package device.scanner;

public class DecodeResult extends device.common.DecodeResult {
}
