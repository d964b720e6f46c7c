/*
 * Drives Reader under Robolectric against the sled class SerProtocol.Sled. Tests set the sled's
 * static fields (serial, version, battery, boardType, barcode) and its tag list before or between
 * calls. Each test starts from Sled.reset() with the shared reader bound to one main-looper
 * handler, and ends with SD_Close. Return codes are asserted directly. Answers that arrive through
 * the handler are read back, after the looper is drained, as "what/arg1/arg2/obj" strings. The
 * tests fix the order of the guards and the trigger-mode and battery gates. They also cover the
 * region and power tables and the firmware-date gating with its cache.
 */
package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import co.kr.veldazo.sled.SerProtocol.Sled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reader, the sled serial SDK facade, on the stand-in sled (SerProtocol.Sled). */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * PW is an eight-character password, the length the guards require (a four-character one gives
     * -3). EPC and TID identify the one tag most tests place.
     */
    private static final String PW = "00000000", EPC = "300833B2DDD9014000000001", TID = "E2801160200074CF085B0A01";
    /**
     * Filled by the handler in arrival order; answers() empties it, so each assertion sees only
     * what came since the previous drain.
     */
    private final List<String> answers = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bound to the main looper, so nothing is recorded until the test idles that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answers.add(msg.what + "/" + msg.arg1 + "/" + msg.arg2 + "/" + msg.obj);
        }
    };
    private Reader reader;

    @Before
    public void setUp() {
        // Resets the static sled first so fields set by an earlier test do not leak in; getReader
        // then binds the shared reader to this test's handler.
        Sled.reset();
        reader = Reader.getReader(app, handler);
    }

    @After
    public void tearDown() {
        // Closing drops the handler as well, which is why setUp always calls getReader again.
        reader.SD_Close();
    }

    private void connect() {
        // SD_Open has to succeed before SD_Connect; a successful connect returns 0.
        assertTrue(reader.SD_Open());
        assertEquals(0, reader.SD_Connect());
    }

    /** The answers the sled handed to the handler, as "what/arg1/arg2/obj". */
    private List<String> answers() {
        // Runs every message queued on the main looper, so all sled answers posted so far are in
        // the list before it is copied.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>(answers);
        answers.clear();
        return got;
    }

    private void handsetBattery(int level) {
        // A sticky ACTION_BATTERY_CHANGED with only a level extra sets the handset battery; the
        // barcode calls below change their result with this level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
    }

    @Test
    public void opensConnectsReadsWritesInventoriesAndCloses() {
        // Placed before connecting with an RSSI of -50; no user memory is given.
        Sled.putTag(EPC, TID, null, -50);
        connect();
        assertEquals(1, reader.SD_GetConnectState());
        assertEquals("RFR900_20220301", reader.SD_GetVersion());
        assertEquals("RFR900SN0000001", reader.SD_GetSerialNumber());
        assertEquals(0, reader.SD_SetBuzzerLevel(2));
        assertEquals(2, reader.SD_GetBuzzerLevel());
        assertEquals(0, reader.RF_SetRadioPowerState(24));
        assertEquals(24, reader.RF_GetRadioPowerState());
        assertEquals(0, reader.RF_SetSession(2));
        assertEquals(2, reader.RF_GetSession());

        assertEquals(0, reader.RF_READ(2, 0, 6, PW, false));
        // Bank 2, word 0, six words: 6 words of 4 hex digits are 24 characters, the TID's length.
        // The call returns 0, and the data comes through the handler with arg1 7.
        assertEquals(Arrays.asList("0/7/0/" + TID), answers());
        // Bank 1 from word 2 holds the EPC, so the inventory below reports the rewritten value;
        // the write answer has arg1 8 and no obj.
        assertEquals(0, reader.RF_WRITE(1, 2, "AAAA0000000000000000BBBB", PW, false));
        assertEquals(Arrays.asList("0/8/0/null"), answers());

        assertEquals(0, reader.RF_PerformInventory(false, false, false));
        // A tag added while the inventory runs is reported as well, after the rewritten first tag.
        Sled.putTag("E200001D4B10014017905555", null, null, -60);
        assertEquals(Arrays.asList("0/1/0/AAAA0000000000000000BBBB", "0/1/0/E200001D4B10014017905555"), answers());
        assertEquals(0, reader.RF_StopInventory());

        assertTrue(reader.SD_Close());
        // After SD_Close the state is -7, the code that calls on a closed reader return.
        assertEquals(-7, reader.SD_GetConnectState());
    }

    @Test
    public void guardsCheckArgumentThenOpenThenConnection() {
        // Bad arguments give -3 even while closed: memory type 0..3, passwords of 8 characters.
        assertEquals(-3, reader.RF_READ(4, 0, 2, PW, false));
        // Memory type -1 fails the same 0..3 range check as 4.
        assertEquals(-3, reader.RF_WRITE(-1, 0, "AAAA", PW, false));
        assertEquals(-3, reader.RF_READ(1, 0, 2, "0000", false));
        // Kill checks its password length before the open state too.
        assertEquals(-3, reader.RF_KILL("1234", PW, false));
        // Valid arguments on a closed reader give -7; the string getter reports that code as "-7".
        assertEquals(-7, reader.RF_READ(1, 0, 2, PW, false));
        assertEquals("-7", reader.SD_GetVersion());

        assertTrue(reader.SD_Open());
        // Open but not connected: the state is 0, tag and radio calls give -5, and SD_GetVersion
        // answers "Error".
        assertEquals(0, reader.SD_GetConnectState());
        assertEquals(-5, reader.RF_READ(1, 0, 2, PW, false));
        assertEquals(-5, reader.RF_SetRadioPowerState(20));
        assertEquals("Error", reader.SD_GetVersion());
        assertEquals(0, reader.SD_Connect());
        // A second SD_Connect is refused with -10.
        assertEquals(-10, reader.SD_Connect());

        assertTrue(reader.SD_Close());
        assertEquals(-7, reader.RF_READ(1, 0, 2, PW, false));
        // SD_Close drops the handler: opening again needs getReader first.
        assertFalse(reader.SD_Open());
        // getReader hands back the same instance, so the test's field keeps working after
        // rebinding.
        assertSame(reader, Reader.getReader(app, handler));
        assertTrue(reader.SD_Open());
    }

    @Test
    public void tagAccessBlocksAndInventoryKeepsBusyUntilStopped() {
        Sled.putTag(EPC, TID, null, -50);
        connect();
        assertEquals(0, reader.RF_READ(2, 0, 6, PW, false));
        // The read's answer has not been handled yet, so a write right after it is refused as busy
        // (-4). Draining the answers frees the reader.
        assertEquals(-4, reader.RF_WRITE(1, 2, "AAAA", PW, false));
        assertEquals(1, answers().size());
        assertEquals(0, reader.RF_WRITE(1, 2, "AAAA", PW, false));
        answers();

        assertEquals(0, reader.RF_PerformInventory(false, false, false));
        assertEquals(-4, reader.RF_READ(2, 0, 6, PW, false));
        // During an inventory even the connect-state query and the region setter give -4; only
        // RF_StopInventory clears it.
        assertEquals(-4, reader.SD_GetConnectState());
        assertEquals(-4, reader.RF_SetRegion(2));
        assertEquals(0, reader.RF_StopInventory());
        assertEquals(0, reader.RF_READ(2, 0, 6, PW, false));
        answers();

        // getReader while an inventory runs stops it before rebinding.
        assertEquals(0, reader.RF_PerformInventory(false, false, false));
        assertSame(reader, Reader.getReader(app, handler));
        // The read succeeds at once, which shows that getReader ended the inventory.
        assertEquals(0, reader.RF_READ(2, 0, 6, PW, false));
    }

    @Test
    public void inventoryNeedsRfidTriggerModeAndSledBatteryAbove7() {
        Sled.putTag(EPC, TID, null, -50);
        connect();
        assertEquals(0, reader.SD_SetTriggerMode(1));
        // In trigger mode 1, an inventory with its first argument true fails with -6; mode 0 lets
        // it run.
        assertEquals(-6, reader.RF_PerformInventory(true, false, false));
        assertEquals(0, reader.SD_SetTriggerMode(0));
        Sled.battery = 7;
        // Sled battery 7 is refused with -12 by both inventory kinds, while 8 passes, so the limit
        // is strictly above 7.
        assertEquals(-12, reader.RF_PerformInventory(true, false, false));
        assertEquals(-12, reader.RF_PerformInventoryForLocating(EPC));
        Sled.battery = 8;
        assertEquals(0, reader.RF_PerformInventory(true, false, false));
        assertEquals(Arrays.asList("0/1/0/" + EPC), answers());
    }

    @Test
    public void locatingInventoryFollowsOneTagAndStopRestoresSettings() {
        Sled.putTag(EPC, TID, null, -50);
        Sled.putTag("E200001D4B10014017905555", null, null, -40);
        connect();
        // These three settings are changed by the locating inventory and have to be put back by
        // the stop.
        assertEquals(0, reader.RF_SetRadioPowerState(24));
        assertEquals(0, reader.RF_SetDutyCycle(200));
        assertEquals(0, reader.RF_SetDwelltime(100));
        // A partial EPC is an argument error (-3).
        assertEquals(-3, reader.RF_PerformInventoryForLocating("300"));

        assertEquals(0, reader.RF_PerformInventoryForLocating(EPC));
        // Locating answers append the tag's RSSI after a semicolon, and only for the named EPC,
        // even though the other tag is stronger at -40.
        assertEquals(Arrays.asList("0/1/0/" + EPC + ";-50"), answers());
        // While locating runs, the duty cycle reads 0.
        assertEquals(0, reader.RF_GetDutyCycle());
        assertEquals(0, reader.RF_StopInventory());
        assertEquals(24, reader.RF_GetRadioPowerState());
        assertEquals(200, reader.RF_GetDutyCycle());
        assertEquals(100, reader.RF_GetDwelltime());
        // After the stop, no selection is left behind.
        assertNull(reader.RF_GetSelection());
    }

    @Test
    public void regionGroupsCapTheRadioPower() {
        connect();
        // Serial RFR900SN: group 0 regions; RFR900-: any region. {region, cap}; a 30 after a lower
        // cap shows the cap raised again.
        int[][] group0 = {{35, 14}, {0, 30}, {33, 20}, {12, 30}, {28, 26}, {34, 27}};
        int[][] others = {{14, 24}, {1, 30}, {36, 26}, {13, 30}, {37, 26}, {7, 30}, {30, 17}, {31, 30},
                {32, 17}, {17, 26}};
        // Each table runs under its own serial. Asking for 30 each time shows the cap, because the
        // stored power is the lower of 30 and the region's cap: region 35 stores 14.
        for (int[][] table : new int[][][]{group0, others}) {
            Sled.serial = table == group0 ? "RFR900SN0000001" : "RFR900-0000001";
            for (int[] c : table) {
                assertEquals(0, reader.RF_SetRegion(c[0]));
                assertEquals(c[0], reader.RF_GetRegion());
                assertEquals(0, reader.RF_SetRadioPowerState(30));
                assertEquals("region " + c[0], c[1], reader.RF_GetRadioPowerState());
            }
        }
        // The same table in the other three region setters.
        assertEquals(0, reader.RF_SetRegionISO("NICARAGUA"));
        // Setting a region also lowers the current power to its cap: 26 left by region 17 becomes
        // 14.
        assertEquals(14, reader.RF_GetRadioPowerState());
        assertEquals(0, reader.RF_SetEnableChannels("CAMBODIA", null));
        assertEquals(0, reader.RF_SetRadioPowerState(30));
        // CAMBODIA does not raise the 14 already set; its cap of 26 shows once 30 is asked for.
        assertEquals(26, reader.RF_GetRadioPowerState());
        assertEquals(0, reader.RF_SetEnableChannels(14, new String[]{"916.8"}));
        // The numeric channel form sets region 14 and applies its cap of 24, the same as in the
        // table.
        assertEquals(24, reader.RF_GetRadioPowerState());
        assertEquals(14, reader.RF_GetRegion());
        // 31 is out of range whatever the region's cap.
        assertEquals(-3, reader.RF_SetRadioPowerState(31));
    }

    @Test
    public void serialNumberModelCodeLimitsTheRegions() {
        connect();
        // Ids past 37 and unknown names are argument errors (-3), while regions the serial does
        // not allow give -1.
        assertEquals(-3, reader.RF_SetRegion(38));
        assertEquals(-3, reader.RF_SetRegionISO("ATLANTIS"));
        // RFR900SN (Korea, FCC, ...): not ETSI or Japan.
        assertEquals(-1, reader.RF_SetRegion(1));
        assertEquals(-1, reader.RF_SetRegionISO("JAPAN_1"));
        assertEquals(-1, reader.RF_SetEnableChannels("ETSI", null));
        // A refused region leaves the earlier one, here 0, in place.
        assertEquals(0, reader.RF_GetRegion());
        assertEquals(0, reader.RF_SetRegionISO("FCC"));
        assertTrue(reader.RF_checkRegionISO("FCC"));
        // CL (Chile) contains C (China) but is not China.
        Sled.serial = "RFR900CL0000001";
        // CL in the serial allows region 32 alone, and the available-region string lists only that
        // one.
        assertEquals("RFRegion:CHILE=32;", reader.RF_GetAvailableRegionAtThisDevice());
        assertEquals(-1, reader.RF_SetRegion(7));
        assertEquals(0, reader.RF_SetRegion(32));
        // An S before CL keeps the same limit.
        Sled.serial = "RFR900SCL000001";
        assertEquals(-1, reader.RF_SetRegion(7));
        assertEquals(0, reader.RF_SetRegion(32));
        // SC alone allows region 7 and refuses 32.
        Sled.serial = "RFR900SC0000001";
        assertEquals(0, reader.RF_SetRegion(7));
        assertEquals(-1, reader.RF_SetRegion(32));
        // SW allows 37 and refuses 2.
        Sled.serial = "RFR900SW0000001";
        assertEquals(0, reader.RF_SetRegion(37));
        assertEquals(-1, reader.RF_SetRegion(2));
        // Serials of other models are not limited.
        Sled.serial = "XR400000001";
        assertEquals(0, reader.RF_SetRegion(13));
        // With no known model code nothing is refused, yet the available list reports UNKNOWN=-1.
        assertEquals("RFRegion:UNKNOWN=-1;", reader.RF_GetAvailableRegionAtThisDevice());
    }

    @Test
    public void firmwareDateGatesCallsAndIsAskedOnceUntilRebound() {
        Sled.version = "RFR900_20160601";
        connect();
        // This firmware date is too old for SD_ResetConfiguration (-36) and for the bootloader
        // query.
        assertEquals(-36, reader.SD_ResetConfiguration());
        assertEquals("Not Supported API", reader.SD_GetBootLoaderVersion());
        // An updated sled is seen only after getReader, SD_Open or SD_Close clears the cache.
        Sled.version = "RFR900_20200101";
        // The cached version is still used, so the updated sled is not seen yet.
        assertEquals(-36, reader.SD_ResetConfiguration());
        Reader.getReader(app, handler);
        // getReader cleared the cache, so the version is asked again and the reset now passes.
        assertEquals(0, reader.SD_ResetConfiguration());
        assertEquals("BOOT_20160608", reader.SD_GetBootLoaderVersion());
        // This firmware date is enough for the barcode reset but not for the barcode validation
        // check.
        assertEquals(-36, reader.SB_CheckSBBarcodeValidation());
        assertEquals(0, reader.SB_ResetBarcodeConfiguration());
        Sled.boardType = 0;
        // Board type 0 blocks the barcode reset whatever the firmware.
        assertEquals(-36, reader.SB_ResetBarcodeConfiguration());
        // A short answer is not kept: the next call asks again.
        Sled.version = "RFR900";
        Reader.getReader(app, handler);
        assertEquals(-36, reader.SD_ResetConfiguration());
        Sled.version = "RFR900_20220301";
        // Because the short version was not cached, the newer one is seen without rebinding.
        assertEquals(0, reader.SB_CheckSBBarcodeValidation());
    }

    @Test
    public void barcodeCallsFollowTriggerModeAndHandsetBattery() {
        // Set before the barcode calls, which gate on the handset level.
        handsetBattery(50);
        connect();
        Sled.barcode = "8801234567890";
        // With the mode key on, the sled has to be in barcode trigger mode.
        assertEquals(-6, reader.SB_StartScan(false));
        assertEquals(-6, reader.BC_SetTriggerState(true));
        assertEquals(0, reader.SD_SetTriggerMode(1));
        assertEquals(0, reader.SB_StartScan(false));
        // A scan answers with what 4 and arg1 88, with the barcode text as obj.
        assertEquals(Arrays.asList("4/88/0/8801234567890"), answers());

        assertEquals(1, reader.BC_GetBarcodeState());
        // The barcode state starts at 1, and the trigger mode reads -35 until
        // BC_SetTriggerState(true) is called.
        assertEquals(-35, reader.BC_GetBarcodeTriggerMode());
        assertEquals(0, reader.BC_SetTriggerState(true));
        assertEquals(0, reader.BC_GetBarcodeState());
        assertEquals(0, reader.BC_SetBarcodeTriggerMode(2));
        assertEquals(2, reader.BC_GetBarcodeTriggerMode());
        // Barcode trigger modes stop below 4.
        assertEquals(-3, reader.BC_SetBarcodeTriggerMode(4));

        handsetBattery(4);
        // At handset level 4 the trigger calls give -12 and the state goes back to 1; level 5 is
        // enough to clear it.
        assertEquals(-12, reader.BC_SetTriggerState(true));
        assertEquals(-12, reader.BC_GetBarcodeTriggerMode());
        assertEquals(1, reader.BC_GetBarcodeState());
        handsetBattery(5);
        assertEquals(0, reader.BC_GetBarcodeState());
    }
}
