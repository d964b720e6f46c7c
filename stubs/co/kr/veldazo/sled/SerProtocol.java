/*
 * Stand-in for the sled vendor SDK's SerProtocol, the serial protocol to a sled on the handset's
 * serial port, together with the sled itself: its RFID module, its barcode engine and the tags in
 * front of it (the device side is the static class Sled). It also holds the handset barcode engine
 * that Reader's BC_ calls switch. Written from Reader's calls; the sled answers at once.
 *
 * Answers and events go to the Handler given to getReader:
 *   what=0 tag answers: arg1 INVENTORY_TAG (obj EPC, or "EPC;rssi" for a locating inventory),
 *          CUSTOM_INVENTORY (obj "EPC;bank data"), READ (obj data), WRITE (write, block write,
 *          erase and permalock, lock, kill, DNA key insertion and activation), KEY_VERIFY, TAM
 *          (obj "challenge;response[;block]"); arg2 0 on success, NO_TAG or REFUSED otherwise.
 *   what=1 sled events: arg1 41 trigger pressed, 42 released (RFID trigger mode), 47 woken up
 *          (arg2 0, or -1 when the wakeup failed).
 *   what=2 handset barcode: arg1 80 read, obj the code.
 *   what=4 sled barcode: arg1 86 trigger pressed, 87 released (barcode trigger mode), 88 read,
 *          obj the code.
 * A tag access keeps the protocol blocked until its answer is handed to the Handler's Looper; an
 * inventory keeps the state at 2 until it stops.
 */
package co.kr.veldazo.sled;

import android.content.Context;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SerProtocol {
    public static final int INVENTORY_TAG = 1, CUSTOM_INVENTORY = 2, READ = 7, WRITE = 8, KEY_VERIFY = 9, TAM = 10;
    /** arg2 of a failed tag answer: no tag answered, or the tag refused (password, lock, range, data). */
    public static final int NO_TAG = -1, REFUSED = -2;
    static final int IDLE = 0, INVENTORY = 2, CONNECTING = 65552;
    static final String LIB_VERSION = "SerProtocol stand-in 1.0", DEFAULT_DYN = "default";
    /** Region keys by region number, as RF_GetAvailableRegionAtThisDevice names them. */
    static final List<String> REGIONS = Arrays.asList("KOREA", "ETSI", "FCC", "AUSTRALIA", "BANGLADESH",
            "BRAZIL", "BRUNEI", "CHINA", "HONGKONG", "INDIA", "INDONESIA", "IRAN", "ISRAEL", "JAPAN_1",
            "JAPAN_2", "JORDAN", "MALAYSIA", "MOROCCO", "NEW_ZEALAND", "PAKISTAN", "PERU", "PHILIPPINES",
            "SINGAPORE", "SOUTH_AFRICA", "TAIWAN", "THAILAND", "URUGUAY", "VENEZUELA", "VIETNAM", "RUSSIA",
            "ALGERIA", "EGYPT", "CHILE", "GUATEMALA", "MACAO", "NICARAGUA", "CAMBODIA", "MYANMAR");
    /** Region group by region number, the groups of Reader's checkRegionAllowed. */
    static final int[] GROUPS = {0, 1, 0, 0, 0, 0, 0, 4, 0, 1, 0, 1, 0, 2, 3, 1, 0, 7, 0, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 1, 6, 5, 8, 0, 0, 0, 1, 1};
    /** Sled setting writes: command -> {read command that gives the value back, fixed value or -1}. */
    static final Map<Integer, int[]> WRITES = new HashMap<>();

    static {
        int[] w = {-112, 7, -1, -123, 17, -1, -122, 18, -1, -119, 19, -1, -109, 21, -1, -108, 22, -1,
                -76, -75, -1, -74, -73, -1, -23, -23, 1, -22, -23, 0, -59, -59, 1, -60, -59, 0, -63, -63, 1, -64, -63, 0};
        for (int i = 0; i < w.length; i += 3) {
            WRITES.put(w[i], new int[]{w[i + 1], w[i + 2]});
        }
    }

    private static SerProtocol current;
    private Handler handler;
    private boolean open, connected, blocked, selecting, removeSelection, locating, barcodePaused;
    private int state, minRssi;
    /** The handset barcode engine while it is on: its settings by "id.name"; null while off. */
    Map<String, String> barcode;

    public SerProtocol(Context context, Handler handler) { updateContext(context, handler); }
    public void updateContext(Context context, Handler handler) { this.handler = handler; }

    public boolean open() {
        open = true;
        current = this;
        return true;
    }

    public boolean close() {
        stopInventory();
        boolean wasOpen = open;
        open = connected = false;
        if (current == this) current = null;
        return wasOpen;
    }

    public boolean isOpen() { return open; }
    public int getState() { return state; }
    public boolean isBlocked() { return blocked; }

    /** 0 when the sled can be asked, -32 when nothing answers on the port, -1 before connecting. */
    private int link() { return !Sled.attached ? -32 : open && connected ? 0 : -1; }

    private void post(int what, int arg1, int arg2, Object obj) {
        if (handler != null) handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    // ---- sled commands (SD and SB) ----

    public void prepareConnect() { state = CONNECTING; }

    /** 8 connect state, 112 connect, 113 disconnect, 1 battery, 20 charge state, 25 board type, ... */
    public int sendSDCommand(byte cmd) {
        if (cmd == 8) return Sled.attached && connected ? 1 : 0;
        if (cmd == 112) {
            state = IDLE;
            connected = open && Sled.attached;
            return connected ? 0 : -32;
        }
        if (cmd == 113) {
            connected = false;
            return 0;
        }
        int link = link();
        if (link != 0) return link;
        switch (cmd) {
            case 1: return Sled.battery;
            case 20: return Sled.charging;
            case 25: return Sled.boardType;
            case 27: return Sled.boardType != 0 ? 1 : 0;
            case -96: Sled.resetSled(); return 0;
            case -77: Sled.resetBarcode(); return 0;
            default:
                Integer value = Sled.regs.get((int) cmd);
                return value == null ? 255 : value;
        }
    }

    /** 0 version, 9 serial number, 24 boot loader version, -71/-69/-67/-65 barcode presets. */
    public String sendSDCommandString(byte cmd) {
        int link = link();
        if (link != 0) return Integer.toString(link);
        switch (cmd) {
            case 0: return Sled.version;
            case 9: return Sled.serial;
            case 24: return Sled.bootloader;
            default:
                String value = Sled.presets.get((int) cmd);
                return value == null ? "255" : value;
        }
    }

    public int sendSDCommandWithValue(byte cmd, byte value) {
        int link = link();
        return link != 0 ? link : write(cmd, value & 0xFF);
    }

    /** -72/-70/-68/-66 set a barcode preset; the next command up reads it back. */
    public int sendSDCommandWithData(byte cmd, byte[] data) {
        int link = link();
        if (link != 0) return link;
        if (!Sled.presets.containsKey(cmd + 1)) return 255;
        Sled.presets.put(cmd + 1, data == null ? "" : new String(data, StandardCharsets.US_ASCII));
        return 0;
    }

    /** -28/-27 scan, -23/-22 scanner on/off, -59/-60 aim on/off. */
    public int sendSBCommand(byte cmd) {
        int link = link();
        if (link != 0) return link;
        if (cmd == -28 || cmd == -27) {
            if (Sled.regs.get(-23) == 1 && Sled.barcode != null) post(4, 88, 0, Sled.barcode);
            return 0;
        }
        return write(cmd, 0);
    }

    /** -93 barcode engine revision. */
    public String sendSBCommandString(byte cmd) {
        int link = link();
        return link != 0 ? Integer.toString(link) : cmd == -93 ? Sled.sbRevision : "255";
    }

    /** -57 read and -58 write a barcode parameter, -63/-64 illumination, else a setting as 4 bytes. */
    public int sendSBCommandWithData(byte cmd, byte[] data) {
        int link = link();
        if (link != 0) return link;
        if (cmd == -57) {
            Integer value = Sled.sbParams.get(Arrays.toString(data));
            return value == null ? 0 : value;
        }
        if (cmd == -58) {
            Sled.sbParams.put(Arrays.toString(Arrays.copyOf(data, data.length - 1)), data[data.length - 1] & 0xFF);
            return 0;
        }
        return write(cmd, data == null || data.length != 4 ? 0 : ByteBuffer.wrap(data).getInt());
    }

    private int write(byte cmd, int value) {
        int[] target = WRITES.get((int) cmd);
        if (target == null) return 255;
        Sled.regs.put(target[0], target[1] >= 0 ? target[1] : value);
        return 0;
    }

    public int wakeup() { return Sled.attached ? 0 : -1; }

    public void sendWakeupCommand(int what, int arg1, int arg2, Object obj, int delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delayMillis);
    }

    public int updateSledFirmware(String path, boolean smart, boolean force) {
        return flash(path, true, false);
    }

    public int updateSledFirmwareAndDyn(String path, boolean smart, boolean force) {
        return flash(path, true, true);
    }

    public int updateRfidFirmware(String path) { return flash(path, false, false); }

    /** Sends the image; a sled image's last 15 bytes become the sled's version. */
    private int flash(String path, boolean sled, boolean dyn) {
        int link = link();
        if (link != 0) return link;
        File file = new File(path);
        byte[] image = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(image);
        } catch (IOException e) {
            return -1;
        }
        if (image.length <= 15) return -1;
        if (sled) Sled.version = new String(image, image.length - 15, 15, StandardCharsets.US_ASCII);
        if (dyn) Sled.dyn = DEFAULT_DYN;
        return 0;
    }

    // ---- RFID module settings ----

    /** Library settings: 17 rssi tracking, 21 library version, 25 session target, 38 session,
     * 39 selection flag, 51 access timeout, 52 duty cycle; "" when unknown. */
    public String getConfig(int key) {
        String value = Sled.settings.get(key);
        return value == null ? "" : value;
    }

    public int setConfig(int key, String value) {
        Sled.settings.put(key, value);
        Sled.written.add(key);
        return 0;
    }

    private int value(int key) {
        String value = Sled.settings.get(key);
        return value == null ? -1 : Integer.parseInt(value);
    }

    /** 11 region, 24 RF mode, 43 power cap (level x10, write), 44 power cap (level), 68 LBT, 74 product. */
    public int getModuleConfig(int key) {
        int link = link();
        return link != 0 ? link : key == 44 ? value(43) / 10 : value(key);
    }

    public int setModuleConfig(int key, String value) {
        int link = link();
        if (link != 0) return link;
        setConfig(key, value);
        if (key == 43 && value(31) > value(43)) setConfig(31, value);
        return 0;
    }

    /** 19 dwell, 22 RFID version, 26/28 singulation min/max, 31 power (level x10 written, level read),
     * 33 singulation, 36 reboot, 40 toggle, 69..72 dynamic algorithm, 75 threshold. */
    public int getRfidValue(int key) {
        int link = link();
        return link != 0 ? link : key == 36 ? 0 : key == 31 ? value(31) / 10 : value(key);
    }

    public int setRfidValue(int key, String value, String min, String max, String save) {
        int link = link();
        if (link != 0) return link;
        if (key == 27) {
            // 27 switches the selection; "0" removes it.
            if ("0".equals(value)) Sled.selection = null;
            return 0;
        }
        if (key == 33) {
            setConfig(26, min);
            setConfig(28, max);
        }
        if (key == 31 && Integer.parseInt(value) > value(43)) {
            // The sled keeps the power within the region's cap.
            value = Integer.toString(value(43));
        }
        return setConfig(key, value);
    }

    public String getSettingWriteInfo(int key) { return Sled.written.contains(key) ? "1" : "0"; }

    public boolean resetToFactoryDefaults() {
        if (link() != 0) return false;
        Sled.resetRf();
        return true;
    }

    public int updateDynProfile(String profile) {
        int link = link();
        if (link != 0) return link;
        Sled.dyn = profile;
        return 0;
    }

    public int updateDefaultDynProfile() { return updateDynProfile(DEFAULT_DYN); }

    public int getRegionGroup(int region) {
        return region >= 0 && region < GROUPS.length ? GROUPS[region] : -1;
    }

    public int getRegionFromKey(String key) {
        return key == null ? -1 : REGIONS.indexOf(key.trim().toUpperCase(Locale.US));
    }

    /** Sets the region and the channels (MHz texts) enabled in it; null enables its default ones. */
    public int setDedicatedChannels(int cmd, int region, String[] channels) {
        int link = link();
        if (link != 0) return link;
        setConfig(11, Integer.toString(region));
        Sled.enabled.put(region, channels == null ? null : channels.clone());
        return 0;
    }

    public String[] getEnableChannels() {
        String[] channels = Sled.enabled.get(value(11));
        return channels != null ? channels.clone() : getDefaultChannels(value(11));
    }

    public String[] getDefaultChannels(int region) {
        String[] channels = Sled.channels.get(region);
        return channels == null ? new String[0] : channels.clone();
    }

    // ---- selection, inventory and tag access ----

    public int setSelection(int cmd, SelectionCriterias criteria) {
        int link = link();
        if (link != 0) return link;
        Sled.selection = criteria;
        return 0;
    }

    public SelectionCriterias getSelection(int cmd) { return link() == 0 ? Sled.selection : null; }
    public boolean checkInventorySelection(boolean select, int cmd) { return select(select); }
    public boolean checkAccessSelection(boolean select, int cmd) { return select(select); }
    public boolean checkCustomSelection(boolean select, int cmd) { return select(select); }

    /** Whether the next inventory or access takes only selected tags; false when none are set. */
    private boolean select(boolean select) {
        selecting = select;
        return !select || Sled.selection != null;
    }

    private boolean answers(Tag tag) {
        if (tag.killed) return false;
        if (selecting && Sled.selection != null) {
            for (SelectionCriterias.Criteria c : Sled.selection.getCriteria()) {
                String want = c.mask.substring(0, Math.min(c.mask.length(), (c.length + 3) / 4));
                if (!tag.mem[c.bank].regionMatches(true, c.offset * 2, want, 0, want.length())) return false;
            }
        }
        return true;
    }

    /** phase and frequency are accepted; the stand-in reports neither. */
    public int performInventory(boolean turnOff, boolean removeSelection, boolean forLocating,
                                boolean withLocating, boolean phase, boolean frequency) {
        return inventory(turnOff, removeSelection, forLocating || withLocating, Integer.MIN_VALUE);
    }

    /** Tags weaker than -|rssiLimit| dBm are left out. */
    public int performInventoryWithRssiLimit(boolean turnOff, boolean removeSelection, int rssiLimit) {
        return inventory(turnOff, removeSelection, false, -Math.abs(rssiLimit));
    }

    /** Reports the tags in the field, then stops when turnOff, else keeps reporting new ones. */
    private int inventory(boolean turnOff, boolean removeSelection, boolean locating, int minRssi) {
        int link = link();
        if (link != 0) return link;
        state = INVENTORY;
        this.removeSelection = removeSelection;
        this.locating = locating;
        this.minRssi = minRssi;
        for (Tag tag : Sled.tags) report(tag);
        if (turnOff) stopInventory();
        return 0;
    }

    private void report(Tag tag) {
        if (state == INVENTORY && answers(tag) && tag.rssi >= minRssi) {
            post(0, INVENTORY_TAG, 0, locating ? tag.epc() + ";" + tag.rssi : tag.epc());
        }
    }

    public int stopInventory() {
        if (state == INVENTORY) {
            state = IDLE;
            if (removeSelection) Sled.selection = null;
        }
        return 0;
    }

    /** The strongest answering tag does the operation, whose result is a status or data. */
    private int access(int answer, String password, Function<Tag, Object> operation) {
        int link = link();
        if (link != 0) return link;
        Tag tag = null;
        for (Tag t : Sled.tags) if (answers(t) && (tag == null || t.rssi > tag.rssi)) tag = t;
        Object result = tag == null ? (Object) NO_TAG : !tag.opens(password) ? (Object) REFUSED : operation.apply(tag);
        int status = result instanceof Integer ? (Integer) result : 0;
        Object data = result instanceof Integer ? null : result;
        blocked = true;
        handler.post(() -> {
            blocked = false;
            post(0, answer, status, data);
        });
        return 0;
    }

    public int readTag(int bank, int start, int length, String password) {
        return access(READ, password, t -> t.read(bank, start, length));
    }

    public int writeTag(int bank, int start, String data, String password, int cmd) {
        return access(WRITE, password, t -> t.write(bank, start, data));
    }

    public int blockWrite(int bank, int start, String data, String password) {
        return access(WRITE, password, t -> t.write(bank, start, data));
    }

    public int blockErase(int bank, int start, int length, String password) {
        return access(WRITE, password, t -> t.write(bank, start, new String(new char[Math.max(length, 0) * 4]).replace('\0', '0')));
    }

    /** Permanently locks the words of the bank (user memory) whose bits are set in blockMask. */
    public int blockPermalock(int bank, int memMask, int blockMask, int lock, String password) {
        return access(WRITE, password, t -> {
            if (lock != 0) t.blockLocks |= blockMask;
            return 0;
        });
    }

    /** mask and action are the Gen2 lock fields in hex: kill pw, access pw, EPC, TID, user, 2 bits each. */
    public int lockTag(String mask, String action, String password) {
        return access(WRITE, password, t -> {
            if (!isHex(mask) || !isHex(action)) return REFUSED;
            int m = Integer.parseInt(mask, 16);
            t.lock = (t.lock & ~m) | (Integer.parseInt(action, 16) & m);
            return 0;
        });
    }

    public int killTag(String killPassword, String password) {
        return access(WRITE, password, t -> {
            String kill = t.mem[0].substring(0, 8);
            if ("00000000".equals(kill) || !kill.equalsIgnoreCase(killPassword)) return REFUSED;
            t.killed = true;
            return 0;
        });
    }

    public int performInventoryCustom(int resultBank, int valueBank, int session, String password) {
        return access(CUSTOM_INVENTORY, password, t -> t.epc() + ";" + t.mem[resultBank]);
    }

    public int insertDnaKey(int type, String key) {
        return access(WRITE, null, t -> {
            if (!isHex(key)) return REFUSED;
            t.keys[type] = key;
            t.active[type] = false;
            return 0;
        });
    }

    public int verifyDnaKey(int type) {
        return access(KEY_VERIFY, null, t -> t.keys[type] != null ? 0 : REFUSED);
    }

    public int activateDnaKey(int type) {
        return access(WRITE, null, t -> {
            if (t.keys[type] == null) return REFUSED;
            t.active[type] = true;
            return 0;
        });
    }

    public int authenticateTam1() { return access(TAM, null, t -> tam(t, 1, null)); }

    /** ptrPos 0/1 starts the block at word 0/4, len 0/1 makes it 4/8 words long. */
    public int authenticateTam2(int bank, int ptrPos, int len) {
        return access(TAM, null, t -> {
            Object block = t.read(bank, ptrPos * 4, (len + 1) * 4);
            return block instanceof String ? tam(t, 2, (String) block) : block;
        });
    }

    /** The tag encrypts a random challenge with its active key (AES-128). */
    private static Object tam(Tag tag, int type, String block) {
        if (!tag.active[type]) return REFUSED;
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(tag.keys[type]), "AES"));
            return hex(challenge) + ";" + hex(aes.doFinal(challenge)) + (block == null ? "" : ";" + block);
        } catch (GeneralSecurityException e) {
            return REFUSED;
        }
    }

    // ---- handset barcode engine ----

    public boolean turnOnBarcode() {
        if (barcode == null) {
            barcode = new HashMap<>();
            barcode.put("503.value", "Level");
            barcode.put("572.value", "0");
            barcode.put("573.value", "1");
            barcode.put("574.value", "0");
        }
        barcodePaused = false;
        return true;
    }

    /** triggerOnly (the sled going to RFID mode) pauses the engine; otherwise it is switched off. */
    public boolean turnOffBarcode(boolean triggerOnly) {
        if (triggerOnly) {
            barcodePaused = true;
        } else {
            barcode = null;
        }
        return true;
    }

    public boolean pauseBarcode() {
        barcodePaused = true;
        return barcode != null;
    }

    public boolean resumeBarcode(BCResumeListener listener) {
        if (barcode == null) return false;
        barcodePaused = false;
        if (listener != null) listener.onCompleted(0);
        return true;
    }

    /** "-35" while the engine is off, "-36" for a setting it does not have. */
    public int setBarcodeConfig(int id, String name, String value) {
        if (barcode == null) return -35;
        barcode.put(id + "." + name, value);
        return 0;
    }

    public String getBarcodeConfig(int id, String name) {
        if (barcode == null) return "-35";
        String value = barcode.get(id + "." + name);
        return value == null ? "-36" : value;
    }

    public int getBarcodeConfigValue(int id, String name) {
        return Converter.toInt(getBarcodeConfig(id, name));
    }

    public int setBarcodeParam(int fmt, String value) { return setBarcodeConfig(fmt, "param", value); }
    public String getBarcodeParam(int fmt) { return getBarcodeConfig(fmt, "param"); }

    // ---- helpers ----

    static boolean isHex(String text) { return text != null && text.matches("[0-9A-Fa-f]*"); }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02X", b));
        return text.toString();
    }

    static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /** Gen2 CRC-16 of a hex text. */
    static String crc(String hex) {
        int crc = 0xFFFF;
        for (byte b : bytes(hex)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return String.format("%04X", ~crc & 0xFFFF);
    }

    /**
     * A tag: its four memory banks as hex text (0 kill and access password, 1 CRC, PC and EPC,
     * 2 TID, 3 user), addressed in 16-bit words, and its signal strength in dBm.
     */
    public static final class Tag {
        public final String[] mem = new String[4];
        public int rssi;
        public boolean killed;
        int lock, blockLocks;
        final String[] keys = new String[3];
        final boolean[] active = new boolean[3];

        Tag(String epc, String tid, String user, int rssi) {
            String pc = String.format("%04X", (epc.length() / 4) << 11);
            mem[0] = "0000000000000000";
            mem[1] = crc(pc + epc) + pc + epc.toUpperCase(Locale.US);
            mem[2] = tid == null ? "" : tid.toUpperCase(Locale.US);
            mem[3] = user == null ? "" : user.toUpperCase(Locale.US);
            this.rssi = rssi;
        }

        /** The EPC, as long as the PC word says. */
        public String epc() {
            int words = (Integer.parseInt(mem[1].substring(4, 8), 16) >> 11) & 0x1F;
            return mem[1].substring(8, Math.min(mem[1].length(), 8 + words * 4));
        }

        boolean opens(String password) {
            String access = mem[0].substring(8, 16);
            return "00000000".equals(access) || access.equalsIgnoreCase(password);
        }

        Object read(int bank, int start, int length) {
            int from = start * 4, to = length == 0 ? mem[bank].length() : from + length * 4;
            return from < 0 || from > to || to > mem[bank].length() ? (Object) REFUSED : mem[bank].substring(from, to);
        }

        /** Writes whole words: data is padded with "0" to a multiple of four hex digits. */
        Object write(int bank, int start, String data) {
            StringBuilder words = new StringBuilder(data == null ? "" : data.toUpperCase(Locale.US));
            while (words.length() % 4 != 0) {
                words.append('0');
            }
            int from = start * 4, to = from + words.length();
            int locks = (lock >> (bank == 0 ? 6 : (3 - bank) * 2)) & 3;
            long blocks = ((1L << (to - from) / 4) - 1) << Math.max(start, 0);
            if (!isHex(words.toString()) || from < 0 || to > mem[bank].length() || locks == 3
                    || (bank == 3 && (blockLocks & blocks) != 0)) {
                return REFUSED;
            }
            mem[bank] = mem[bank].substring(0, from) + words + mem[bank].substring(to);
            if (bank == 1) mem[1] = crc(mem[1].substring(4)) + mem[1].substring(4);
            return 0;
        }
    }

    /**
     * The device side: the sled on the serial port and what it sees. Tests set the public fields,
     * put tags in front of it and press its trigger; reset() brings back the factory state.
     */
    public static final class Sled {
        /** Whether a sled sits on the port (else commands time out with -32). */
        public static boolean attached;
        /** Sled battery level (inventory needs more than 7) and charge state (1 full). */
        public static int battery, charging;
        /** 0 for a sled without barcode engine. */
        public static int boardType;
        /** Firmware version: characters 7..14 are its date, e.g. "RFR900_20220301". */
        public static String version, serial, bootloader, sbRevision;
        /** The barcode in front of the sled's scanner, or null. */
        public static String barcode;
        public static final List<Tag> tags = new ArrayList<>();
        static final Map<Integer, Integer> regs = new HashMap<>();
        static final Map<Integer, String> settings = new HashMap<>(), presets = new HashMap<>();
        static final Map<String, Integer> sbParams = new HashMap<>();
        static final Map<Integer, String[]> channels = new HashMap<>(), enabled = new HashMap<>();
        static final Set<Integer> written = new HashSet<>();
        static SelectionCriterias selection;
        static String dyn;

        static {
            reset();
        }

        public static void reset() {
            attached = true;
            battery = 80;
            charging = 0;
            boardType = 1;
            version = "RFR900_20220301";
            serial = "RFR900SN0000001";
            bootloader = "BOOT_20160608";
            sbRevision = "SB_REV_1";
            barcode = null;
            tags.clear();
            channels.clear();
            resetSled();
            resetBarcode();
            resetRf();
        }

        static void resetSled() {
            int[] d = {7, 0, 17, 2, 18, 0, 19, 1, 21, 1, 22, 1};
            for (int i = 0; i < d.length; i += 2) regs.put(d[i], d[i + 1]);
        }

        static void resetBarcode() {
            int[] d = {-75, 1, -73, 0, -23, 1, -59, 0, -63, 0};
            for (int i = 0; i < d.length; i += 2) regs.put(d[i], d[i + 1]);
            sbParams.clear();
            for (int cmd = -71; cmd <= -65; cmd += 2) presets.put(cmd, "");
        }

        static void resetRf() {
            settings.clear();
            for (String pair : new String[]{"17=0", "21=" + LIB_VERSION, "25=0", "38=0", "39=1", "51=1000", "52=0",
                    "11=0", "24=0", "43=300", "68=0", "74=900", "19=200", "22=100", "26=0", "28=15", "31=300",
                    "33=4", "40=1", "69=0", "70=0", "71=0", "72=0", "75=0"}) {
                String[] kv = pair.split("=", 2);
                settings.put(Integer.parseInt(kv[0]), kv[1]);
            }
            enabled.clear();
            written.clear();
            selection = null;
            dyn = DEFAULT_DYN;
        }

        /** Puts a tag (hex EPC, TID and user memory) in front of the sled; a running inventory reports it. */
        public static Tag putTag(String epc, String tid, String user, int rssi) {
            Tag tag = new Tag(epc, tid, user, rssi);
            tags.add(tag);
            if (current != null) current.report(tag);
            return tag;
        }

        /** The default channels (MHz texts) of a region. */
        public static void setChannels(int region, String... mhz) { channels.put(region, mhz); }
        public static void pressTrigger() { trigger(41, 86); }
        public static void releaseTrigger() { trigger(42, 87); }

        private static void trigger(int rfidEvent, int barcodeEvent) {
            SerProtocol p = current;
            if (p == null || p.link() != 0 || regs.get(22) == 0) return;
            if (regs.get(7) == 0) {
                p.post(1, rfidEvent, 0, null);
                return;
            }
            p.post(4, barcodeEvent, 0, null);
            if (rfidEvent == 41 && regs.get(-23) == 1 && barcode != null) p.post(4, 88, 0, barcode);
        }

        /** The handset's own barcode engine reads a code (reported while it is on and not paused). */
        public static void handsetScan(String code) {
            SerProtocol p = current;
            if (p != null && p.barcode != null && !p.barcodePaused) p.post(2, 80, 0, code);
        }
    }
}
