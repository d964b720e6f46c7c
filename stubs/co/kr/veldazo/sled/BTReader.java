// Stand-in for the VF550 Bluetooth RFID sled reader (BTReader), written from the app's calls. One sled link
// per phone, so the state is static. The reader answers through the Handler given to getReader, with posted
// messages: what 3 Bluetooth (arg1 52 found (Bundle "name"/"addr"), 55/56 scan start/stop, 57 state,
// 60 connected, 61 disconnected), what 1 trigger (41/42 pressed/released in RFID trigger mode 0, 69 hotswap),
// what 4 sled barcode (86/87 trigger in barcode trigger mode 1, 88 read), what 2 phone barcode (80 read),
// what 0 tag access (7 read, obj the hex data; 8 write); arg2 0 is success. BTReader.Device is the device side.
package co.kr.veldazo.sled;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BTReader {
    private static BTReader instance;
    private static Handler handler;
    private static boolean enabled = true, scanning;
    private static String connectedName, connectedAddr;
    private static int triggerMode, accessTimeout, radioPower = 30;
    private static final Map<String, String> paired = new LinkedHashMap<>();
    private static String tid, epcMemory;

    /** Null when an argument is null; otherwise the one reader, now answering to handler. */
    public static synchronized BTReader getReader(Context context, Handler h) {
        if (context == null || h == null) return null;
        if (instance == null) instance = new BTReader();
        handler = h;
        return instance;
    }

    private static void post(int what, int arg1, int arg2, Object obj) {
        if (handler != null) handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    public boolean SD_Open() {
        return handler != null;
    }

    public boolean BT_IsEnabled() {
        return enabled;
    }

    public boolean BT_Enable() {
        if (!enabled) {
            enabled = true;
            post(3, 57, 0, null);
        }
        return true;
    }

    /** 2 while a sled is connected, else 0. */
    public int BT_GetConnectState() {
        return connectedAddr != null ? 2 : 0;
    }

    public String BT_GetConnectedDeviceName() {
        return connectedName;
    }

    public String BT_GetConnectedDeviceAddr() {
        return connectedAddr;
    }

    public Set<BluetoothDevice> BT_GetPairedDevices() {
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (enabled && adapter != null) {
            for (Map.Entry<String, String> e : paired.entrySet()) {
                BluetoothDevice device = adapter.getRemoteDevice(e.getKey());
                nameOnHost(device, e.getValue());
                devices.add(device);
            }
        }
        return devices;
    }

    /** A paired device's name is the phone's Bluetooth data; under Robolectric its ShadowBluetoothDevice holds it. */
    private static void nameOnHost(BluetoothDevice device, String name) {
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
        } catch (ReflectiveOperationException e) {
            // not under Robolectric: the phone's Bluetooth names the device itself
        }
    }

    /** Posts 55, then 52 for every sled in range (the paired ones). */
    public boolean BT_StartScan() {
        if (!enabled || scanning) return false;
        scanning = true;
        post(3, 55, 0, null);
        for (Map.Entry<String, String> e : paired.entrySet()) {
            Bundle b = new Bundle();
            b.putString("name", e.getValue());
            b.putString("addr", e.getKey());
            post(3, 52, 0, b);
        }
        return true;
    }

    public boolean BT_StopScan() {
        if (!scanning) return false;
        scanning = false;
        post(3, 56, 0, null);
        return true;
    }

    public boolean BT_Connect(String addr) {
        if (!enabled || connectedAddr != null || !paired.containsKey(addr)) return false;
        connectedName = paired.get(addr);
        connectedAddr = addr;
        post(3, 60, 0, null);
        return true;
    }

    public boolean BT_Disconnect() {
        if (connectedAddr == null) return false;
        connectedName = connectedAddr = null;
        post(3, 61, 0, null);
        return true;
    }

    /** 0: the trigger reads RFID tags, 1: the trigger reads barcodes. */
    public int SD_GetTriggerMode() {
        return triggerMode;
    }

    public int SD_SetTriggerMode(int mode) {
        triggerMode = mode;
        return 0;
    }

    public int RF_GetAccessTimeout() {
        return accessTimeout;
    }

    public int RF_SetAccessTimeout(int timeout) {
        accessTimeout = timeout;
        return 0;
    }

    public int RF_GetRadioPowerState() {
        return radioPower;
    }

    public int RF_SetRadioPowerState(int power) {
        radioPower = power;
        return 0;
    }

    /**
     * Reads words [start, start + length) of bank 2 (TID) or 1 (EPC: CRC, PC, then the EPC from word 2)
     * of the tag held to the antenna. Returns -1 with no sled connected; the result arrives as what 0,
     * arg1 7, arg2 0 with the hex in obj, or arg2 -1 with no tag or outside the memory.
     */
    public int RF_READ(int bank, int start, int length, String accessPw, boolean needSelection) {
        if (connectedAddr == null) return -1;
        String mem = bank == 2 ? tid : bank == 1 ? epcMemory : null;
        if (mem == null || start < 0 || length <= 0 || (start + length) * 4 > mem.length()) post(0, 7, -1, null);
        else post(0, 7, 0, mem.substring(start * 4, (start + length) * 4));
        return 0;
    }

    /**
     * Writes the hex data into bank 1 (EPC) from word start; the tag takes whole 16-bit words only. Returns
     * -1 with no sled connected and -2 for data that is not whole hex words (nothing reaches the sled); the
     * result arrives as what 0, arg1 8, arg2 0, or -1 with no tag, another bank, or outside the memory.
     */
    public int RF_WRITE(int bank, int start, String data, String accessPw, boolean needSelection) {
        if (connectedAddr == null) return -1;
        if (data == null || data.isEmpty() || data.length() % 4 != 0 || !data.matches("[0-9A-Fa-f]+")) return -2;
        int end = start * 4 + data.length();
        if (epcMemory == null || bank != 1 || start < 0 || end > epcMemory.length()) {
            post(0, 8, -1, null);
        } else {
            epcMemory = epcMemory.substring(0, start * 4) + data.toUpperCase() + epcMemory.substring(end);
            post(0, 8, 0, null);
        }
        return 0;
    }

    /** Device side: what a run or test does to the phone, the sled and the tags. */
    public static final class Device {
        /** Pairs a sled with the phone (address like "00:11:22:33:44:55"). */
        public static void pair(String name, String addr) {
            paired.put(addr, name);
        }

        /** Turns the phone's Bluetooth on or off; off drops the link (posting 61 if one was up). Posts 57. */
        public static void setBluetooth(boolean on) {
            enabled = on;
            if (!on) {
                scanning = false;
                if (connectedAddr != null) post(3, 61, 0, null);
                connectedName = connectedAddr = null;
            }
            post(3, 57, 0, null);
        }

        /** The sled's trigger, when connected: 41/42 (what 1) in RFID mode, 86/87 (what 4) in barcode mode. */
        public static void trigger(boolean pressed) {
            if (connectedAddr == null) return;
            if (triggerMode == 0) post(1, pressed ? 41 : 42, 0, null);
            else post(4, pressed ? 86 : 87, 0, null);
        }

        /** The sled reads a barcode (null: a failed read), when connected and in barcode trigger mode. */
        public static void barcode(String text) {
            if (connectedAddr != null && triggerMode == 1) post(4, 88, text != null ? 0 : -1, text);
        }

        /** The phone's own scanner reads a barcode (null: a failed read). */
        public static void phoneBarcode(String text) {
            post(2, 80, text != null ? 0 : -1, text);
        }

        /** The sled's hotswap state changes (0 hotswap, 1 normal). */
        public static void hotswap(int state) {
            post(1, 69, state, null);
        }

        /** Holds a tag to the antenna: its TID and EPC as hex (whole words). */
        public static void holdTag(String tidHex, String epcHex) {
            tid = tidHex.toUpperCase();
            epcMemory = "0000" + String.format("%04X", (epcHex.length() / 4) << 11) + epcHex.toUpperCase();
        }

        public static void removeTag() {
            tid = epcMemory = null;
        }

        /** The EPC of the held tag (from word 2), as the tag now holds it; null with no tag. */
        public static String epc() {
            return epcMemory == null ? null : epcMemory.substring(8);
        }

        public static void reset() {
            instance = null;
            handler = null;
            enabled = true;
            scanning = false;
            connectedName = connectedAddr = null;
            triggerMode = accessTimeout = 0;
            radioPower = 30;
            paired.clear();
            tid = epcMemory = null;
        }
    }
}
