// Stand-in for the Point Mobile SDK's device Information (device.sdk). Reports the serial and maker that
// the device side sets in ScanManager.Device, else the platform's Build values.
package device.sdk;

import android.os.Build;

public class Information {

    public String getSerialNumber() {
        return ScanManager.Device.serial != null ? ScanManager.Device.serial : Build.SERIAL;
    }

    public String getManufacturer() {
        return ScanManager.Device.manufacturer != null ? ScanManager.Device.manufacturer : Build.MANUFACTURER;
    }
}
