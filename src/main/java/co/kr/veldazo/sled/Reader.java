/*
 * Provides one shared reader object that drives a sled on a serial link: RFID radio settings, tag
 * inventory and tag access, sled housekeeping, the sled's barcode engine, and the handset's own
 * barcode engine and scan keys. Almost every public method runs the same gate chain (argument
 * checks, then isReadyForCommand, then isCommandBlocked and isCommandBusy, then isSDConnected) and
 * returns a negative code at the first failure before passing the work to the SerProtocol
 * instance. getReader must run first, then SD_Open creates and opens the protocol, and SD_Close
 * drops it. The cached sled version gates newer commands through checkDeviceVersion, and
 * inventoryState holds the settings saved for a locating inventory.
 */
package co.kr.veldazo.sled;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.KeyEvent;

import com.bluebird.keymapper.KeyMapperManager;
import com.bluebird.keymapper.data.KeyMapperData;
import com.mypidion.custommanager.ICustomService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reader extends AbstractReader implements ISerialManager {
    private static final String TAG = "Reader";
    /**
     * Barcode trigger mode names, indexed by mode number. BC_SetBarcodeTriggerMode sends
     * triggerModes[mode], and BC_GetBarcodeTriggerMode turns the returned name back into its
     * index, so the order here must stay in step with modes 0 to 3 in both methods.
     */
    private static final String[] triggerModes = {"Level", "Pulse", "Edge", "Autostand"};
    private Context context;
    private Handler handler;
    /**
     * Set by the constructor and by reinitialize. It is false after either one was given a null
     * context or handler, and isAvailable then fails every gated call with a log line telling the
     * caller to call getReader again.
     */
    private boolean available = false;
    /**
     * Monitor that getReader holds while it stops a running inventory and re-initializes the
     * existing instance. getReader is also synchronized on the class, so both locks are held for
     * that step.
     */
    private static final Object lock = new Object();
    private static Reader instance = null;
    /**
     * Null until SD_Open and null again after SD_Close. isReadyForCommand fails while it is null,
     * and most methods check that first so that the helper calls after it can use protocol without
     * a null test.
     */
    private SerProtocol protocol;
    /**
     * Cached sled firmware version text, filled lazily by checkDeviceVersion. The constructor,
     * reinitialize, SD_Open and SD_Close all clear it, so the first version-gated command in a new
     * session reads it from the sled again.
     */
    private String version;
    private SBParamStore sbParams;
    /**
     * Hash of the client id, recomputed on every SD_Open call, including the "default" id used by
     * the no-argument form.
     */
    private int clientHash;
    /**
     * Created on the first inventory start or locating setup. It holds the settings that
     * syncInventorySettings saved before a locating inventory, and the locating flag that
     * RF_StopInventory checks before it restores them.
     */
    private InventoryState inventoryState;

    /**
     * Private, so instances come only from getReader. A null argument leaves the object
     * unavailable instead of throwing. No protocol is created here; SD_Open does that later.
     */
    private Reader(Context context, Handler handler) {
        Logger.log(3, true, TAG, "Reader");

        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
            available = false;
        } else {
            this.context = context;
            this.handler = handler;
            available = true;
            version = null;
            sbParams = new SBParamStore();
        }
    }

    /**
     * Synchronized accessor for the single Reader. The first call builds it. Later calls keep the
     * same object and protocol, stop an inventory that is running, and swap in the new context and
     * handler. Null arguments return null and leave any existing instance untouched.
     */
    public static synchronized Reader getReader(Context context, Handler handler) {
        Logger.log(3, true, TAG, "getReader");
        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "getReader argument Error");
            return null;
        }

        if (instance == null) {
            instance = new Reader(context, handler);
        } else {
            synchronized (lock) {
                // State 2 is the value that SD_Disconnect also treats as a running inventory. The
                // inventory is stopped here before the context and handler are replaced on the
                // shared instance.
                if (instance.protocol != null && instance.protocol.getState() == 2) {
                    //if inventory is running, stop inventory.
                    instance.RF_StopInventory();
                }
                instance.reinitialize(context, handler);
            }
        }
        return instance;
    }

    /**
     * This function is used to set dedicated separate channels of selected range of regions
     *
     * @param rfRegion       region constant
     * @param dedicatedRange String array of needed separation for every dedicated channel center frequency(selection)
     * @return error code of this function : return 0 when success
     */
    @Override
    public int RF_SetEnableChannels(int rfRegion, String[] dedicatedRange) {
        // Gate order used throughout the class: -7 when the reader is unavailable or has no
        // protocol, -4 when another command is running, and -5 when the sled does not report
        // connected. The ready check comes first because the later checks call into protocol.
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The protocol maps the region number to a region group. That group, not the region
        // itself, is what checkRegionAllowed compares with the model codes in the serial number,
        // and it also selects the power cap below.
        int regionGroup = protocol.getRegionGroup(rfRegion);
        // Command 9 reads the serial number. A failed read comes back from processSDCmdString as
        // "Error" or "Timeout error", not as null, so the null test here only skips the check when
        // the protocol itself returns null.
        String deviceSerialNumber = processSDCmdString((byte) 9);
        if (deviceSerialNumber != null && !checkRegionAllowed(regionGroup, deviceSerialNumber)) {
            return -1;
        }

        int ret;

        //Since we set different power level to different region, we need to block that setup.
        if (regionGroup == 7) {
            setPowerLimitation(26);
        } else if (regionGroup == 0) {
            switch (rfRegion) {
                case 12:
                    setPowerLimitation(30);
                    break;
                case 28:
                    setPowerLimitation(26);
                    break;
                case 33:
                    setPowerLimitation(20);
                    break;
                case 35:
                    setPowerLimitation(14);
                    break;
                case 34:
                    setPowerLimitation(27);
                    break;
                default:
                    setPowerLimitation(30);
                    break;
            }
        } else if (regionGroup == 1) {
            switch (rfRegion) {
                case 36:
                case 37:
                    setPowerLimitation(26);
                    break;
                default:
                    setPowerLimitation(30);
                    break;
            }
        } else if (regionGroup == 3) {
            setPowerLimitation(24);
        } else if (regionGroup == 6 || regionGroup == 8) {
            setPowerLimitation(17);
        } else {
            setPowerLimitation(30);
        }

        // The dedicated channel ranges are written under code 65, and the protocol's return value
        // is passed back unchanged as this method's result.
        ret = protocol.setDedicatedChannels(65, rfRegion, dedicatedRange);

        Logger.log(3, true, TAG, "RF_SetEnableChannels = " + ret);
        return ret;
    }

    /**
     * Same flow as the int overload. The only difference is that the region number is first looked
     * up from the key string through the protocol, and that number is then grouped, checked
     * against the serial and capped in the same way.
     */
    @Override
    public int RF_SetEnableChannels(String rfRegionKey, String[] dedicatedRange) {
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The looked-up number feeds getRegionGroup, the power table and setDedicatedChannels
        // directly, so whatever the key lookup returns decides all three.
        int rfRegion = protocol.getRegionFromKey(rfRegionKey);
        int regionGroup = protocol.getRegionGroup(rfRegion);
        String deviceSerialNumber = processSDCmdString((byte) 9);
        if (deviceSerialNumber != null && !checkRegionAllowed(regionGroup, deviceSerialNumber)) {
            return -1;
        }

        int ret;

        //Since we set different power level to different region, we need to block that setup.
        if (regionGroup == 7) {
            setPowerLimitation(26);
        } else if (regionGroup == 0) {
            switch (rfRegion) {
                case 12:
                    setPowerLimitation(30);
                    break;
                case 28:
                    setPowerLimitation(26);
                    break;
                case 33:
                    setPowerLimitation(20);
                    break;
                case 35:
                    setPowerLimitation(14);
                    break;
                case 34:
                    setPowerLimitation(27);
                    break;
                default:
                    setPowerLimitation(30);
                    break;
            }
        } else if (regionGroup == 1) {
            switch (rfRegion) {
                case 36:
                case 37:
                    setPowerLimitation(26);
                    break;
                default:
                    setPowerLimitation(30);
                    break;
            }
        } else if (regionGroup == 3) {
            setPowerLimitation(24);
        } else if (regionGroup == 6 || regionGroup == 8) {
            setPowerLimitation(17);
        } else {
            setPowerLimitation(30);
        }

        ret = protocol.setDedicatedChannels(65, rfRegion, dedicatedRange);

        Logger.log(3, true, TAG, "RF_SetEnableChannels = " + ret);
        return ret;
    }

    /**
     * This function is used to change RF module region by region key.
     *
     * @return error code of this function: return is zero if success
     */
    @Override
    public int RF_SetRegionISO(String rfregionkey) {
        if (!isReadyForCommand()) {
            return -7;
        }

        // Unlike RF_SetEnableChannels, this method also refuses with -4 while the protocol reports
        // itself blocked, in addition to the busy state.
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // A key that maps outside 0..37 is rejected with -3 before any serial read or power
        // change. For example, a lookup result of 38 or -1 stops here and leaves the module
        // untouched.
        int rfRegion = protocol.getRegionFromKey(rfregionkey);
        if ((rfRegion > 37) || (rfRegion < 0)) {
            Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return -3;
        }

        int regionGroup = protocol.getRegionGroup(rfRegion);
        String deviceSerialNumber = processSDCmdString((byte) 9);
        if (deviceSerialNumber != null && !checkRegionAllowed(regionGroup, deviceSerialNumber)) {
            return -1;
        }

        int ret;

        //Since we set different power level to different region, we need to block that setup.
        if (regionGroup == 7) {
            setPowerLimitation(26);
        } else if (regionGroup == 0) {
            switch (rfRegion) {
                case 12:
                    setPowerLimitation(30);
                    break;
                case 28:
                    setPowerLimitation(26);
                    break;
                case 33:
                    setPowerLimitation(20);
                    break;
                case 35:
                    setPowerLimitation(14);
                    break;
                case 34:
                    setPowerLimitation(27);
                    break;
                default:
                    setPowerLimitation(30);
                    break;
            }
        } else if (regionGroup == 1) {
            switch (rfRegion) {
                case 36:
                case 37:
                    setPowerLimitation(26);
                    break;
                default:
                    setPowerLimitation(30);
                    break;
            }
        } else if (regionGroup == 3) {
            setPowerLimitation(24);
        } else if (regionGroup == 6 || regionGroup == 8) {
            setPowerLimitation(17);
        } else {
            setPowerLimitation(30);
        }

        //Since regionKey is assigned, it needs to get matching int value.
        ret = protocol.setModuleConfig(11, Integer.toString(rfRegion));
        Logger.log(3, true, TAG, "RF_SetRegionISO = " + ret);
        return ret;
    }

    @Override
    public boolean RF_checkRegionISO(String rfregionkey) {
        // Query only: compares the region for the key with the module's current region and changes
        // nothing. It runs none of the ready, busy or connected guards; without a protocol it is false.
        if (protocol == null) return false;
        int rfRegion = protocol.getRegionFromKey(rfregionkey);
        if ((rfRegion > 37) || (rfRegion < 0)) {
            Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return false;
        }
        // Config 11 is the same value that RF_GetRegion reads and RF_SetRegion and RF_SetRegionISO
        // write, so this compares the looked-up number with the region last stored on the module.
        int devRegion = protocol.getModuleConfig(11);
        Logger.log(3, true, TAG, "RF_checkRegionISO::input region = " + rfRegion + " ,devRegion = " + devRegion);
        return (rfRegion == devRegion);

    }

    /**
     * This function is used to get dedicated separate channels information.
     *
     * @return channel information received from the device
     */
    @Override
    public String[] RF_GetEnableChannels() {
        Logger.log(3, true, TAG, "RF_GetEnableChannels");
        // Only the ready check runs here, with no busy or connection test. A failure gives null
        // instead of an error code, so callers have to test the result for null.
        if (!isReadyForCommand()) {
            return null;
        }
        return protocol.getEnableChannels();
    }

    /**
     * This function is used to get default channels info of the current region
     *
     * @return channel information received from the device
     */
    @Override
    public String[] RF_GetDefaultChannels() {
        Logger.log(3, true, TAG, "RF_GetDefaultChannels");
        if (!isReadyForCommand()) {
            return null;
        }
        //Get current region & it's region information string
        int rfRegion = protocol.getModuleConfig(11);
        int regionGroup = protocol.getRegionGroup(rfRegion);
        String deviceSerialNumber = processSDCmdString((byte) 9);
        if (deviceSerialNumber != null && !checkRegionAllowed(regionGroup, deviceSerialNumber)) {
            return null;
        }

        return protocol.getDefaultChannels(rfRegion);
    }

    /**
     * This function is used to get duty cycle which is described at inventory
     *
     * @return Duty cycle value
     */
    @Override
    public int RF_GetDutyCycle() {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        // Config 52 comes back as text. Empty text gives -1, and anything else is parsed by
        // Converter.toInt. Only the ready check runs before this read, so it can run while another
        // command is busy.
        String message = protocol.getConfig(52);
        Logger.log(3, true, TAG, "RF_GetDutyCycle = " + message);
        if ("".equals(message)) {
            ret = -1;
        } else {
            ret = Converter.toInt(message);
        }
        return ret;
    }

    /**
     * This function is used to set duty cycle which is described at inventory
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetDutyCycle(int value) {
        // The range 0..1000 is checked before the ready check, so a bad value gives -3 even when
        // no protocol is open. For example, 1001 or -1 give -3, and 1000 is accepted.
        if (value > 1000 || value < 0) {
            Logger.log(0, true, TAG, "Dutycycle range = SDConsts.RFDutyCycle.MIN_DUTY ~ SDConsts.RFDutyCycle.MAX_DUTY millisecond");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }

        // The value is written under the same config 52 that RF_GetDutyCycle reads and that
        // syncInventorySettings saves, sets to 0 for locating, and later restores.
        int ret = protocol.setConfig(52, Integer.toString(value));
        Logger.log(3, true, TAG, "RF_SetDutyCycle = " + ret);
        return ret;
    }

    /**
     * This function is used to get access timeout which describes how much time access command need.
     *
     * @return Access timeout value
     */
    @Override
    public int RF_GetAccessTimeout() {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        // Same parse as the duty-cycle getter, on config 51: empty text gives -1, and any other
        // text goes through Converter.toInt.
        String message = protocol.getConfig(51);
        Logger.log(3, true, TAG, "RF_GetAccessTimeout = " + message);
        if ("".equals(message)) {
            ret = -1;
        } else {
            ret = Converter.toInt(message);
        }
        return ret;
    }

    /**
     * This function is used to set access timeout which describes how much time access command need.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetAccessTimeout(int value) {
        // Accepts 100..10000 inclusive. For example, 99 and 10001 give -3, while 100 and 10000 go
        // on to the write.
        if (value > 10000 || value < 100) {
            Logger.log(0, true, TAG, "RFAccessTimeout range = SDConsts.RFAccessTimeout.MIN_ACCESS_TIMEOUT " +
                    "~ SDConsts.RFAccessTimeout.MAX_ACCESS_TIMEOUT milliseconds");
            return -3;
        }

        // No ready check runs here. With no protocol, isCommandBusy reports busy, so this call
        // returns -4 rather than -7 in that case.
        if (isCommandBusy()) {
            return -4;
        }

        int ret = protocol.setConfig(51, Integer.toString(value));
        Logger.log(3, true, TAG, "RF_SetAccessTimeout = " + ret);
        return ret;
    }

    /**
     * This function is used to check radio power state.
     *
     * @return Radio power level.
     */
    @Override
    public int RF_GetRadioPowerState() {
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Reads code 31, the same value that syncInventorySettings saves. That method multiplies
        // the saved value by 10 before writing it back, which matches the scaling
        // RF_SetRadioPowerState applies to its argument.
        int radioPower = protocol.getRfidValue(31);
        Logger.log(3, true, TAG, "RF_GetRadioPowerState = " + radioPower);
        return radioPower;
    }

    /**
     * This function is used to set radio power. (5~30)
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetRadioPowerState(int state) {
        // The range 5..30 is checked before any gate, so 4 or 31 gives -3 whether or not a sled is
        // open.
        if (state > 30 || state < 5) {
            Logger.log(0, true, TAG, "RadioPower range = SDConsts.RFPower.MIN_POWER ~ SDConsts.RFPower.MAX_POWER");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The level is sent as ten times its value, so 27 goes out as "270". The null, null, "0"
        // tail is the same one that every single-value setRfidValue write in this class passes.
        int returnState = protocol.setRfidValue(31, Integer.toString(state * 10), null, null, "0");
        Logger.log(3, true, TAG, "RF_SetRadioPowerState = " + returnState);
        return returnState;
    }

    /**
     * This function is used to set RSSI threshold.
     *
     * @return Operation Result . 0 is result of success
     */
    public int RF_SetThreshold(int level) {
        String dbmLevel;
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // The level is negated before it is sent, so 60 goes out as "-60" and -60 would go out as
        // "60". The value is written under code 75, which RF_GetThreshold reads.
        dbmLevel = Integer.toString(level * (-1));
        ret = protocol.setRfidValue(75, dbmLevel, null, null, "0");
        Logger.log(3, true, TAG, "RF_SetThreshold = " + ret);
        return ret;
    }

    /**
     * This function is used to get RSSI threshold.
     *
     * @return RSSI threshold value.
     */
    public int RF_GetThreshold() {
        int dbmLevel;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // No sign change is applied here, unlike RF_SetThreshold, so the value is returned in
        // whatever sign the protocol reports for code 75.
        dbmLevel = protocol.getRfidValue(75);
        Logger.log(3, true, TAG, "RF_GetThreshold = " + dbmLevel);
        return dbmLevel;
    }

    /**
     * This function is used to get LBT S value.
     *
     * @return Current LBT S value.
     */
    @Override
    public int RF_GetLBTSValue() {
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // LBT reads and writes use module config 68, and not the setRfidValue path used by the
        // dynamic-algorithm settings.
        int sValue = protocol.getModuleConfig(68);
        Logger.log(3, true, TAG, "RF_GetLBTSValue = " + sValue);
        return sValue;
    }

    /**
     * This function is used to set LBT S value. Allowed values are 0, 1 and 3.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetLBTValue(int value) {
        // Only 0, 1 and 3 pass, so 2 is rejected with -3, as are negative values and anything
        // above 3. The check runs before the gates.
        if (value != 0 && value != 1 && value != 3) {
            Logger.log(0, true, TAG, "LBT value = 0 or 1 or 3 ");
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // Stored under module config 68 as decimal text, the same config that RF_GetLBTSValue
        // reads back.
        int returnState = protocol.setModuleConfig(68, Integer.toString(value));
        Logger.log(3, true, TAG, "RF_SetLBTValue = " + returnState);
        return returnState;
    }

    /**
     * This function is used to get RFMode of dynamic algorithm.
     *
     * @return dynamic mode value.
     */
    @Override
    public int RF_GetDYNRFMode() {
        int dynMode;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The dynamic-algorithm settings use four codes: 69 for the RF mode, 70 for the start Q,
        // 71 for the mode sequence and 72 for the min/max mode. Each getter and setter pair shares
        // its code.
        dynMode = protocol.getRfidValue(69);
        Logger.log(3, true, TAG, "RF_GetDYNRFMode = " + dynMode);
        return dynMode;
    }

    /**
     * This function is used to set RFMode of dynamic algorithm. (0~1)
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetDYNRFMode(int mode) {
        int ret;
        // Only 0 and 1 are valid dynamic RF modes. Anything else gives -3 before the gates run.
        if (mode > 1 || mode < 0) {
            Logger.log(0, true, TAG, "DYN RFmode range = SDConsts.DYNMode.NO_DYNAMIC_MODE"
                    + " ~ SDConsts.DYNMode.INIT_DYNAMIC_MODE");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Written under code 69 with the same tail as the other single-value writes. The
        // protocol's result is returned unchanged.
        ret = protocol.setRfidValue(69, Integer.toString(mode),
                null, null, "0");
        Logger.log(3, true, TAG, "RF_SetDYNRFMode = " + ret);
        return ret;
    }

    /**
     * This function is used to get start Q value for dynamic algorithm.
     *
     * @return start Q value
     */
    @Override
    public int RF_GetDYNStartQ() {
        int startQ;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        // Code 70, the same code that RF_SetDYNStartQ writes.
        startQ = protocol.getRfidValue(70);
        Logger.log(3, true, TAG, "RF_GetDYNStartQ = " + startQ);
        return startQ;
    }

    /**
     * This function is used to set start Q value for dynamic algorithm.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetDYNStartQ(int startQ) {
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        // The start Q is sent as decimal text under code 70. This setter has no argument range
        // test of its own, so the module's reply decides whether the value is accepted.
        ret = protocol.setRfidValue(70, Integer.toString(startQ),
                null, null,
                "0");
        Logger.log(3, true, TAG, "RF_SetDYNStartQ = " + ret);
        return ret;
    }

    /**
     * This function is used to get mode sequence value for dynamic algorithm.
     *
     * @return mode sequence value
     */
    @Override
    public int RF_GetDYNModeSquence() {
        int modeSequence;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Code 71 holds the mode sequence, which RF_SetDYNModeSquence writes.
        modeSequence = protocol.getRfidValue(71);
        Logger.log(3, true, TAG, "RF_GetDYNModeSquence = " + modeSequence);
        return modeSequence;
    }

    /**
     * This function is used to set mode sequence for dynamic algorithm.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetDYNModeSquence(int modeSq) {
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        // Sent under code 71 as decimal text, with the same null, null, "0" tail as the other
        // single-value writes.
        ret = protocol.setRfidValue(71, Integer.toString(modeSq),
                null, null, "0");
        Logger.log(3, true, TAG, "RF_SetDYNModeSquence = " + ret);
        return ret;
    }

    /**
     * This function is used to get min/max mode setting for dynamic algorithm.
     *
     * @return min/max mode value
     */
    @Override
    public int RF_GetDYNModeMinMaxMode() {
        int modeMinMax;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Code 72 holds the min/max mode, which RF_SetDYNModeMinMaxMode writes.
        modeMinMax = protocol.getRfidValue(72);
        Logger.log(3, true, TAG, "RF_GetDYNModeMinMaxMode = " + modeMinMax);
        return modeMinMax;
    }

    /**
     * This function is used to set min/max mode setting for dynamic algorithm.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetDYNModeMinMaxMode(int modetMinMax) {
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        // Written under code 72. Like the start Q and mode sequence setters, there is no local
        // range check, so the protocol's result is the only verdict.
        ret = protocol.setRfidValue(72, Integer.toString(modetMinMax),
                null, null, "0");
        Logger.log(3, true, TAG, "RF_SetDYNModeMinMaxMode = " + ret);
        return ret;
    }

    /**
     * This function is used to update dynamic profile to RFID module.
     *
     * @param dynProfileVal profile value
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_UpdateDYNProfile(String dynProfileVal) {
        int ret;

        // A null profile is rejected with -3 before the gates. Any other string, including empty
        // text, is passed on to updateDynProfile.
        if (null == dynProfileVal) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        ret = protocol.updateDynProfile(dynProfileVal);
        Logger.log(3, true, TAG, "RF_UpdateDYNProfile = " + ret);
        return ret;
    }


    @Override
    public int RF_UpdateDYNProfile() {
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Same gates as the string overload, but the protocol's updateDefaultDynProfile is called,
        // so no profile text is supplied by the caller.
        ret = protocol.updateDefaultDynProfile();
        Logger.log(3, true, TAG, "RF_UpdateDYNProfile = " + ret);
        return ret;
    }

    /**
     * This function is used to get radio tranceiver mode
     *
     * @return RF mode
     */
    @Override
    public int RF_GetRFMode() {
        int rfmode;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The RF mode lives in module config 24, which RF_SetRFMode also reads before it decides
        // whether to write.
        rfmode = protocol.getModuleConfig(24);
        Logger.log(3, true, TAG, "RF_GetRFMode =" + rfmode);
        return rfmode;
    }

    /**
     * This function is used to set radio tranceiver mode (0~3)
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetRFMode(int rfmode) {
        int ret;
        // Valid modes are 0..3. For example, 4 or -1 gives -3 before the gates run.
        if (rfmode > 3 || rfmode < 0) {
            Logger.log(0, true, TAG, "RFmode range = SDConsts.RFMode.DSB_ASK_1 ~ SDConsts.RFMode.DSB_ASK_2");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Reads the current mode first and returns 0 without writing when it already matches. For
        // example, asking for 2 while the module reports 2 sends nothing. The log line shows the
        // value read, not the result of a write.
        ret = protocol.getModuleConfig(24);
        Logger.log(3, true, TAG, "RF_SetRFMode = " + ret);
        if (ret == rfmode) {
            return 0;
        }
        ret = protocol.setModuleConfig(24, Integer.toString(rfmode));
        return ret;
    }

    /**
     * This function is used to get rfid singulation control setting
     *
     * @return singulation value
     */
    @Override
    public int RF_GetSingulationControl() {
        int singulationControl;
        Logger.log(3, true, TAG, "RF_GetSingulationControl");

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Code 33 is the current singulation value. Codes 26 and 28, read by the two methods
        // below, are its minimum and maximum. syncInventorySettings saves all three before
        // locating.
        singulationControl = protocol.getRfidValue(33);
        Logger.log(3, true, TAG, "RF_GetSingulationControl =" + singulationControl);
        return singulationControl;
    }


    /**
     * This function gets minimum sigulation value which is set on RF Module.
     *
     * @return minimum singulation value
     */
    @Override
    public int RF_GetMinSingulationControl() {
        int singulationControl;

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Reads code 26, the minimum that syncInventorySettings saves and later restores alongside
        // code 33.
        singulationControl = protocol.getRfidValue(26);

        Logger.log(3, true, TAG, "RF_GetMinSingulationControl =" + singulationControl);
        return singulationControl;
    }

    @Override
    public int RF_GetMaxSingulationControl() {
        int singulationControl;

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Reads code 28, the maximum that syncInventorySettings saves and later restores alongside
        // code 33.
        singulationControl = protocol.getRfidValue(28);

        Logger.log(3, true, TAG, "RF_GetMaxSingulationControl =" + singulationControl);
        return singulationControl;
    }

    /**
     * This function is used to set rfid singulation control setting.
     * A maximum of 0 is treated as 15.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetSingulationControl(int singulationControl, int singulationMin,
                                        int singulationMax) {
        int ret = 0;
        // A zero maximum is replaced by 15 before validation, so the arguments (4, 0, 0) are
        // checked as (4, 0, 15) and pass.
        if (singulationMax == 0) {
            singulationMax = 15;
        }
        // All three values must lie in 0..15 with min <= control <= max. For example, (5, 6, 10)
        // fails because the control value is below the minimum, and (3, 2, 16) fails because the
        // maximum exceeds 15.
        if (singulationControl < singulationMin || singulationControl > singulationMax
                || singulationControl > 15 || singulationControl < 0 || singulationMax > 15 ||
                singulationMax < 0 || singulationMin > singulationMax || singulationMin > 15
                || singulationMin < 0) {
            Logger.log(0, true, TAG, "RFSingulation range = SDConsts"
                    + ".RFSingulation.MIN_SINGULATION ~ SDConsts.RFSingulation.MAX_SINGULATION");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // All three values go in one write under code 33. syncInventorySettings uses the same call
        // shape to set locating values (1, 0, 15) and to restore the saved ones.
        ret = protocol.setRfidValue(33, Integer.toString(singulationControl),
                Integer.toString(singulationMin), Integer.toString(singulationMax), "0");

        Logger.log(3, true, TAG, "RF_SetSingulationControl = " + ret);
        return ret;
    }

    /**
     * This function is used to reset config to factory default
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_ResetConfigToFactoryDefaults() {
        int ret = 0;

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The protocol reports a boolean. true maps to 0 and false maps to -1, so the caller never
        // sees a more detailed code from this path.
        boolean stateFlag = protocol.resetToFactoryDefaults();
        Logger.log(3, true, TAG, "RF_ResetConfigToFactoryDefaults = " + stateFlag);
        if (stateFlag) {
            ret = 0;
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * This function is used to get current region
     *
     * @return region value
     */
    @Override
    public int RF_GetRegion() {
        int ret = 0;

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Config 11 is the stored region number, the same one that RF_GetDefaultChannels and
        // RF_checkRegionISO read.
        ret = protocol.getModuleConfig(11);
        Logger.log(3, true, TAG, "RF_GetRegion =" + ret);
        return ret;
    }

    /**
     * This function is used to set region (0~37)
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetRegion(int rfregion) {
        int ret = 0;
        // The region number is range-checked before any gate, so 38 or -1 gives -3 even when no
        // sled is open.
        if (rfregion > 37 || rfregion < 0) {
            Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        int regionGroup = protocol.getRegionGroup(rfregion);
        String deviceSerialNumber = processSDCmdString((byte) 9);

        // This is stricter than the other region setters. A null serial number is refused here
        // with -1, whereas they skip the serial check when it is null.
        if (null != deviceSerialNumber) {
            if (!checkRegionAllowed(regionGroup, deviceSerialNumber)) {
                return -1;
            }
        } else {
            return -1;
        }

        // Cap table repeated from the other region setters. For example, region 28 reported in
        // group 0 gets 26, which is written as 260 unless config 44 already reads 26.
        if (regionGroup == 7) {
            setPowerLimitation(26);
        } else if (regionGroup == 0) {
            switch (rfregion) {
                case 12:
                    setPowerLimitation(30);
                    break;
                case 28:
                    setPowerLimitation(26);
                    break;
                case 33:
                    setPowerLimitation(20);
                    break;
                case 35:
                    setPowerLimitation(14);
                    break;
                case 34:
                    setPowerLimitation(27);
                    break;
                default:
                    setPowerLimitation(30);
                    break;
            }
        } else if (regionGroup == 1) {
            switch (rfregion) {
                case 36:
                case 37:
                    setPowerLimitation(26);
                    break;
                default:
                    setPowerLimitation(30);
                    break;
            }
        } else if (regionGroup == 3) {
            setPowerLimitation(24);
        } else if (regionGroup == 6 || regionGroup == 8) {
            setPowerLimitation(17);
        } else {
            //DEFAULT CASE
            setPowerLimitation(30);
        }

        // The region is written under module config 11 only after the serial check and the cap
        // have run; the cap's own result is not checked.
        ret = protocol.setModuleConfig(11, Integer.toString(rfregion));
        Logger.log(3, true, TAG, "RF_SetRegion =" + ret);
        return ret;
    }

    /**
     * This function is used to get available region list
     *
     * @return region list string
     */
    @Override
    public String RF_GetAvailableRegionAtThisDevice() {
        String region = "";
        if (!isReadyForCommand()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }
        if (isCommandBusy()) {
            return Integer.toString(-4);
        }

        if (!isSDConnected()) {
            return Integer.toString(-5);
        }

        // The answer is one string of name=number pairs, each ending in ";", with "RFRegion:"
        // before the first pair. For example, a Chile serial yields "RFRegion:CHILE=32;". Gate
        // failures come back as the code in text, such as "-7".
        String serialNumber = processSDCmdString((byte) 9);
        Logger.log(3, true, TAG, "RF_GetAvailableRegionAtThisDevice = " + serialNumber);

        if (serialNumber != null) {
            // Branch order matters because every test is a substring match. A serial with the
            // S-variant Chile code also contains the S-variant China code, so it enters the China
            // branch, and the inner test then picks Chile.
            if (serialNumber.contains("RFR900J1") || serialNumber.contains("RFR900SJ1")) {
                // Japan 1
                region += "RFRegion:JAPAN_1=13;";
            } else if (serialNumber.contains("RFR900J2") || serialNumber.contains("RFR900SJ2")) {
                // Japan 2
                region += "RFRegion:JAPAN_2=14;";
            } else if (serialNumber.contains("RFR900W") || serialNumber.contains("RFR900SW")) {
                // Etsi
                region += "RFRegion:ETSI=1;";
                region += "INDIA=9;";
                region += "IRAN=11;";
                region += "JORDAN=15;";
                region += "PAKISTAN=19;";
                region += "RUSSIA=29;";
                // etc
                region += "CAMBODIA=36;";
                region += "MYANMAR=37;";
            } else if (serialNumber.contains("RFR900C") || serialNumber.contains("RFR900SC")) {
                if (serialNumber.contains("RFR900CL") || serialNumber.contains("RFR900SCL")) {
                    // Chile
                    region += "RFRegion:CHILE=32;";
                } else {
                    region += "RFRegion:CHINA=7;";
                }
            } else if (serialNumber.contains("RFR900DZ") || serialNumber.contains("RFR900SDZ")) {
                // Algeria
                region += "RFRegion:ALGERIA=30;";
            } else if (serialNumber.contains("RFR900MA") || serialNumber.contains("RFR900SMA")) {
                // Morocco
                region += "RFRegion:MOROCCO=17;";
            } else if (serialNumber.contains("RFR900EG") || serialNumber.contains("RFR900SEG")) {
                // Egypt
                region += "RFRegion:EGYPT=31;";
            } else if (serialNumber.contains("RFR900N") || serialNumber.contains("RFR900SN")) {
                region += "RFRegion:KOREA=0;";
                region += "FCC=2;";
                region += "AUSTRALIA=3;";
                region += "BANGLADESH=4;";
                region += "BRAZIL=5;";
                region += "BRUNEI=6;";
                region += "HONGKONG=8;";
                region += "INDONESIA=10;";
                region += "ISRAEL=12;";
                region += "MALAYSIA=16;";
                region += "NEW_ZEALAND=18;";
                region += "PERU=20;";
                region += "PHILIPPINES=21;";
                region += "SINGAPORE=22;";
                region += "SOUTH_AFRICA=23;";
                region += "TAIWAN=24;";
                region += "THAILAND=25;";
                region += "URUGUAY=26;";
                region += "VENEZUELA=27;";
                region += "VIETNAM=28;";
                region += "GUATEMALA = 33;";
                region += "MACAO = 34;";
                region += "NICARAGUA = 35;";
            } else {
                region += "RFRegion:UNKNOWN=-1;";
            }
        } else {
            // A null serial gives the same UNKNOWN entry as an unrecognized one. A failed read
            // arrives as "Error" rather than null, so it reaches the UNKNOWN entry above instead.
            region += "RFRegion:UNKNOWN=-1;";
        }

        return region;
    }


    /**
     * This function is used to get rfid library version which controlling rf module.
     *
     * @return libirary version string
     */
    @Override
    public String RF_GetLibVersion() {
        if (!isReadyForCommand()) {
            return Integer.toString(-7);
        }

        // Config 21 is returned as text. Only the ready check runs, and its failure is returned as
        // the text "-7" rather than as an int.
        String version = protocol.getConfig(21);
        Logger.log(3, true, TAG, "RF_GetLibVersion =" + version);
        return version;
    }

    /**
     * This function is used to get rssi tracking state
     *
     * @return rssi tracking state
     */
    @Override
    public int RF_GetRssiTrackingState() {
        int ret = 0;

        if (!isReadyForCommand()) {
            return -7;
        }

        // Unlike the other config getters, this one also treats a null reply as -1; they test only
        // for empty text before parsing with Converter.toInt.
        String message = protocol.getConfig(17);
        if (message == null || "".equals(message)) {
            return -1;
        }
        ret = Converter.toInt(message);

        Logger.log(3, true, TAG, "RF_GetRssiTrackingState =" + ret);
        return ret;
    }

    /**
     * This function is used to enable or disable rssi track
     * 0 : off
     * 1 : on
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetRssiTrackingState(int enable) {
        int ret = 0;
        if (enable > 1 || enable < 0) {
            Logger.log(0, true, TAG, "RFRssi range = SDConsts.RFRssi.ON or SDConsts.RFRssi.OFF");
            return -3;
        }

        // Only 0 and 1 get this far. With no ready check, a missing protocol makes isCommandBusy
        // report busy, so the call returns -4 rather than -7.
        if (isCommandBusy()) {
            return -4;
        }

        ret = protocol.setConfig(17, Integer.toString(enable));
        Logger.log(3, true, TAG, "RF_SetRssiTrackingState = " + ret);
        return ret;
    }

    /**
     * This function is used to know which session will be used by rf module.
     *
     * @return session value
     */
    @Override
    public int RF_GetSession() {
        int ret = 0;

        if (!isReadyForCommand()) {
            return -7;
        }

        // Config 38 holds the session. Empty text gives -1, and anything else is parsed with
        // Converter.toInt.
        String message = protocol.getConfig(38);
        Logger.log(3, true, TAG, "RF_GetSession = " + message);
        if ("".equals(message)) {
            ret = -1;
        } else {
            ret = Converter.toInt(message);
        }

        return ret;
    }

    /**
     * This function is used to setup session for rf module. (0~3)
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetSession(int session) {
        int ret = 0;
        if (session > 3 || session < 0) {
            Logger.log(0, true, TAG, "RFSession range = SDConsts.RFSession."
                    + "SESSION_S0 ~ SDConsts.RFSession.SESSION_S3");
            return -3;
        }

        // Sessions 0..3 reach this point. As in the other config setters, there is no ready check,
        // so a missing protocol is reported as -4 by isCommandBusy.
        if (isCommandBusy()) {
            return -4;
        }

        ret = protocol.setConfig(38, Integer.toString(session));
        Logger.log(3, true, TAG, "RF_SetSession =" + ret);

        return ret;
    }

    /**
     * This function is used to get protocol's inventory toggle
     *
     * @return toggle value
     */
    @Override
    public int RF_GetToggle() {
        int toggle;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Code 40 holds the toggle. syncInventorySettings saves it, sets it to 1 for locating, and
        // restores the saved value afterwards.
        toggle = protocol.getRfidValue(40);
        Logger.log(3, true, TAG, "RF_GetToggle = " + toggle);
        return toggle;
    }

    /**
     * This function is used to set protocol's inventory toggle (0~1)
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetToggle(int toggle) {
        int ret = 0;
        if (toggle > 1 || toggle < 0) {
            Logger.log(0, true, TAG, "RFToggle range = SDConsts.RFToggle.ON or SDConsts.RFToggle.OFF");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Only 0 or 1 is written, under code 40 with the standard null, null, "0" tail.
        ret = protocol.setRfidValue(40, Integer.toString(toggle), null, null, "0");
        Logger.log(3, true, TAG, "RF_SetToggle =" + ret);
        return ret;
    }

    /*
     * This function is used to remove selection was set.
     */
    @Override
    public int RF_RemoveSelection() {
        int ret = 0;

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Clears the selection by writing code 27 with "0" in the first, third and fourth fields
        // and null in the second, a different shape from the single-value writes.
        ret = protocol.setRfidValue(27, "0", null, "0", "0");
        Logger.log(3, true, TAG, "RF_RemoveSelection =" + ret);
        return ret;
    }

    /**
     * This function is used to setup selection data. It allows users to set up to
     * eight (8) selection criteria.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_SetSelection(SelectionCriterias criteria) {
        int ret = 0;

        // The criteria count must be 1..8. A null object or an empty list gives -3 before any
        // gate. RF_PerformInventoryForLocating also calls this public method, so the full gate
        // chain runs again inside that call.
        if (criteria == null
                || criteria.getCriteria().size() < 1
                || criteria.getCriteria().size() > 8) {
            Logger.log(0, true, TAG, "selectionCriteria is null or selectionCriteria's size"
                    + " < SelectionCriterias.CRITERIA_MIN_COUNT or size > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Written under code 37, while RF_GetSelection reads under code 30.
        ret = protocol.setSelection(37, criteria);
        Logger.log(3, true, TAG, "RF_SetSelection =" + ret);
        return ret;
    }


    /**
     * This function is used to get selection data from rf module.
     *
     * @return selection criteria, or null on failure
     */
    @Override
    public SelectionCriterias RF_GetSelection() {
        Logger.log(3, true, TAG, "RF_GetSelection");

        // Every failure in this method returns null, with no error code, so a caller cannot tell
        // the gates apart from the result alone.
        if (!isReadyForCommand()) {
            return null;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return null;
        }

        if (!isSDConnected()) {
            return null;
        }

        return protocol.getSelection(30);
    }

    /**
     * This function is used to reboot rfid module
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_ModuleReboot() {
        int ret = 0;

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // The reboot is issued as a value read under code 36, and the result of that read is
        // returned to the caller.
        ret = protocol.getRfidValue(36);
        Logger.log(3, true, TAG, "RF_ModuleReboot =" + ret);
        return ret;
    }

    /**
     * This function is used to get inventory session target.
     */
    @Override
    public int RF_GetInventorySessionTarget() {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        // Config 25 holds the session target. Only the ready check runs before this read.
        String message = protocol.getConfig(25);
        Logger.log(3, true, TAG, "RF_GetInventorySessionTarget =" + message);
        if ("".equals(message)) {
            ret = -1;
        } else {
            ret = Converter.toInt(message);
        }
        return ret;
    }

    /**
     * This function is used to get dwell time value set to rf module.
     */
    @Override
    public int RF_GetDwelltime() {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Code 19 holds the dwell time. syncInventorySettings saves it and writes 50 while
        // locating.
        ret = protocol.getRfidValue(19);
        Logger.log(3, true, TAG, "RF_GetDwelltime =" + ret);
        return ret;
    }

    /**
     * This function is used to set dwell time to rf module. (50~400)
     */
    @Override
    public int RF_SetDwelltime(int dwelltime) {
        int ret = 0;
        // Accepts 50..400. The value 50 that syncInventorySettings writes for locating is the
        // lowest value this setter allows.
        if (dwelltime > 400 || dwelltime < 50) {
            Logger.log(0, true, TAG, "RFDwell range = SDConsts.RFDwell.MIN_DWELL ~ SDConsts.RFDwell.MAX_DWELL");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        ret = protocol.setRfidValue(19, Integer.toString(dwelltime), null, null, "0");
        Logger.log(3, true, TAG, "RF_SetDwelltime =" + ret);
        return ret;
    }

    /**
     * This function is used to get RFID chip version
     *
     * @return version string, or "Error"
     */
    @Override
    public String RF_GetRFIDVersion() {
        String version = "Error";
        if (!isReadyForCommand()) {
            return "Error";
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return "Error";
        }

        if (!isSDConnected()) {
            return "Error";
        }
        // The integer from code 22 is turned into decimal text, so a negative protocol result
        // comes back as text such as "-1" and not as "Error".
        int rfidVersion = protocol.getRfidValue(22);
        version = Integer.toString(rfidVersion);
        Logger.log(3, true, TAG, "RF_GetRFIDVersion =" + version);
        return version;
    }

    /**
     * Returns the module product value as a string
     *
     * @return product value, or "Error"
     */
    public String RF_GetModProduct() {
        String product = "Error";
        if (!isReadyForCommand()) {
            return "Error";
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return "Error";
        }

        if (!isSDConnected()) {
            return "Error";
        }
        // Module config 74 is turned into decimal text in the same way as the RFID version, while
        // gate failures give "Error".
        int retProduct = protocol.getModuleConfig(74);
        product = Integer.toString(retProduct);
        Logger.log(3, true, TAG, "RF_GetModProduct =" + product);
        return product;
    }

    /**
     * This function is used to update rfid firmware. The sled must be fully charged.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_UpdateRFIDFirmware(String filePath) {
        int ret;

        // A null path is rejected with -3 before the gates. The file itself is not opened or
        // checked in this method.
        if (null == filePath) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        //charge check section
        if (SD_GetChargeState() != 1) {
            //does not charged to FULL, yet.
            return -14;
        }

        // Reached only when SD_GetChargeState returned 1; any other value, including a negative
        // code from its own gates, has already returned -14. This is stricter than
        // SD_UpdateSLEDFirmware, which also accepts a battery level of 30 or more.
        ret = protocol.updateRfidFirmware(filePath);
        Logger.log(3, true, TAG, "RF_UpdateRFIDFirmware =" + ret);
        return ret;
    }

    @Override
    public int RF_SetInventorySessionTarget(int sessionTarget) {
        int ret = 0;

        // Only targets 0 and 1 pass. With no ready check, a missing protocol gives -4 from
        // isCommandBusy.
        if (sessionTarget > 1 || sessionTarget < 0) {
            Logger.log(0, true, TAG, "RFInvSessionTarget range = SDConsts.RFInvSessionTarget.TARGET_A ~ SDConsts.RFInvSessionTarget.TARGET_B");
            return -3;
        }
        if (isCommandBusy()) {
            return -4;
        }
        ret = protocol.setConfig(25, Integer.toString(sessionTarget));
        Logger.log(3, true, TAG, "RF_SetInventorySessionTarget =" + ret);
        return ret;
    }

    @Override
    public int RF_GetSelectionFlag() {
        int ret = 0;

        if (!isReadyForCommand()) {
            return -7;
        }

        // Config 39 holds the selection flag. syncInventorySettings saves it and sets it to 3
        // while locating.
        String message = protocol.getConfig(39);
        Logger.log(3, true, TAG, "RF_GetSelectionFlag =" + message);
        if ("".equals(message)) {
            ret = -1;
        } else {
            ret = Converter.toInt(message);
        }

        return ret;
    }

    @Override
    public int RF_SetSelectionFlag(int selectionFlag) {
        int ret = 0;

        // Accepts 1..3, so 0 is rejected. The 3 that syncInventorySettings writes for locating is
        // the top of this range.
        if (selectionFlag < 1 || selectionFlag > 3) {
            Logger.log(0, true, TAG, "RFSelectionFlag range = SDConsts.RFSelectionFlag.ALL ~ SDConsts.RFSelectionFlag.ASSERTED");
            return -3;
        }

        if (isCommandBusy()) {
            return -4;
        }
        ret = protocol.setConfig(39, Integer.toString(selectionFlag));
        Logger.log(3, true, TAG, "RF_SetSelectionFlag =" + ret);
        return ret;
    }

    /**
     * Four inventory starters share one sequence: the gates, an RFID trigger mode (-6), a sled
     * battery above 7 (-12), a reset or newly created inventoryState, and a selection check under
     * code 18. They differ only in the flags passed to the protocol.
     */
    @Override
    public int RF_PerformInventoryWithPhaseFreq(boolean turnOff, boolean isSelect, boolean isRemoveSelection) {
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // isRFIDMode asks the sled for its trigger mode, which runs SD_GetTriggerMode's own gates
        // again. Any answer other than 0, including an error code from those gates, gives -6.
        if (!isRFIDMode()) {
            return -6;
        }

        // Command 1 returns the sled battery level. A value of 7 or below refuses with -12, so 7
        // is refused and 8 starts, and a negative error code is refused as well.
        int batteryLevel = processSDCmd((byte) 1);
        if (batteryLevel <= 7) {
            //When Battery is caution level, we do not permit inventory action.
            return -12;
        }

        // The state object is created once and reset on each later start rather than replaced, so
        // it keeps its identity across inventories.
        if (inventoryState == null) {
            inventoryState = new InventoryState();
        } else {
            inventoryState.reset();
        }
        // checkInventorySelection receives the caller's isSelect flag. A false result aborts with
        // -1 before the radio starts.
        if (!protocol.checkInventorySelection(isSelect, 18)) {
            return -1;
        }
        // Compared with RF_PerformInventory, the last two flags are true here; what they switch on
        // is decided by the protocol.
        ret = protocol.performInventory(turnOff, isRemoveSelection, false, false, true, true);
        Logger.log(3, true, TAG, "RF_PerformInventoryWithPhaseFreq =" + ret);
        return ret;
    }

    @Override
    public int RF_PerformInventoryWithRssiLimitation(boolean turnOff, boolean isSelect, boolean isRemoveSelection, int rssiLimitation) {
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (!isRFIDMode()) {
            return -6;
        }
        int batteryLevel = processSDCmd((byte) 1);
        if (batteryLevel <= 7) {
            //When Battery is caution level, we do not permit inventory action.
            return -12;
        }

        if (inventoryState == null) {
            inventoryState = new InventoryState();
        } else {
            inventoryState.reset();
        }
        if (!protocol.checkInventorySelection(isSelect, 18)) {
            return -1;
        }

        // The RSSI limit is passed straight to the protocol's separate
        // performInventoryWithRssiLimit entry point, together with turnOff and isRemoveSelection.
        ret = protocol.performInventoryWithRssiLimit(turnOff, isRemoveSelection, rssiLimitation);
        Logger.log(3, true, TAG, "RF_PerformInventoryWithRssiLimitation =" + ret);
        return ret;
    }

    @Override
    public int RF_PerformInventory(boolean turnOff, boolean isSelect, boolean isRemoveSelection) {
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (!isRFIDMode()) {
            return -6;
        }
        int batteryLevel = processSDCmd((byte) 1);
        if (batteryLevel <= 7) {
            //When Battery is caution level, we do not permit inventory action.
            return -12;
        }

        if (inventoryState == null) {
            inventoryState = new InventoryState();
        } else {
            inventoryState.reset();
        }
        if (!protocol.checkInventorySelection(isSelect, 18)) {
            return -1;
        }

        // All four trailing flags are false. This is the baseline form that the other starters
        // vary.
        ret = protocol.performInventory(turnOff, isRemoveSelection, false, false, false, false);
        Logger.log(3, true, TAG, "RF_PerformInventory =" + ret);
        return ret;
    }

    @Override
    public int RF_PerformInventoryWithLocating(boolean turnOff, boolean isSelect, boolean isRemoveSelection) {
        int ret;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (!isRFIDMode()) {
            return -6;
        }
        int batteryLevel = processSDCmd((byte) 1);
        if (batteryLevel <= 7) {
            //When Battery is caution level, we do not permit inventory action.
            return -12;
        }

        if (inventoryState == null) {
            inventoryState = new InventoryState();
        } else {
            inventoryState.reset();
        }
        if (!protocol.checkInventorySelection(isSelect, 18)) {
            return -1;
        }

        // Differs from RF_PerformInventory only in the fourth flag. Unlike
        // RF_PerformInventoryForLocating, it does not call syncInventorySettings, so it saves and
        // replaces no settings.
        ret = protocol.performInventory(turnOff, isRemoveSelection, false, true, false, false);
        Logger.log(3, true, TAG, "RF_PerformInventoryWithLocating =" + ret);
        return ret;
    }

    @Override
    public int RF_PerformInventoryForLocating(String epc) {
        int ret = 0;

        // The EPC text must be non-empty, of even length and at most 64 characters. For example,
        // 24 characters pass, while 23 or 66 give -3.
        if (epc == null || epc.length() == 0 || epc.length() % 2 != 0 || epc.length() > 64) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (!isRFIDMode()) {
            return -6;
        }
        int batteryLevel = processSDCmd((byte) 1);
        if (batteryLevel <= 7) {
            //When Battery is caution level, we do not permit inventory action.
            return -12;
        }

        // Saves the current singulation, duty cycle, dwell, power, toggle and selection flag into
        // inventoryState and writes the locating values. On success the state is marked locating.
        // Any failure is reduced to -1, and the real code appears only in the log.
        ret = syncInventorySettings(true);
        if (ret != 0) {
            Logger.log(0, true, TAG, "Error reason 1 = " + ret);
            return -1;
        }

        SelectionCriterias selectionCriteria = new SelectionCriterias();
        // The mask bit length is four bits per character, so a 24-character EPC gives 96 and a
        // 64-character EPC gives 256.
        ret = selectionCriteria.makeCriteria(1, epc, 4, epc.length() * 4,
                0);
        if (ret != 0) {
            Logger.log(0, true, TAG, "Error reason 2 = " + ret);
            return -1;
        }
        // Calling the public setter runs its gate chain again. If it or a later step fails, the
        // locating values written by syncInventorySettings stay on the module, and the state stays
        // marked locating until RF_StopInventory runs.
        ret = RF_SetSelection(selectionCriteria);
        if (ret != 0) {
            Logger.log(0, true, TAG, "Error reason 3 = " + ret);
            return -1;
        }

        if (!protocol.checkInventorySelection(true, 18)) {
            return -1;
        }
        // Selection is forced on here, whatever flags any earlier call used, so the criteria just
        // written decide which tags are seen.
        ret = protocol.performInventory(false, true, true, false, false, false);
        Logger.log(3, true, TAG, "RF_PerformInventoryForLocating =" + ret);
        return ret;
    }

    /**
     * This function is used to stop inventory. Locating settings are restored on success.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_StopInventory() {
        int ret = 0;

        // Only the availability and protocol checks run, without the busy check. A running
        // inventory makes the protocol state nonzero, so isCommandBusy would refuse the very stop
        // it needs.
        if (!isAvailable()) {
            return -1;
        }
        if (!isSerialPresent()) {
            return -1;
        }

        ret = protocol.stopInventory();
        Logger.log(3, true, TAG, "RF_StopInventory =" + ret);

        // Settings are restored only after a successful stop, and only for a locating run. The
        // restore result is not returned, so the caller sees the stop's code even if restoring
        // fails.
        if (ret == 0) {
            if (inventoryState != null && inventoryState.isLocating()) {
                //inventory setting revoke
                syncInventorySettings(false);
            }
        }

        return ret;
    }

    /**
     * This function is used to write data blocks to a tag.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_BlockWrite(int memType, int blockAddress, String data, String accessPw) {
        // memType must be 0..3 and the access password exactly 8 characters. Both are checked
        // before the gates, so bad arguments give -3 even with no sled open.
        if (checkMemType(memType) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // blockAddress and data are passed to the protocol as given, and its result is returned
        // unchanged.
        int ret = protocol.blockWrite(memType, blockAddress, data, accessPw);
        Logger.log(3, true, TAG, "RF_BlockWrite =" + ret);
        return ret;
    }

    /**
     * This provides a permanent memory lock on blocks.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_BlockPermalock(int memBitMask, int blockBitMask, int lockBits, String accessPw) {
        // Only the access password is checked here. The three masks go to the protocol as given,
        // after a fixed first argument of 3.
        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        int ret = protocol.blockPermalock(3, memBitMask, blockBitMask, lockBits, accessPw);
        Logger.log(3, true, TAG, "RF_BlockPermalock =" + ret);
        return ret;
    }

    /**
     * This function is used to erase a range of tag block-memory.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_BlockErase(int memType, int blockAddress, int dataLength, String accessPw) {
        int ret = 0;
        if (checkMemType(memType) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // The erase covers dataLength units from blockAddress in memory type memType, as the
        // protocol interprets them.
        ret = protocol.blockErase(memType, blockAddress, dataLength, accessPw);
        Logger.log(3, true, TAG, "RF_BlockErase =" + ret);
        return ret;
    }

    /**
     * This function is used to set kill operation on individual tag
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_KILL(String killPassword, String accessPw, boolean needSelection) {
        int ret = 0;

        // Both passwords must be exactly 8 characters long; null or any other length gives -3.
        if (checkKillPassword(killPassword) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // With needSelection set, the protocol checks for a selection under code 10 first. A false
        // result aborts with -1 and a log line asking for a selection.
        if (!protocol.checkAccessSelection(needSelection, 10)) {
            Logger.log(0, true, TAG, "Please, Set selection");
            return -1;
        }
        ret = protocol.killTag(killPassword, accessPw);
        Logger.log(3, true, TAG, "RF_KILL =" + ret);
        return ret;
    }

    /**
     * This provides a locking mechanism to protect access to memory on tags
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_LOCK(String mask, String action, String accessPw, boolean needSelection) {
        int ret = 0;

        // The mask and action must each be exactly four characters long. For example, "0101"
        // passes and "101" gives -3.
        if (mask == null || mask.length() != 4) {
            Logger.log(0, true, TAG, "Mask error. Correct length = SDConsts.LOCK_MASK_LENGTH");
            return -3;
        }
        if (action == null || action.length() != 4) {
            Logger.log(0, true, TAG, "Action error. Correct length = SDConsts.LOCK_ACTION_LENGTH");
            return -3;
        }
        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Code 12 is used for the lock's selection check, and a false result gives -1 without
        // sending the lock.
        if (!protocol.checkAccessSelection(needSelection, 12)) {
            return -1;
        }

        ret = protocol.lockTag(mask, action, accessPw);
        Logger.log(3, true, TAG, "RF_LOCK = " + ret);
        return ret;
    }

    /**
     * This function is used for single tag custom inventory.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_PerformInventoryCustom(int resultBank, int valueBank, int targetSession, String accessPassword, boolean needSelection) {
        int ret = 0;

        // Only resultBank is checked against 0..3. valueBank and targetSession go through as
        // given.
        if (checkMemType(resultBank) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        // This path checks busy but not blocked, unlike RF_READ and RF_WRITE.
        if (isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The custom check uses checkCustomSelection with code 47, not the checkAccessSelection
        // used by the read and write paths.
        if (!protocol.checkCustomSelection(needSelection, 47)) {
            Logger.log(0, true, TAG, "Please, Set selection");
            return -1;
        }
        ret = protocol.performInventoryCustom(resultBank, valueBank, targetSession, accessPassword);
        Logger.log(3, true, TAG, "RF_PerformInventoryCustom = " + ret);
        return ret;
    }

    /**
     * This function is used to read data from a tag.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_READ(int memType, int startAddress, int dataLength, String accessPw, boolean needSelection) {
        int ret = 0;

        if (checkMemType(memType) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // Code 13 is the read's selection code. The TAM key verification below uses the same code.
        if (!protocol.checkAccessSelection(needSelection, 13)) {
            return -1;
        }

        ret = protocol.readTag(memType, startAddress, dataLength, accessPw);
        Logger.log(3, true, TAG, "RF_READ = " + ret);
        return ret;
    }

    /**
     * This function is used to write data to a tag.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_WRITE(int memType, int startAddress, String data, String accessPw, boolean needSelection) {
        int ret = 0;

        if (checkMemType(memType) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (!protocol.checkAccessSelection(needSelection, 14)) {
            return -1;
        }

        // The trailing 14 is the same code given to checkAccessSelection just above. The other
        // write helpers pair their own codes the same way: 15, 16 and 20.
        ret = protocol.writeTag(memType, startAddress, data, accessPw, 14);
        Logger.log(3, true, TAG, "RF_WRITE =" + ret);
        return ret;
    }

    /**
     * Returns "0" when the protocol reports "0" for the given format, otherwise "1".
     */
    public String RF_GetSettingWriteInfo(int fmt) {
        String writeInfo = null;
        Logger.log(3, true, TAG, "start RF_GetSettingWriteInfo");

        if (!isReadyForCommand()) {
            return null;
        }

        // Any reply other than exactly "0" is changed to "1". For example, "2" and "-1" both
        // become "1".
        writeInfo = protocol.getSettingWriteInfo(fmt);
        Logger.log(3, true, TAG, "end RF_GetSettingWriteInfo::ret = " + writeInfo);
        if (!writeInfo.equals("0")) {
            writeInfo = "1";
        }
        return writeInfo;
    }

    /**
     * This function is used to write the access password of a tag.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int RF_WriteAccessPassword(String accessPassword, String accessPw, boolean needSelection) {
        int ret = 0;

        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (!protocol.checkAccessSelection(needSelection, 15)) {
            return -1;
        }

        // Writes into memory type 0 at address 2. RF_WriteKillPassword writes memory type 0 at
        // address 0, and the log text in checkMemType names the low end of the range RESERVED.
        ret = protocol.writeTag(0, 2, accessPassword, accessPw, 15);
        Logger.log(3, true, TAG, "RF_WriteAccessPassword =" + ret);
        return ret;
    }

    @Override
    public int RF_WriteKillPassword(String killPassword, String accessPw, boolean needSelection) {
        int ret = 0;

        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        if (!protocol.checkAccessSelection(needSelection, 16)) {
            return -1;
        }

        // Kill password at address 0 of memory type 0, with write code 16 matching the selection
        // check above.
        ret = protocol.writeTag(0, 0, killPassword, accessPw, 16);
        Logger.log(3, true, TAG, "RF_WriteKillPassword =" + ret);
        return ret;
    }

    @Override
    public int RF_WriteTagID(int addr, String tagID, String accessPw, boolean needSelection) {
        int ret = 0;

        if (checkAccessPassword(accessPw) == -3) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (!protocol.checkAccessSelection(needSelection, 20)) {
            return -1;
        }
        // Memory type 1 at the caller's address, with write code 20 matching the selection check
        // above.
        ret = protocol.writeTag(1, addr, tagID, accessPw, 20);
        Logger.log(3, true, TAG, "RF_WriteTagID =" + ret);
        return ret;
    }

    /**
     * This function is used to wakeup from sleep mode.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_Wakeup() {
        int connectState;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (protocol != null) {
            connectState = protocol.wakeup();
            Logger.log(3, true, TAG, "SD_Wakeup 1 = " + connectState);

            // The follow-up wake command is sent either way, carrying 0 after a nonnegative result
            // and -1 after a failure. The last argument is 850 here and 100 in SD_WakeupFaster.
            if (connectState >= 0) {
                protocol.sendWakeupCommand(1, 47, 0, null, 850);
            } else {
                protocol.sendWakeupCommand(1, 47, -1, null, 850);
            }
        } else {
            connectState = -1;
        }

        return connectState;
    }

    /**
     * This function is used to wakeup from sleep mode with a shorter wait.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_WakeupFaster() {
        int ret;

        if (!isReadyForCommand()) {
            return -7;
        }

        if (protocol != null) {
            ret = protocol.wakeup();
            Logger.log(3, true, TAG, "SD_Wakeup 2 =" + ret);
            // Unlike SD_Wakeup, the follow-up is sent only when wakeup returns a nonnegative
            // value.
            if (ret >= 0) {
                protocol.sendWakeupCommand(1, 47, 0, null, 100);
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * This function is used to perform a connection.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_Connect() {
        int ret = 0;
        int connectState = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }

        // This check comes before isCommandBusy because the connecting state is nonzero, and the
        // busy check would otherwise report -4 instead of -8.
        if (protocol.getState() == 65552) {
            Logger.log(1, true, TAG, "Wait now is connecting... ");
            return -8;
        }

        if (isCommandBusy()) {
            return -4;
        }

        // SD_GetConnectState runs its own gates. Its negative codes fall into the final branch and
        // become -32.
        connectState = SD_GetConnectState();
        Logger.log(3, true, TAG, "SD_Connect connectState =" + connectState);
        // Already connected gives -10. Only state 0 leads to prepareConnect and then to command
        // 112.
        if (connectState == 1) {
            ret = -10;
        } else if (connectState == 0) {
            protocol.prepareConnect();
            ret = protocol.sendSDCommand((byte) 112);
        } else {
            ret = -32;
        }

        return ret;
    }

    /**
     * This function is used to disconnect SLED.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_Disconnect() {
        int ret = 0;
        int connectState = 0;

        if (!isReadyForCommand()) {
            return -7;
        }

        // No busy check runs here, because the inventory stop below has to run while the state is
        // nonzero.
        int state = protocol.getState();
        if (state == 65568) {
            Logger.log(1, true, TAG, "Wait now is disconnecting... ");
            return -8;
        }

        // Stopping first matters because SD_GetConnectState refuses with -4 while the state is
        // nonzero, and that would become -32 here.
        if (state == 2) {
            //if inventory is running, stop inventory.
            RF_StopInventory();
        }

        connectState = SD_GetConnectState();
        Logger.log(3, true, TAG, "SD_Disconnect = " + connectState);
        // Connected sends command 113. Already disconnected gives -9, and any other answer,
        // including a gate code, gives -32.
        if (connectState == 1) {
            ret = protocol.sendSDCommand((byte) 113);
        } else if (connectState == 0) {
            ret = -9;
        } else {
            ret = -32;
        }

        return ret;
    }


    /**
     *  This function is deprecated.
     *  Please Use SD_Open.
     */
    @Deprecated
    public boolean RF_Open() {
        // Kept for older callers. It logs a warning and then behaves exactly like SD_Open().
        Logger.log(1, true, TAG, "This api is deprecated, use SD_Open");
        return SD_Open();
    }

    @Override
    public boolean SD_Open() {
        Logger.log(3, true, TAG, "SD_Open");
        // Uses the fixed client id "default", so all callers of the no-argument form share one
        // client hash.
        return SD_Open("default");
    }

    /**
     *  This function is deprecated.
     *  Please Use SD_Open(clientId).
     */
    @Deprecated
    public boolean RF_Open(String id) {
        Logger.log(1, true, TAG, "This api is deprecated, SD_Open(String clientId)");
        return SD_Open(id);
    }

    /**
     * Opens the serial protocol for the given client id.
     *
     * @param clientId client id
     * @return true if opened
     */
    @Override
    public boolean SD_Open(String clientId) {
        // Clears the version cache so that the next checkDeviceVersion reads this sled's version.
        // A protocol is built only when context and handler are both present; an existing one is
        // kept and pointed at them instead.
        clientHash = ClientIdHasher.hash(clientId);
        version = null;
        if (context != null && handler != null) {
            if (protocol == null) {
                protocol = new SerProtocol(context, handler);
            } else {
                protocol.updateContext(context, handler);
            }
        }

        // After SD_Close has cleared handler and dropped protocol, this check fails and the method
        // returns false until getReader supplies a handler again.
        if (protocol != null) {
            boolean returnOpen = protocol.open();
            Logger.log(3, true, TAG, "SD_Open with Id = " + returnOpen);
            return returnOpen;
        }

        return false;
    }


    /**
     *  This function is deprecated.
     *  Please use SD_Close
     */
    @Deprecated
    public boolean RF_Close() {
        Logger.log(1, true, TAG, "This api is deprecated, SD_Close");
        return SD_Close();
    }

    @Override
    public boolean SD_Close() {
        // The version cache is cleared first, even when the call then fails on the availability or
        // protocol checks.
        version = null;
        if (!isAvailable()) {
            return false;
        }
        if (!isSerialPresent()) {
            return false;
        }

        // The disconnect result is ignored. The protocol is closed and dropped, and true is
        // returned even if close reported false, so every gated call afterwards gets -7 until
        // SD_Open runs.
        SD_Disconnect();
        boolean closeSled = protocol.close();
        Logger.log(3, true, TAG, "SD_Close::closeSled= " + closeSled);
        if (handler != null) {
            handler = null;
        }
        protocol = null;
        return true;
    }

    /**
     * This function is used to retrieve firmware version from SLED.
     *
     * @return OK :firmware version string.
     */
    @Override
    public String SD_GetVersion() {
        String versionStr = "";
        if (!isReadyForCommand()) {
            return Integer.toString(-7);
        }

        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }

        if (isCommandBusy()) {
            return Integer.toString(-4);
        }

        // Not connected gives "Error", while gate failures give numeric text. checkDeviceVersion
        // relies on both forms being shorter than 15 characters so that neither is cached.
        if (!isSDConnected()) {
            return "Error";
        }

        // Command 0 returns the version text that checkDeviceVersion parses at characters 7 to 14.
        versionStr = processSDCmdString((byte) 0);
        Logger.log(3, true, TAG, "SD_GetVersion = " + versionStr);

        return versionStr;
    }

    /**
     * This function is used to report device firmware-boot loader version
     *
     * @return device boot loader version
     */
    @Override
    public String SD_GetBootLoaderVersion() {
        String BootloaderVersion = "";
        if (!isReadyForCommand()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }
        if (isCommandBusy()) {
            return Integer.toString(-4);
        }

        if (!isSDConnected()) {
            return "Error";
        }
        // Requires the sled version to pass the threshold. Older sleds get the text "Not Supported
        // API" instead of a code.
        if (checkDeviceVersion(20160608)) {
            BootloaderVersion = processSDCmdString((byte) 24);
            Logger.log(3, true, TAG, "SD_GetBootLoaderVersion = " + BootloaderVersion);
            return BootloaderVersion;
        } else {
            BootloaderVersion = "Not Supported API";
        }

        return BootloaderVersion;
    }

    /*
     * This function is used to report current battery state of SLED.
     *
     * @return Battery level.
     */
    @Override
    public int SD_GetBatteryStatus() {
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // Command 1 is the same battery read that the inventory starters compare against 7 and
        // that the firmware updaters compare against 30.
        int status = processSDCmd((byte) 1);
        Logger.log(3, true, TAG, "SD_GetBatteryStatus = " + status);
        return status;
    }

    /**
     * This function is used to get trigger mode of SLED
     *
     * @return trigger mode
     */
    @Override
    public int SD_GetTriggerMode() {
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // Command 7. isRFIDMode treats 0 as RFID mode, and SB_StartScan and BC_SetTriggerState
        // treat 1 as barcode mode.
        int triggerMode = processSDCmd((byte) 7);
        Logger.log(3, true, TAG, "SD_GetTriggerMode = " + triggerMode);
        return triggerMode;
    }

    /**
     * This function is used to set trigger mode of SLED
     * Trigger mode 0: RFID
     * Trigger mode 1: BARCODE
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_SetTriggerMode(int mode) {
        if (mode < 0 || mode > 1) {
            Logger.log(0, true, TAG, "SDTriggerMode range = SDConsts.SDTriggerMode.RFID ~ SDConsts.SDTriggerMode.BARCODE");

            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (mode == 0) {
            //switching to RFID mode turns the barcode trigger off
            protocol.turnOffBarcode(true);
        }

        // The mode is converted by Converter.intToBytes and sent through sendSBCommandWithData
        // with command -112. The barcode is turned off first only when switching to mode 0.
        int returnState = processSBCmdBytes((byte) -112, Converter.intToBytes(mode));
        Logger.log(3, true, TAG, "SD_SetTriggerMode = " + returnState);
        return returnState;
    }

    /**
     * This function is used to set buzzer level (0~2)
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_SetBuzzerLevel(int level) {
        if (level > 2 || level < 0) {
            Logger.log(0, true, TAG, "SDBuzzerLevel range = SDConsts.SDBuzzerLevel.LOW ~ SDConsts.SDBuzzerLevel.HIGH");

            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The level goes out through the same byte path as the trigger mode, with command -123.
        int returnState = processSBCmdBytes((byte) -123, Converter.intToBytes(level));
        Logger.log(3, true, TAG, "SD_SetBuzzerLevel = " + returnState);
        return returnState;
    }
    /**
     * This function is used to get buzzer level
     *
     * @return buzzer level
     */
    @Override
    public int SD_GetBuzzerLevel() {
        int returnState = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Command 17 reads the buzzer level back as an int.
        returnState = processSDCmd((byte) 17);
        Logger.log(3, true, TAG, "SD_GetBuzzerLevel = " + returnState);
        return returnState;
    }
    /**
     * This function is used to set auto sleep timeout (0~6)
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_SetAutoSleepTimeout(int timeout) {
        // Timeouts 0..6 are accepted, so 7 or -1 gives -3 before the gates run.
        if (timeout > 6 || timeout < 0) {
            Logger.log(0, true, TAG, "SDSleepTimeout range = SDConsts.SDSleepTimeout.NO_SLEEP ~ SDConsts.SDSleepTimeout.MIN_10");

            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Sent through the byte path with command -122. The matching read is command 18.
        int returnState = processSBCmdBytes((byte) -122, Converter.intToBytes(timeout));
        Logger.log(3, true, TAG, "SD_SetAutoSleepTimeout = " + returnState);
        return returnState;
    }

    /**
     * This function is used to get sled sleep time out value
     *
     * @return sleep timeout value
     */
    @Override
    public int SD_GetAutoSleepTimeout() {
        int returnState = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        returnState = processSDCmd((byte) 18);
        Logger.log(3, true, TAG, "SD_GetAutoSleepTimeout = " + returnState);
        return returnState;
    }

    /**
     * This function is used to check connect state of SLED
     * Connect state 0: disconnected
     * Connect state 1: connected
     *
     * @return connect state
     */
    @Override
    public int SD_GetConnectState() {
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        // Command 8 is also what isSDConnected sends, but this public form runs the busy gate
        // first, so during a command it returns -4 instead of a state.
        int connectState = processSDCmd((byte) 8);
        Logger.log(3, true, TAG, "SD_GetConnectState = " + connectState);

        return connectState;
    }

    /**
     * This function is used to change the state of the Sled buzzer.
     * State 0: Mute
     * State 1: Noisy
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_SetBuzzerEnable(int value) {
        if (value < 0 || value > 1) {
            Logger.log(0, true, TAG, "SDBuzzerState range = SDConsts.SDBuzzerState.MUTE or SDConsts.SDBuzzerState.NOISY");

            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Sent as a command byte plus one value byte through sendSDCommandWithValue, rather than
        // through intToBytes like the buzzer level.
        int returnState = processSDCmdPair((byte) -119, (byte) value);
        Logger.log(3, true, TAG, "SD_SetBuzzerEnable = " + returnState);
        return returnState;
    }

    /**
     * This function is used to get buzzer state
     *
     * @return buzzer state
     */
    @Override
    public int SD_GetBuzzerState() {
        int returnState = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Command 19 reads the buzzer state, 0 or 1 as set by SD_SetBuzzerEnable.
        returnState = processSDCmd((byte) 19);
        Logger.log(3, true, TAG, "SD_GetBuzzerState = " + returnState);
        return returnState;
    }

    /**
     * This function is used to retrieve charge state from SLED.
     *
     * @return charge state
     */
    @Override
    public int SD_GetChargeState() {
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // Command 20. The firmware updaters treat 1 as the state that allows an update.
        int status = processSDCmd((byte) 20);
        Logger.log(3, true, TAG, "SD_GetChargeState = " + status);

        return status;
    }
    /**
     * This function is used to retrieve sled serial number from SLED.
     *
     * @return serial number
     */
    @Override
    public String SD_GetSerialNumber() {
        String serialNumber = "";
        if (!isReadyForCommand()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }
        if (isCommandBusy()) {
            return Integer.toString(-4);
        }

        if (!isSDConnected()) {
            return "Error";
        }
        // Command 9, the same read the region methods use. Failures come back as "Error" or
        // "Timeout error" from processSDCmdString.
        serialNumber = processSDCmdString((byte) 9);
        Logger.log(3, true, TAG, "SD_GetSerialNumber = " + serialNumber);

        return serialNumber;
    }

    /**
     * This function is used to update sled firmware
     *
     * @param updateFilePath The folder path along with filename.
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_UpdateSLEDFirmware(String updateFilePath) {
        if (null == updateFilePath) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        //charge check section
        if (SD_GetBatteryStatus() < 30
                && SD_GetChargeState() != 1) {
            return -14;
        }

        // Reached when the battery reads 30 or more, or when the charge state is 1. For example,
        // 25 with charge state 1 passes, while 25 with any other state gives -14. The charge state
        // is read only when the battery is below 30.
        int ret = protocol.updateSledFirmware(updateFilePath, false, false);
        Logger.log(3, true, TAG, "SD_UpdateSLEDFirmware = " + ret);

        return ret;
    }

    /**
     * This function is used to update sled firmware together with dynamic profile
     *
     * @param updateFilePath The folder path along with filename.
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SD_UpdateSLEDFirmwareAndDYN(String updateFilePath) {
        if (null == updateFilePath) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        //charge check section
        if (SD_GetBatteryStatus() < 30
                && SD_GetChargeState() != 1) {
            return -14;
        }

        // Same battery or charge rule as SD_UpdateSLEDFirmware; a negative battery code counts as
        // below 30, so the charge state then decides.
        int ret = protocol.updateSledFirmwareAndDyn(updateFilePath, false, false);
        Logger.log(3, true, TAG, "SD_UpdateSLEDFirmwareAndDYN = " + ret);

        return ret;
    }

    /**
     * @param updateFilePath The folder path along with filename.
     * @return Operation Result . 0 is result of success
     */
    @Override
    @Deprecated
    public int SD_SmartUpdateSLEDFirmware(String updateFilePath) {
        if (null == updateFilePath) {
            return -3;
        }

        // The file check reads the whole file and runs before the gates, so a missing or
        // unrecognized file gives -3 even when no sled is open.
        if (!isFirmwareFileValid(updateFilePath)) {
            Logger.log(0, true, TAG, "File is not available");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        //charge check section
        if (SD_GetChargeState() != 1) {
            return -14;
        }

        // Firmware older than the threshold gets -36. The update call differs from
        // SD_UpdateSLEDFirmware only in its second flag.
        if (checkDeviceVersion(20160523)) {
            int ret = protocol.updateSledFirmware(updateFilePath, true, false);
            Logger.log(3, true, TAG, "SD_SmartUpdateSLEDFirmware = " + ret);
            return ret;
        }
        //version check failed
        return -36;
    }

    /*
     * This function is used to set on/off of SLED mode key.
     */
    @Override
    public int SD_SetModeKeyEnable(int value) {
        if (value > 1 || value < 0) {
            Logger.log(0, true, TAG, "SDModeKeyState range = SDConsts.SDModeKeyState.DISABLE ~ SDConsts.SDModeKeyState.ENABLE");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Sent through the byte path with command -109. The matching read is command 21.
        int returnState = processSBCmdBytes((byte) -109, Converter.intToBytes(value));
        Logger.log(3, true, TAG, "SD_SetModeKeyEnable = " + returnState);
        return returnState;
    }

    @Override
    public int SD_GetModeKeyEnableState() {
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Command 21. SB_StartScan and BC_SetTriggerState refuse to scan when this returns 1 while
        // the trigger mode is not barcode.
        int returnState = processSDCmd((byte) 21);
        Logger.log(3, true, TAG, "SD_GetModeKeyEnableState = " + returnState);
        return returnState;
    }

    /*
     * This function is used to set on/off of SLED trigger key.
     */
    @Override
    public int SD_SetTriggerKeyEnable(int value) {
        if (value > 1 || value < 0) {
            Logger.log(0, true, TAG, "SDTriggerKeyState range = SDConsts.SDTriggerKeyState.DISABLE ~ SDConsts.SDTriggerKeyState.ENABLE");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // Sent through the byte path with command -108. The matching read is command 22.
        int returnState = processSBCmdBytes((byte) -108, Converter.intToBytes(value));
        Logger.log(3, true, TAG, "SD_SetTriggerKeyEnable = " + returnState);
        return returnState;
    }

    @Override
    public int SD_GetTriggerKeyEnableState() {
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        int returnState = processSDCmd((byte) 22);
        Logger.log(3, true, TAG, "SD_GetTriggerKeyEnableState = " + returnState);
        return returnState;
    }

    @Override
    public int SD_SetBTName(String name) {
        Logger.log(3, true, TAG, "SD_SetBTName");

        // Returns -36 without contacting the sled, and the name is ignored; the two getters below
        // likewise return fixed text.
        return -36;
    }

    @Override
    public String SD_GetBTName() {
        Logger.log(3, true, TAG, "SD_GetBTName");

        return "Not Supported API";
    }

    @Override
    public String SD_GetBTVersion() {
        Logger.log(3, true, TAG, "SD_GetBTVersion");

        return "Not Supported API";
    }

    /**
     * This function is used to reset sled configuration.
     */
    @Override
    public int SD_ResetConfiguration() {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // Only sleds whose version passes the threshold get command -96; older ones get -36.
        if (checkDeviceVersion(20160608)) {
            ret = processSDCmd((byte) -96);
            Logger.log(3, true, TAG, "SD_ResetConfiguration = " + ret);
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_CheckSBBarcodeValidation(){
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        // This check uses a higher version threshold than the other sled barcode commands, and
        // unlike them it passes 255 through unchanged.
        if (checkDeviceVersion(20220221)) {
            ret = processSDCmd((byte) 27);
            Logger.log(3, true, TAG, "SB_CheckSBBarcodeValidation = " + ret);
            return ret;
        }

        return -36;

    }

    @Override
    public int SB_ResetBarcodeConfiguration() {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (checkDeviceVersion(20161104)) {
            // getBoardType repeats the version check and returns 0 for old sleds or when command
            // 25 reports 0. Either way the result is -36.
            if(getBoardType() == 0) {
                //not supported sled.
                return -36;
            }

            ret = processSDCmd((byte) -77);
            Logger.log(3, true, TAG, "SB_ResetBarcodeConfiguration = " + ret);
            // A reply of 255 from the sled becomes -36. The SB_ methods that follow use the same
            // mapping.
            if (ret == 255) {
                return -36;
            }
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_EnableBarcodeSound(boolean enable) {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        // The boolean is sent as one value byte, 1 or 0, with command -76.
        byte onOff = (byte)(enable ? 0x01: 0x00);
        if (checkDeviceVersion(20161104)) {
            ret = processSDCmdPair((byte) -76, onOff);
            Logger.log(3, true, TAG, "SB_EnableBarcodeSound = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_GetBarcodeSoundState() {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        if (checkDeviceVersion(20161104)) {
            // Command -75 reads the sound state. A reply of 255 means the engine does not support
            // it, and is mapped to -36.
            ret = processSDCmd((byte) -75);
            Logger.log(3, true, TAG, "SB_GetBarcodeSoundState = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_SetBarcodeTriggerMode(int mode) {
        int ret = 0;
        // Sled barcode trigger modes 0..3 are accepted, the same range as the handset's
        // triggerModes table.
        if (mode < 0 || mode > 3) {
            Logger.log(0, true, TAG, "SBBarcodeTriggerMode range = SBBarcodeTriggerMode.LEVEL ~ SBBarcodeTriggerMode.AUTOSTAND");

            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        if (checkDeviceVersion(20161104)) {
            // The mode is sent as a single value byte with command -74, and 255 maps to -36.
            ret = processSDCmdPair((byte) -74, (byte) mode);
            Logger.log(3, true, TAG, "SB_SetBarcodeTriggerMode = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_GetBarcodeTriggerMode() {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        if (checkDeviceVersion(20161104)) {
            ret = processSDCmd((byte) -73);
            Logger.log(3, true, TAG, "SB_GetBarcodeTriggerMode = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_EnableBarcodeScanner(boolean enable) {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        if (checkDeviceVersion(20161104)) {
            // On and off use two separate commands, -23 and -22, rather than one command with a
            // value.
            if(enable){
                ret = processSBCmd((byte) -23);
            }else{
                ret = processSBCmd((byte) -22);
            }
            Logger.log(3, true, TAG, "SB_EnableBarcodeScanner = " + enable + " , ret = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_EnableAim(boolean enable) {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        if (checkDeviceVersion(20161104)) {
            // On and off use two separate commands, -59 and -60.
            if(enable){
                ret = processSBCmd((byte) -59);
            }else{
                ret = processSBCmd((byte) -60);
            }
            Logger.log(3, true, TAG, "SB_EnableAim = " + enable + " ,ret = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_EnableIllumination(boolean enable) {
        int ret = 0;
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        if (checkDeviceVersion(20161104)) {
            if(enable){
                // Sends no data bytes. The two-argument overload sends the caller's image data
                // instead.
                ret = processSBCmdBytes((byte) -63, null);
            }else{
                ret = processSBCmdBytes((byte) -64, null);
            }
            Logger.log(3, true, TAG, "SB_EnableIllumination = " + enable + " ,ret = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }
        return -36;
    }

    @Override
    public int SB_EnableIllumination(boolean enable, byte[] imageData) {
        int ret = 0;

        // Null data is allowed and sent as null. Non-null data longer than 251 bytes gives -3
        // before the gates.
        if (imageData != null && ( imageData.length < 0
                || imageData.length > 251)) {
            Logger.log(0, true, TAG, "imageData length range = 0 ~ SB_ILLUMINATION_DATA_MAX_SIZE");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        if (checkDeviceVersion(20161104)) {
            if(enable){
                ret = processSBCmdBytes((byte) -63, imageData);
            }else{
                ret = processSBCmdBytes((byte) -64, imageData);
            }
            Logger.log(3, true, TAG, "SB_EnableIllumination = " + enable + " ,ret = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }
        return -36;
    }

    @Override
    public String SB_GetRevision() {
        String versionStr = "";
        if (!isReadyForCommand()) {
            return Integer.toString(-7);
        }

        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }

        if (isCommandBusy()) {
            return Integer.toString(-4);
        }

        if (!isSDConnected()) {
            return Integer.toString(-5);
        }

        if (checkDeviceVersion(20161104)) {
            versionStr = processSBCmdString((byte) -93);
            Logger.log(3, true, TAG, "SB_GetRevision = " + versionStr);
            // The string reply "255" becomes "-36", mirroring the integer mapping used by the
            // other SB_ methods.
            if (Integer.toString(255).equals(versionStr)) {
                return Integer.toString(-36);
            }
            return versionStr;
        }

        return Integer.toString(-36);
    }

    /**
     * This API is deprecated. Please use SB_StartScan.
     *
     * @param turnOff turn off flag
     * @return Operation Result . 0 is result of success
     **/
    @Deprecated
    public int SD_StartScanSLEDBarcode(boolean turnOff) {
        // Kept for older callers. It logs a warning and delegates to SB_StartScan.
        Logger.log(1, true, TAG, "This api is deprecated, use SB_StartScan");
        return SB_StartScan(turnOff);
    }

    /**
     * This function is used to start scan barcode
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int SB_StartScan(boolean turnOff) {
        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        int ret = 0;
        if (checkDeviceVersion(20161104)) {
            // Refused with -6 when the trigger mode is not 1 while the mode key reads 1. An error
            // from the trigger read counts as not barcode mode, but an error from the mode key
            // read lets the scan go ahead.
            if(SD_GetTriggerMode() != 1 && SD_GetModeKeyEnableState() == 1){
                //we can't support this case.
                return -6;
            }

            // turnOff picks command -28, and otherwise -27 is sent.
            if(turnOff){
                ret = processSBCmd((byte) -28);
            }else{
                ret = processSBCmd((byte) -27);
            }
            Logger.log(3, true, TAG, "SB_StartScan = " + turnOff + " ,ret = " + ret);
            if (ret == 255) {
                return -36;
            }
            return ret;
        }

        return -36;
    }

    @Override
    public int SB_GetParamValue(int paramId) {
        int returnState = 0;
        // sbParams decides which ids exist and what their command bytes are. Unknown ids, or ids
        // with no bytes, give -3 before the gates.
        if (!sbParams.isSupported(paramId)) {
            Logger.log(0, true, TAG, "Value of SBParam argument is not available");
            return -3;
        }

        byte[] command = sbParams.getParamBytes(paramId);
        if (command == null) {
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (checkDeviceVersion(20161104)) {
            // The parameter's command bytes are sent with command -57, and the sled's reply is
            // returned as the value.
            returnState = processSBCmdBytes((byte) -57, command);
            Logger.log(3, true, TAG, "SB_GetParamValue = " + returnState);
            if (returnState == 255) {
                return -36;
            }
            return returnState;
        }

        return -36;
    }

    @Override
    public int SB_SetParamValue(int paramId, int paramData) {
        int returnState = 0;
        if (!sbParams.isSupported(paramId)) {
            Logger.log(0, true, TAG, "Value of SBParam argument is not available");
            return -3;
        }

        if (!sbParams.isValidValue(paramId, paramData)) {
            Logger.log(0, true, TAG, "Value of paramData argument is not available");
            return -3;
        }

        byte[] command = sbParams.getParamBytes(paramId);
        if (command == null) {
            return -3;
        }

        // The value is appended as one extra byte after the parameter's command bytes. For
        // example, bytes {x, y} with value 200 become {x, y, -56}, since (byte) 200 wraps to -56.
        byte[] bytes = new byte[command.length + 1];
        System.arraycopy(command, 0, bytes, 0, command.length);
        bytes[bytes.length - 1] = (byte) paramData;

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (checkDeviceVersion(20161104)) {
            // Command -58 writes the parameter, while SB_GetParamValue reads with -57.
            returnState = processSBCmdBytes((byte) -58, bytes);
            Logger.log(3, true, TAG, "SB_SetParamValue = " + returnState);
            if (returnState == 255) {
                return -36;
            }
            return returnState;
        }

        return -36;
    }

    @Override
    public int SB_SetBarcodePresetValue(int presetType, String presetValue) {
        int returnState = 0;
        int setCmd = 0;
        // Each preset type's set command is one below its get command in SB_GetBarcodePresetValue:
        // -72/-71, -70/-69, -68/-67 and -66/-65.
        switch (presetType) {
            case 0:
                setCmd = -72;
                break;
            case 1:
                setCmd = -70;
                break;
            case 2:
                setCmd = -68;
                break;
            case 3:
                setCmd = -66;
                break;
            default:
                Logger.log(0, true, TAG, "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
                return -3;
        }

        byte[] presetValueBytes = null;
        // Null or empty text leaves presetValueBytes null, and that null is what gets sent as the
        // data.
        if (presetValue != null && presetValue.length() > 0) {
            int presetValueLength = presetValue.length();
            if (presetValueLength > 15) {
                Logger.log(0, true, TAG, "presetValue length Error : length = 0 ~ SB_PRESET_VALUE_MAX_LENGTH");
                return -3;
            }
            presetValueBytes = new byte[presetValueLength];

            for (int i = 0; i < presetValue.length(); i++) {
                char character = presetValue.charAt(i);
                // Each character must be 7-bit ASCII, and the length at most 15. For example, "AB"
                // becomes {65, 66}, while é (233) gives -3.
                if (character < '\0' || character > '\u007f') {
                    Logger.log(0, true, TAG, "presetValue ascii value Error : range = 0 ~ 127(dec)");
                    return -3;
                }
                presetValueBytes[i] = (byte) character;
            }
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        if (checkDeviceVersion(20161104)) {
            // Sent through sendSDCommandWithData, not the sendSBCommandWithData path that
            // SB_SetParamValue uses.
            returnState = processSDCmdBytes((byte) setCmd, presetValueBytes);
            Logger.log(3, true, TAG, "SB_SetBarcodePresetValue = " + returnState);
            if (returnState == 255) {
                return -36;
            }
            return returnState;
        }

        return -36;
    }

    @Override
    public String SB_GetBarcodePresetValue (int presetType) {
        String returnState;
        int getCmd = 0;
        switch (presetType) {
            case 0:
                getCmd = -71;
                break;
            case 1:
                getCmd = -69;
                break;
            case 2:
                getCmd = -67;
                break;
            case 3:
                getCmd = -65;
                break;
            default:
                Logger.log(0, true, TAG, "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
                return Integer.toString(-3);
        }

        if (!isReadyForCommand()) {
            return Integer.toString(-7);
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }

        if (!isSDConnected()) {
            return Integer.toString(-5);
        }

        if (checkDeviceVersion(20161104)) {
            // The reply passes through processSDCmdString, so failures appear as "Error" or
            // "Timeout error", and the text "255" is turned into "-36" below.
            returnState = processSDCmdString((byte) getCmd);
            Logger.log(3, true, TAG, "SB_GetBarcodePresetValue = " + returnState);
            if (Integer.toString(255).equals(returnState)) {
                return Integer.toString(-36);
            }
            return returnState;
        }

        return Integer.toString(-36);
    }

    @Override
    public int BC_CheckBCBarcodeValidation(){
        //hardware barcode, existence check

        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and newer, the hidden SystemProperties.get(key, default) is reached by
            // reflection and reads the property with default "0". Any reflection failure gives
            // -36, and a missing property parses as 0.
            Class<?> SystemProperties = null;
            String barcode = null;
            try {
                SystemProperties = Class.forName("android.os.SystemProperties");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return -36;
            }

            Method get = null;
            try {
                get = SystemProperties.getMethod("get", String.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return -36;
            }

            try {
                barcode = (String) get.invoke(SystemProperties, "ro.vendor.bluebird.barcode", "0");
            } catch (IllegalAccessException e) {    // handle exception
                e.printStackTrace();
                return -36;
            } catch (IllegalArgumentException e) {    // handle exception
                e.printStackTrace();
                return -36;
            } catch (InvocationTargetException e) {    // handle exception
                e.printStackTrace();
                return -36;
            }

            if (barcode != null) {
                return Integer.parseInt(barcode);
            } else {
                return -36;
            }
        } else {
            try {

                // Below API 23 the property comes from a system binder service. A null service,
                // empty text, a remote error or any exception gives -1, while a missing service
                // class gives -36.
                ICustomService obj_custom = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
                String str = null;
                if (obj_custom != null) {
                    try {
                        str = obj_custom.getBBProperty("ro.bluebird.barcode");
                        Logger.log(0, true, TAG, "~A5 BC Exist = " + str);

                        if (str != null && !str.equals("")) {
                            return Integer.parseInt(str);
                        } else
                            return -1;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return -1;
                    }

                } else {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            } catch (NoClassDefFoundError obj) {
                obj.printStackTrace();
                Logger.log(0, true, TAG, "This device does not have CustomService.");
                return -36;
            }
        }
    }

    /**
     * This function is used to turn the barcode trigger on or off.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int BC_SetTriggerState(boolean turnOn) {
        boolean returnOpen = false;
        // A handset battery level of 4 or less pauses the barcode engine and refuses with -12
        // before any other check, so this runs even with no protocol open.
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        // The trigger-mode conflict is checked only when a sled answers connected. Without a sled,
        // the handset engine is switched directly.
        if (isSDConnected()) {
            if(SD_GetTriggerMode() != 1 && SD_GetModeKeyEnableState() == 1){
                return -6;
            }
        }

        // The protocol's boolean becomes 0 on success and -35 on failure, for both turning on and
        // turning off.
        if (turnOn) {
            //barcode turn on
            returnOpen = protocol.turnOnBarcode();
        } else {
            //barcode turn off
            returnOpen = protocol.turnOffBarcode(false);
        }

        Logger.log(3, true, TAG, "BC_SetTriggerState = " + turnOn  + " ,ret = " + returnOpen);
        if (returnOpen) {
            //Success
            return 0;
        }
        return -35;
    }

    /**
     * This function is used to pause barcode scanning
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int BC_PauseBarcode() {
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        // Pausing returns a boolean, and a false result is reported as -34.
        boolean returnClose = protocol.pauseBarcode();
        Logger.log(3, true, TAG, "BC_PauseBarcode = " + returnClose);

        if (returnClose) {
            //Success
            return 0;
        }
        return -34;
    }

    /**
     * This function is used to resume barcode scanning.
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int BC_ResumeBarcode() {
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        int error = 0;
        // Calls the listener variant of the protocol with null. On success, this thread waits
        // through Converter.sleep(500) before returning 0.
        if (!protocol.resumeBarcode((BCResumeListener) null)) {
            error = -33;
        } else{
            error = 0;
        }
        if (error == 0) {
            Converter.sleep(500L);
        }
        Logger.log(3, true, TAG, "BC_ResumeBarcode = " + error);

        return error;
    }

    @Override
    public void BC_ResumeBarcode(BCResumeListener listener) {
        Logger.log(3, true, TAG, "BC_ResumeBarcode BCResumeListener");

        int error = 0;

        // A null listener only logs and returns, since every result of this method is reported
        // through the listener.
        if (listener == null) {
            Logger.log(0, true, TAG, "BCResumeListener is null");
            return;
        }

        if (getBatteryLevel() <= 4) {
            if (protocol != null) protocol.pauseBarcode();
            //When Battery is caution level, we do not permit barcode action.
            error = -12;
            listener.onCompleted(error);
            return;
        }

        if (!isReadyForCommand()) {
            error = -7;
            listener.onCompleted(error);
            return;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            error = -4;
            listener.onCompleted(error);
            return;
        }

        // Errors are delivered through onCompleted. On success this method does not call the
        // listener itself.
        if (!protocol.resumeBarcode(listener)) {
            error = -33;
            listener.onCompleted(error);
        }
    }

    /**
     * This function is used to get whether the barcode module is running
     *
     * @return 0 when active, 1 when inactive, 2 when no protocol exists
     */
    @Override
    public int BC_GetBarcodeState() {
        int returnState = 0;

        // Low battery reports 1 after pausing. Otherwise the answer comes from whether
        // protocol.barcode is set, with 2 when there is no protocol. No gates run in this method.
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) {
                protocol.pauseBarcode();
            }
            Logger.log(3, true, TAG, "BC_GetBarcodeState LOW_BATTERY");
            return 1;
        }

        if (protocol != null) {
            if (protocol.barcode != null) {
                returnState = 0;
            } else {
                returnState = 1;
            }
        } else {
            returnState = 2;
        }

        Logger.log(3, true, TAG, "BC_GetBarcodeState = " + returnState);
        return returnState;
    }

    /**
     * This function is used to map the device keys KEYCODE_PTT_SCAN_L and KEYCODE_PTT_SCAN_R.
     * format = 0 : no remapping
     * format = 1 : both keys are swapped
     * format = 2 : L mapping removed, R mapped to L
     * format = 3 : L mapped to R, R mapping removed
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int BC_SetBarcodeKeyFormat(int format) {
        if (format > 3 || format < 0) {
            Logger.log(0, true, TAG, "BC_SetBarcodeKeyFormat range = SDConsts.BCKeyFormat.PTT_SCAN" +
                    " ~ SDConsts.BCKeyFormat.SCAN_SCAN");
            return -3;
        }

        int returnState = -1;
        // Key codes are looked up by name at run time, and keyCodeFromString returns
        // KEYCODE_UNKNOWN (0) for a name the platform does not define.
        int PTTKeyCode = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_L");
        int SCANKeyCode = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_R");
        Logger.log(0, true, TAG, "BC_SetBarcodeKeyFormat = " + format + " , PTTKeyCode = " + PTTKeyCode + " ,SCANKeyCode = " + SCANKeyCode);

        try {
            // The key mapper service is tried first. A null service returns -36 without trying the
            // fallbacks below; only a missing mapper class reaches them.
            KeyMapperManager service = (KeyMapperManager) context.getSystemService("keymapper"); //$NON-NLS-1$

            if (null != service) {
                try {
                    switch (format) {
                        case 0:
                            service.removeKeyMapSetting(PTTKeyCode);
                            service.removeKeyMapSetting(SCANKeyCode);
                            return 0;
                        case 1:
                            // Format 1 maps each key to the other, so a press of L arrives as R
                            // and a press of R arrives as L.
                            service.setKeyMapping(PTTKeyCode, SCANKeyCode);
                            service.setKeyMapping(SCANKeyCode, PTTKeyCode);
                            return 0;
                        case 2:
                            service.removeKeyMapSetting(PTTKeyCode);
                            service.setKeyMapping(SCANKeyCode, PTTKeyCode);
                            return 0;
                        case 3:
                            service.setKeyMapping(PTTKeyCode, SCANKeyCode);
                            service.removeKeyMapSetting(SCANKeyCode);
                            return 0;
                        default:
                            //do nothing.
                            return 0;

                    }
                } catch (NoSuchMethodError e) {
                    Logger.log(0, true, TAG, "not supported API.");
                    return -36;
                } catch (NoClassDefFoundError obj) {
                    Logger.log(0, true, TAG, "not supported Class.");
                    return -36;
                } catch (NullPointerException obj) {
                    Logger.log(0, true, TAG, "NullPointerException");
                    return -36;
                }
            } else {
                return -36;
            }
        } catch (NoClassDefFoundError obj) {
            Logger.log(0, true, TAG, "Can't find KeyMapper class");
        }

        //Fallback when the KeyMapper class is not available.
        if (Build.VERSION.SDK_INT >= 23) {
            // Fallback on API 23 and newer: the format is broadcast in the "mode" extra, followed
            // by a short Converter.sleep(20), and 0 is returned without any confirmation.
            String model = Build.DEVICE;
            String product = Build.PRODUCT;
            String model1 = Build.MODEL;
            Intent intent = new Intent();
            intent.setAction("com.bluebird.action.key_custom.switch");
            intent.putExtra("mode", format);
            context.sendBroadcast(intent);
            Converter.sleep(20L);
            return 0;
        }

        try {
            // Older releases store the format as text in a persistent property through the binder
            // service. A remote error or a null service gives -1, and any exception or a missing
            // class gives -36.
            ICustomService obj_custom = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));

            if (obj_custom != null) {
                try {
                    obj_custom.setBBProperty("persist.bluebird.key_custom", Integer.toString(format));
                    returnState = 0;
                } catch (RemoteException e) {
                    returnState = -1;
                }
            } else {
                returnState = -1;
            }
        } catch (Exception e) {
            Logger.log(0, true, TAG, "This API is not supported in this device.");
            returnState = -36;
        } catch (NoClassDefFoundError obj) {
            Logger.log(0, true, TAG, "This API is not supported in this device.");
            returnState = -36;
        }

        return returnState;
    }

    /**
     * This function is used to get the current key mapping format
     *
     * @return key format, or an error code
     */
    @Override
    public int BC_GetBarcodeKeyFormat() {
        int returnState = -1;
        int PTTKeyCode = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_L");
        int SCANKeyCode = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_R");

        try {
            KeyMapperManager service = (KeyMapperManager) context.getSystemService("keymapper"); //$NON-NLS-1$

            if (null != service) {
                try {

                    // A null KeyMapperData is read as no mapping for that key, and the tests below
                    // classify the pair into formats 0 to 3.
                    KeyMapperData ptt = service.getKeyMapping(PTTKeyCode);
                    KeyMapperData scan = service.getKeyMapping(SCANKeyCode);

                    //no remapping
                    if (null == ptt && null == scan) {
                        returnState = 0;
                    }
                    //both keys swapped
                    else if (null != ptt && ptt.getTargetKey() == SCANKeyCode
                            && null != scan && scan.getTargetKey() == PTTKeyCode) {
                        returnState = 1;
                    }
                    //only the R key is mapped to the L key
                    else if (null == ptt && null != scan && scan.getTargetKey() == PTTKeyCode) {
                        returnState = 2;
                    }
                    //any other mapping
                    else {
                        returnState = 3;
                    }

                    Logger.log(3, true, TAG, "BC_GetBarcodeKeyFormat = " + returnState);
                    return returnState;
                } catch (NoSuchMethodError e) {
                    Logger.log(0, true, TAG, "not supported API.");
                    return -36;
                } catch (NoClassDefFoundError obj) {
                    Logger.log(0, true, TAG, "not supported Class.");
                    return -36;
                } catch (NullPointerException obj) {
                    Logger.log(0, true, TAG, "NullPointerException");
                    return -36;
                }

            } else {
                return -36;
            }
        } catch (NoClassDefFoundError obj) {
            Logger.log(0, true, TAG, "Can't find KeyMapper class");
            //Fallback when the KeyMapper class is not available.
            if (Build.VERSION.SDK_INT >= 23) {

                // Fallback on API 23 and newer reads, by reflection with default "0", the
                // persistent property that the setter's pre-23 path writes.
                Class<?> SystemProperties = null;
                try {
                    SystemProperties = Class.forName("android.os.SystemProperties");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return -36;
                }

                Method get = null;
                try {
                    get = SystemProperties.getMethod("get", String.class, String.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return -36;
                }

                String barcode = null;
                try {
                    barcode = (String) get.invoke(SystemProperties, "persist.bluebird.key_custom", "0");
                } catch (IllegalAccessException e) {    // handle exception
                    e.printStackTrace();
                    return -36;
                } catch (IllegalArgumentException e) {    // handle exception
                    e.printStackTrace();
                    return -36;
                } catch (InvocationTargetException e) {    // handle exception
                    e.printStackTrace();
                    return -36;
                }

                if (barcode != null) {
                    return Integer.parseInt(barcode);
                } else {
                    return -36;
                }
            } else {
                try {
                    // Before API 23, a remote error reports 0, and a null service or an empty
                    // property falls through to the final 0.
                    ICustomService obj_custom = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
                    String str = null;
                    if (obj_custom != null) {
                        try {
                            str = obj_custom.getBBProperty("persist.bluebird.key_custom");
                        } catch (RemoteException e) {
                            return 0;
                        }

                        if (str != null && !str.equals("")) {
                            returnState = Integer.parseInt(str);
                            return returnState;
                        }
                    }
                } catch (Exception e) {
                    Logger.log(0, true, TAG, "This API is not supported in this device.");
                    returnState = -36;
                    return returnState;
                } catch (NoClassDefFoundError e) {
                    Logger.log(0, true, TAG, "This API is not supported in this device.");
                    returnState = -36;
                    return returnState;
                }
            }
        }

        // Reached when the mapper class is missing and the older property path found nothing to
        // parse.
        return 0;
    }

    /**
     * This function is used to set trigger mode of the barcode
     * Trigger mode 0: Level
     * Trigger mode 1: Pulse
     * Trigger mode 2: Edge
     * Trigger mode 3: Autostand
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int BC_SetBarcodeTriggerMode(int mode) {
        int returnState = 0;
        if (mode > 3 || mode < 0) {
            Logger.log(0, true, TAG, "BCBarcodeTriggerMode range = SDConsts.BCBarcodeTriggerMode.LEVEL ~ SDConsts.BCBarcodeTriggerMode.AUTOSTAND");

            return -3;
        }
        // The battery check follows the range check here, so a bad mode gives -3 even when the
        // battery is low.
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            Logger.log(3, true, TAG, "BC_SetBarcodeTriggerMode LOW_BATTERY");

            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }

        // The mode is sent as its name under config 503, field "value". For example, 2 goes out as
        // "Edge".
        returnState = protocol.setBarcodeConfig(503, "value",
                triggerModes[mode]);
        Logger.log(3, true, TAG, "BC_SetBarcodeTriggerMode = " + returnState);
        return returnState;
    }
    /**
     * This function is used to get trigger mode of the barcode
     * Trigger mode 0: Level
     * Trigger mode 1: Pulse
     * Trigger mode 2: Edge
     * Trigger mode 3: Autostand
     *
     * @return trigger mode, or an error code
     */
    @Override
    public int BC_GetBarcodeTriggerMode() {
        int returnState = -1;
        String triggerMode;
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // The reply is either a mode name or an error code in text. A name is matched back to its
        // index, so "Pulse" gives 1.
        triggerMode = protocol.getBarcodeConfig(503, "value");

        if (triggerMode == null) {
            return -1;
        }

        for (int i = 0; i < triggerModes.length; i++) {
            if (triggerModes[i].equals(triggerMode)) {
                returnState = i;

                Logger.log(3, true, TAG, "BC_GetBarcodeTriggerMode = " + returnState);
                return returnState;
            }
        }

        // Only "-36" and "-35" are passed on as codes. Any other unmatched text becomes -1.
        if ("-36".equals(triggerMode)) {
            //NOT SUPPORTED API
            Logger.log(3, true, TAG, "BC_GetBarcodeTriggerMode NOT_SUPPORTED_API");
            return -36;
        } else if ("-35".equals(triggerMode)) {
            //BARCODE_NOT_ACTIVE
            Logger.log(3, true, TAG, "BC_GetBarcodeTriggerMode BARCODE_NOT_ACTIVE");
            return -35;
        } else {
            //command fail
            return -1;
        }
    }


    @Override
    public int BC_SetBarcodeMultiScan(int value) {
        int returnState = 0;
        if (value != 0 && value != 1) {
            Logger.log(0, true, TAG, "BCMultiScanState range = SDConsts.BCMultiScanState.DISABLE or SDConsts.BCMultiScanState.ENABLE");
            return -3;
        }

        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }

        // Config 572 holds the multi-scan switch, written as "0" or "1".
        returnState = protocol.setBarcodeConfig(572, "value",
                Integer.toString(value));
        Logger.log(3, true, TAG, "BC_SetBarcodeMultiScan = " + returnState);
        return returnState;
    }

    @Override
    public int BC_GetBarcodeMultiScanState() {
        int returnState = 0;
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // getBarcodeConfigValue returns an int directly, so no text parsing happens here, unlike
        // the multi-scan number getter.
        returnState = protocol.getBarcodeConfigValue(572, "value");

        Logger.log(3, true, TAG, "BC_GetBarcodeMultiScanState = " + returnState);
        return returnState;
    }

    @Override
    public int BC_SetBarcodeMultiScanNumber(int value) {
        int returnState;
        // Multi-scan counts of 1..10 are accepted; 0 or 11 gives -3 before the battery check.
        if (value > 10 || value < 1) {
            Logger.log(0, true, TAG, "BCBarcodeMultiNumber range = SDConsts.BCBarcodeMultiNumber.MIN ~ SDConsts.BCBarcodeMultiNumber.MAX");
            return -3;
        }
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }

        // The count is written under config 573 as decimal text.
        returnState = protocol.setBarcodeConfig(573, "value",
                Integer.toString(value));

        Logger.log(3, true, TAG, "BC_SetBarcodeMultiScanNumber = " + returnState);
        return returnState;
    }

    @Override
    public int BC_GetBarcodeMultiScanNumber() {
        int returnState;
        String multiNumber;
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }

        multiNumber = protocol.getBarcodeConfig(573, "value");

        Logger.log(3, true, TAG, "BC_GetBarcodeMultiScanNumber = " + multiNumber);
        if (multiNumber == null) {
            return -1;
        }


        if ("-36".equals(multiNumber)) {
            //NOT SUPPORTED API
            return -36;
        } else if ("-35".equals(multiNumber)) {
            //BARCODE_NOT_ACTIVE
            return -35;
        }

        // Text other than the two codes is parsed with Integer.parseInt. For example, "4" gives 4.
        returnState = Integer.parseInt(multiNumber);

        return returnState;
    }

    @Override
    public int BC_SetBarcodeMultiScanType(int value) {

        int returnState;
        if (value != 0 && value != 1) {
            Logger.log(0, true, TAG, "BCMultiScanType range = SDConsts.BCMultiScanType.DISABLE or SDConsts.BCMultiScanType.ENABLE");

            return -3;
        }
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }

        // Config 574 holds the multi-scan type, written as "0" or "1".
        returnState = protocol.setBarcodeConfig(574, "value",
                Integer.toString(value));

        Logger.log(3, true, TAG, "BC_SetBarcodeMultiScanType = " + returnState);

        return returnState;
    }

    @Override
    public int BC_GetBarcodeMultiScanType() {
        int returnState;
        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }

        // Read back as an int from config 574, with no text mapping.
        returnState = protocol.getBarcodeConfigValue(574, "value");
        Logger.log(3, true, TAG, "BC_GetBarcodeMultiScanType = " + returnState);

        return returnState;
    }

    /**
     * This function is used to set parameters of Barcode
     *
     * @return Operation Result . 0 is result of success
     */
    @Override
    public int BC_SetBarcodeParam(int fmt, String str) {
        int returnState;

        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return -12;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        // Unlike the config setters above, this path tests blocked and busy in one condition, and
        // the parameter id and text are passed as given.
        returnState = protocol.setBarcodeParam(fmt, str);
        Logger.log(3, true, TAG, "BC_SetBarcodeParamStr = " + returnState);
        return returnState;
    }

    /**
     * This function is used to get parameters of Barcode
     *
     * @return parameter value, or an error code as string
     */
    @Override
    public String BC_GetBarcodeParam(int fmt) {
        String returnState;

        if (getBatteryLevel() <= 4) {
            //When Battery is caution level, we do not permit barcode action.
            if (protocol != null) protocol.pauseBarcode();
            return Integer.toString(-12);
        }

        if (!isReadyForCommand()) {
            return Integer.toString(-7);
        }

        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }
        if (isCommandBusy()) {
            return Integer.toString(-4);
        }

        // The protocol's text is returned as is, while gate failures come back as numeric text
        // such as "-4".
        returnState = protocol.getBarcodeParam(fmt);

        Logger.log(3, true, TAG, "BC_GetBarcodeParam = " + returnState);
        return returnState;
    }


    /**
     * This function is used by Reader internally.
     *
     * @param context context
     * @param handler handler
     */
    private void reinitialize(Context context, Handler handler) {
        // Keeps the existing protocol and points it at the new context and handler only when it is
        // open; a closed protocol is left for SD_Open to update. A null argument marks the reader
        // unavailable but leaves the old context, handler and protocol in place.
        Logger.log(3, true, TAG, "reInit");
        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
            available = false;
        } else {
            this.context = context;
            this.handler = handler;
            available = true;
            version = null;

            if (sbParams == null) {
                sbParams = new SBParamStore();
            }

            if (protocol != null && protocol.isOpen()) {
                protocol.updateContext(this.context, this.handler);
            }
        }
    }

    private boolean isAvailable() {
        // Logs only when the reader is unavailable, so the normal path stays quiet.
        if (!available) {
            Logger.log(0, true, TAG, "Reader is not available. Retry GetReader.");
        }
        return available;
    }

    private boolean isSerialPresent() {
        // Absence of a protocol means SD_Open has not run since construction or since the last
        // SD_Close.
        if (protocol == null) {
            Logger.log(0, true, TAG, "Serial is not exist");
            return false;
        }

        return true;
    }

    private boolean isSDConnected() {
        Logger.log(3, true, TAG, "isSDConnected");
        // Sends command 8 directly, without SD_GetConnectState's busy gate, so it can follow the
        // callers' own busy checks. Only an exact 1 counts as connected.
        if (processSDCmd((byte) 8) != 1)
            return false;

        return true;

    }

    private boolean isRFIDMode() {
        Logger.log(3, true, TAG, "isRFIDMode");
        // Trigger mode 0 is RFID. An error code from SD_GetTriggerMode also makes this false.
        if (SD_GetTriggerMode() != 0) {
            return false;
        }

        return true;
    }

    private int getBoardType() {
        Logger.log(3, true, TAG, "getBoardType");
        // Old sleds report 0 without asking. Newer ones answer command 25, and
        // SB_ResetBarcodeConfiguration treats 0 as unsupported.
        if (checkDeviceVersion(20161104)) {
            return processSDCmd((byte) 25);
        }
        return 0;
    }

    private boolean isReadyForCommand() {
        // The -7 condition for nearly every public method. It also guarantees that protocol is
        // non-null for the helper calls that follow.
        if (isAvailable() && isSerialPresent()) {
            return true;
        }

        return false;
    }

    private boolean isCommandBusy() {
        if (protocol != null) {
            // Any nonzero protocol state counts as busy, such as 2 during inventory or the connect
            // and disconnect states tested in SD_Connect and SD_Disconnect. A missing protocol
            // also counts as busy.
            if (protocol.getState() != 0) {
                //Other command is processing.
                Logger.log(0, true, TAG, "Can't process command. Other command is processing. " + protocol.getState());
                Logger.log(0, true, TAG, "Current state = " + protocol.getState());
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    private boolean isCommandBlocked() {
        // Separate from busy: this is the protocol's blocked flag. With no protocol it is false,
        // so isCommandBusy covers that case.
        if (protocol != null && protocol.isBlocked()) {
            //Other command is processing.
            Logger.log(0, true, TAG, "Can't process command. blocked. Other command is processing.");
            Logger.log(0, true, TAG, "Current state = " + protocol.getState());
            return true;
        }

        return false;
    }

    private int checkKillPassword(String killPassword) {
        Logger.log(3, true, TAG, "checkKillPassword");
        // Only the length is checked: exactly 8 characters, whatever they contain.
        if (killPassword == null || killPassword.length() != 8) {
            Logger.log(0, true, TAG, "killPassword length error. Correct length = SDConsts.KILL_PASSWORD_LENGTH");
            return -3;
        }
        return 0;
    }

    private int checkAccessPassword(String accessPassword) {
        Logger.log(3, true, TAG, "checkAccessPassword");
        // Same rule as the kill password: exactly 8 characters, and null gives -3.
        if (accessPassword == null || accessPassword.length() != 8) {
            Logger.log(0, true, TAG, "accessPassword length error. Correct length = SDConsts.ACCESS_PASSWORD_LENGTH");
            return -3;
        }
        return 0;
    }

    private int checkMemType(int memType) {
        Logger.log(3, true, TAG, "checkMemType");
        // Memory types 0..3. The log text names the ends of the range RESERVED and USER.
        if (memType > 3 || memType < 0) {
            Logger.log(0, true, TAG, "RFMemType range = SDConsts.RFMemType.RESERVED ~ SDConsts.RFMemType.USER");
            return -3;
        }
        return 0;
    }

    private int processSBCmd(byte commandChar) {
        Logger.log(3, true, TAG, "processSBCmd b");
        // The process helpers log and forward to the protocol. They assume protocol is non-null,
        // which the callers' isReadyForCommand check provides.
        return protocol.sendSBCommand(commandChar);
    }

    private String processSBCmdString(byte commandString) {
        Logger.log(3, true, TAG, "processSBCmdString b");
        return protocol.sendSBCommandString(commandString);
    }

    private int processSBCmdBytes(byte commandChar, byte[] paramBytes) {
        Logger.log(3, true, TAG, "processSBCmd b[]");
        return protocol.sendSBCommandWithData(commandChar, paramBytes);
    }


    private int processSDCmd(byte commandChar) {
        Logger.log(3, true, TAG, "processSDCmd b");
        // Used for both queries and actions. Callers compare the int against 1, 7, 30 or 255
        // depending on the command.
        return protocol.sendSDCommand(commandChar);
    }

    //Maps the failure and timeout codes to readable text.
    private String processSDCmdString(byte commandString) {
        Logger.log(3, true, TAG, "processSDCmdString b");
        String ret = protocol.sendSDCommandString(commandString);

        // "-1" returns "Error" at once, and "-32" becomes "Timeout error". Any other text,
        // including other negative codes, passes through unchanged.
        if (Integer.toString(-1).equals(ret)) {
            //Can not read anything from sled.
            ret = "Error";
            return ret;
        }

        if (Integer.toString(-32).equals(ret)) {
            ret = "Timeout error";
        }

        return ret;
    }

    private int processSDCmdPair(byte commandChar, byte dataChar) {
        Logger.log(3, true, TAG, "processSDCmd b b");
        // Sends a command byte together with a single value byte, as used by the buzzer enable and
        // the sled barcode switches.
        return protocol.sendSDCommandWithValue(commandChar, dataChar);
    }

    private int processSDCmdBytes(byte commandChar, byte[] paramBytes) {
        Logger.log(3, true, TAG, "processSDCmd b b[]");
        // Sends a command byte with a data array, which may be null, as SB_SetBarcodePresetValue
        // relies on for empty presets.
        return protocol.sendSDCommandWithData(commandChar, paramBytes);
    }

    //Compares the date part of the sled version (characters 7..15) with the given value.
    private boolean checkDeviceVersion(int requiredVersion) {
        // Worked example: for a version "ABCDEFG12345678-x", the first 15 characters are
        // "ABCDEFG12345678", the text from index 7 is "12345678", and that number is compared with
        // requiredVersion using >=. Answers shorter than 15 characters, such as "Error", "-4" or
        // "Timeout error", are not cached and give false, so the next call asks the sled again. A
        // long answer whose number part fails to parse stays cached, and every check gives false
        // until the cache is cleared.
        if (version == null) {
            version = SD_GetVersion();
        }

        if (version != null && version.length() >= 15) {
            String versionHead = version.substring(0, 15);
            String versionDate = versionHead.substring(7, versionHead.length());
            int sledVersion = 0;
            try {
                sledVersion = Integer.parseInt(versionDate);
                if (sledVersion >= requiredVersion) {
                    return true;
                }
            } catch (NumberFormatException obj) {
                Logger.log(0, true, TAG, "NumberFormatException");
            }
        } else {
            version = null;
        }

        return false;
    }

    private int getBatteryLevel() {
        // Reads the handset's battery, not the sled's. registerReceiver with a null receiver
        // returns the sticky battery broadcast, and its "level" extra, defaulting to 0, is
        // compared with 4 by the barcode methods.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        return batteryStatus.getIntExtra("level", 0);
    }

    //The last 15 bytes of a valid firmware file contain "RFR900".
    private boolean isFirmwareFileValid(String updateFilePath) {
        File file = new File(updateFilePath);
        if (!file.exists()) {
            return false;
        }

        // The whole file is loaded to inspect its tail. For example, a 1000-byte file is checked
        // on bytes 985 to 999, and files of 15 bytes or fewer fail.
        byte[] buffer = new byte[(int) file.length()];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStream.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (Exception e) { e.printStackTrace(); }
        }

        if (buffer.length > 15) {
            byte[] compareByte = new byte[15];
            System.arraycopy(buffer, buffer.length - 15, compareByte, 0, 15);
            // Because bytesToText maps bytes to chars one to one, this is a plain text search for
            // the model prefix in the trailer.
            String compareString = bytesToText(compareByte);
            if (compareString == null || !compareString.contains("RFR900")) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private String bytesToText(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Formatting and then parsing recovers the unsigned byte value. For example, -1
            // becomes "FF" and then 255, so each byte maps to one char in 0..255.
            String hexByteValue = String.format("%02X", bytes[i]);
            int hexInt = Converter.parseInt(hexByteValue, 16);
            char hexChar = (char) hexInt;

            hex.append(hexChar);
        }
        return hex.toString();
    }

    private boolean checkRegionAllowed(int region, String serialNumber) {
        // Any serial without the base model prefix passes, including the text "Error" that
        // processSDCmdString returns on a failed read.
        if (!serialNumber.contains("RFR900")) {
            //serial region exist only RFR900 device.
            return true;
        }

        //If model code start with RFR900-, it does not limit region change.
        if (serialNumber.contains("RFR900-")) {
            return true;
        }

        // region here is a region group from getRegionGroup. Groups 0..8 each require their model
        // codes in the serial, and a mismatch returns false. For example, a China serial asked for
        // group 8 fails because it lacks the Chile codes.
        switch (region) {
            case 0:
                if (serialNumber.contains("RFR900N")
                        || serialNumber.contains("RFR900SN")) {
                    break;
                }

                Logger.log(0, true, TAG, "Not supported region.");
                return false;
            case 1:
                if (serialNumber.contains("RFR900W")
                        || serialNumber.contains("RFR900SW")) {
                    break;
                }

                Logger.log(0, true, TAG, "Not supported region.");
                return false;
            case 2:
                if (serialNumber.contains("RFR900J1")
                        || serialNumber.contains("RFR900SJ1")) {
                    break;
                }

                Logger.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_1.");
                return false;
            case 3:
                if (serialNumber.contains("RFR900J2")
                        || serialNumber.contains("RFR900SJ2")) {
                    break;
                }

                Logger.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_2.");
                return false;
            case 4:
                //RFR900CL and RFR900SCL are chile.
                if ((serialNumber.contains("RFR900C")
                        || serialNumber.contains("RFR900SC"))
                        && !serialNumber.contains("RFR900CL")
                        && !serialNumber.contains("RFR900SCL")) {
                    break;
                }

                Logger.log(0, true, TAG, "This RFR900 can't change to other region except CHINA.");
                return false;
            case 5:
                if (serialNumber.contains("RFR900EG")
                        || serialNumber.contains("RFR900SEG")) {
                    break;
                }

                Logger.log(0, true, TAG, "This RFR900 can't change to other region except EGYPT.");
                return false;
            case 6:
                if (serialNumber.contains("RFR900DZ")
                        || serialNumber.contains("RFR900SDZ")) {
                    break;
                }

                Logger.log(0, true, TAG, "This RFR900 can't change to other region except ALGERIA.");
                return false;
            case 7:
                if (serialNumber.contains("RFR900MA")
                        || serialNumber.contains("RFR900SMA")) {
                    break;
                }

                Logger.log(0, true, TAG, "This RFR900 can't change to other region except MOROCCO.");
                return false;
            case 8:
                if (serialNumber.contains("RFR900CL")
                        || serialNumber.contains("RFR900SCL")) {
                    break;
                }

                Logger.log(0, true, TAG, "This RFR900 can't change to other region except CHILE.");
                return false;
            default:
                Logger.log(0, true, TAG, "This device has abnormal serial number");
                break;
        }

        return true;
    }

    //Saves and replaces the inventory settings for locating (true), or restores the saved ones (false).
    private int syncInventorySettings(boolean locating) {
        if (locating) {
            int ret = 0;

            if (inventoryState == null) {
                inventoryState = new InventoryState();
            }

            // Each read stops the save and returns its value when that value is negative. At that
            // point some values are already stored, and after the first write some locating values
            // are already on the module, while this call has not set the locating flag.
            int state = protocol.getRfidValue(33);
            if (state < 0) {
                return state;
            }
            inventoryState.setSingulation(state);

            state = protocol.getRfidValue(26);
            if (state < 0) {
                return state;
            }

            inventoryState.setSingulationMin(state);

            state = protocol.getRfidValue(28);
            if (state < 0) {
                return state;
            }
            inventoryState.setSingulationMax(state);

            // Locating singulation is 1 within 0..15, the shape that RF_SetSingulationControl
            // validates.
            ret = protocol.setRfidValue(33,
                    Integer.toString(1),
                    Integer.toString(0),
                    Integer.toString(15),
                    "0");
            if (ret != 0) {
                return ret;
            }

            String message = protocol.getConfig(52);
            state = -1;

            if (!"".equals(message)) {
                state = Converter.toInt(message);
            }

            if (state < 0) {
                return state;
            }
            inventoryState.setDutyCycle(state);

            // For locating, the duty cycle is set to 0 here and the dwell time to 50 below, the
            // lowest dwell that RF_SetDwelltime accepts.
            ret = protocol.setConfig(52, Integer.toString(0));
            if (ret != 0) {
                return ret;
            }
            state = protocol.getRfidValue(19);
            if (state < 0) {
                return state;
            }
            inventoryState.setDwellTime(state);
            ret = protocol.setRfidValue(19, Integer.toString(50), null, null, "0");

            if (ret != 0) {
                return ret;
            }
            state = protocol.getRfidValue(31);
            if (state < 0) {
                return state;
            }
            inventoryState.setRadioPower(state);

            // 300 is the write form of 30, since power is written at ten times its level, as in
            // RF_SetRadioPowerState.
            ret = protocol.setRfidValue(31, Integer.toString(300), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            state = protocol.getRfidValue(40);
            if (state < 0) {
                return state;
            }
            inventoryState.setToggle(state);

            // The toggle is set to 1 here, and the selection flag to 3 below.
            ret = protocol.setRfidValue(40, Integer.toString(1), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            String message2 = protocol.getConfig(39);
            state = -1;

            if (!"".equals(message2)) {
                state = Converter.toInt(message2);
            }

            if (state < 0) {
                return state;
            }
            inventoryState.setSelectionFlag(state);

            ret = protocol.setConfig(39, Integer.toString(3));
            if (ret != 0) {
                return ret;
            }
            // Set only after every write has succeeded. RF_StopInventory bases its restore on this
            // flag.
            inventoryState.setLocating(true);
            return ret;
        } else {
            // Restore path: values go back in the same order they were saved, and each failure
            // stops the restore and returns its code.
            if (inventoryState == null) {
                return 0;
            }

            int ret = protocol.setRfidValue(33, Integer.toString(inventoryState.getSingulation()), Integer.toString(inventoryState.getSingulationMin()),
                    Integer.toString(inventoryState.getSingulationMax()), "0");
            if (ret != 0) {
                return ret;
            }
            ret = protocol.setConfig(52, Integer.toString(inventoryState.getDutyCycle()));
            if (ret != 0) {
                return ret;
            }
            ret = protocol.setRfidValue(19, Integer.toString(inventoryState.getDwellTime()), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            // The saved power is multiplied by 10 on the way back, so a saved 27 is written as
            // "270", matching RF_SetRadioPowerState.
            ret = protocol.setRfidValue(31, Integer.toString(inventoryState.getRadioPower() * 10), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            ret = protocol.setRfidValue(40, Integer.toString(inventoryState.getToggle()), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            ret = protocol.setConfig(39, Integer.toString(inventoryState.getSelectionFlag()));
            if (ret != 0) {
                return ret;
            }
            // The flag is cleared and the state reset only after all six writes succeed, so a
            // failed restore leaves the state marked locating.
            inventoryState.setLocating(false);
            inventoryState.reset();
            return ret;
        }
    }

    private int setPowerLimitation(int maxPowerLevel) {
        Logger.log(3, true, TAG, "RF_SetPowerLimitation");

        // Accepts 0..30 and runs the full gate chain again, so a cap can fail with -4 or -5 even
        // after the region setter that called it passed its own gates.
        if (maxPowerLevel > 30 || maxPowerLevel < 0) {
            Logger.log(0, true, TAG, "RFPower range = 0 ~ SDConsts.RFPower.MAX_POWER");
            return -3;
        }

        if (!isReadyForCommand()) {
            return -7;
        }

        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }
        //current limit already matches, return OK
        if (protocol.getModuleConfig(44) == maxPowerLevel) {
            return 0;
        }
        // Config 44 is read as the current cap, and only a different value is written, under
        // config 43 at ten times the level. For example, 26 becomes "260".
        return protocol.setModuleConfig(43, Integer.toString(maxPowerLevel * 10));
    }

    private int checkTamType(int type) {
        Logger.log(3, true, TAG, "check_ND_TamType");
        // Only TAM types 1 and 2 are accepted.
        if (type > 2 || type < 1) {
            Logger.log(0, true, TAG, "RFTamType range = SDConsts.RFTamType.TAM1 ~ SDConsts.RFTamType.TAM2");
            return -3;
        }
        return 0;
    }

    private int checkKeyData(String data) {
        Logger.log(3, true, TAG, "check_ND_KeyData");
        // Requires exactly 32 characters, so 31 or 40 give -3. length() is called directly, so
        // callers must pass non-null text.
        int len = data.length();
        if (len % 8 != 0 || len != 32) {
            return -3;
        }
        Logger.log(3, true, TAG, "RFkeyData length = " + len);
        return 0;
    }

    private int checkNdMemType(int memType) {
        Logger.log(3, true, TAG, "check_ND_MemType");
        // Accepts memory types 1..3, one narrower than checkMemType, which also allows 0.
        if (memType > 3 || memType < 1) {
            Logger.log(0, true, TAG, "RFNDMemType range = SDConsts.RFNDMemType.EPC" +
                    " ~ SDConsts.RFMemType.USER");
            return -3;
        }
        return 0;
    }

    private int checkPtrPos(int ptrPos) {
        Logger.log(3, true, TAG, "check_ND_PtrPos");
        // Pointer positions 0 and 1 are the only accepted values.
        if (ptrPos > 1 || ptrPos < 0) {
            Logger.log(0, true, TAG, "RFBlockStartPos range = SDConsts.RFTamBlockPtr.PTR_0WORD" +
                    " ~ SDConsts.RFTamBlockPtr.PTR_4WORD");
            return -3;
        }
        return 0;
    }

    private int checkPtrLen(int ndMemLen) {
        Logger.log(3, true, TAG, "check_ND_PtrLen");
        // Block lengths 0 and 1 are the only accepted values.
        if (ndMemLen > 1 || ndMemLen < 0) {
            Logger.log(0, true, TAG, "RFNDMemLen range = SDConsts.RFTamBlockLen.BLOCK_4WORD" +
                    " ~ SDConsts.RFTamBlockLen.BLOCK_8WORD");
            return -3;
        }
        return 0;
    }

    /**
     * Key insertion and activation check selection under code 14, verification under 13, TAM1
     * under 48 and TAM2 under 49, with needSelection always false. Like RF_PerformInventoryCustom,
     * these check busy but not blocked.
     */
    @Override
    public int RF_NXP_DNA_KeyInsertion(int type, String keyData) {
        //KeyType === tam1 or Tam2.
        Logger.log(3, true, TAG, "RF_NXP_DNA_KeyInsertion");
        if (checkTamType(type) == -3) {
            return -3;
        }
        if (checkKeyData(keyData) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!protocol.checkAccessSelection(false, 14)) {
            return -1;
        }
        // Called only after the type is 1 or 2 and the key is exactly 32 characters. The
        // protocol's code is returned unchanged.
        return protocol.insertDnaKey(type, keyData);
    }

    @Override
    public int RF_NXP_DNA_KeyVerification(int type) {
        //KeyType === tam1 or Tam2.
        Logger.log(3, true, TAG, "RF_NXP_DNA_KeyVerification");
        if (checkTamType(type) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!protocol.checkAccessSelection(false, 13)) {
            return -1;
        }
        // Verification takes only the type. The protocol's result is returned with no mapping.
        return protocol.verifyDnaKey(type);
    }

    @Override
    public int RF_NXP_DNA_KeyActivation(int type) {
        //KeyType === tam1 or Tam2.
        Logger.log(3, true, TAG, "RF_NXP_DNA_KeyActivation");
        if (checkTamType(type) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!protocol.checkAccessSelection(false, 14)) {
            return -1;
        }
        // Activation is sent with the same selection code 14 as key insertion.
        return protocol.activateDnaKey(type);
    }

    @Override
    public int RF_NXP_DNA_Authenticate_TAM1() {
        Logger.log(3, true, TAG, "RF_NXP_DNA_Authenticate_TAM1");
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!protocol.checkAccessSelection(false, 48)) {
            return -1;
        }
        // TAM1 authentication takes no arguments, so only the gates and the code-48 selection
        // check run before it.
        return protocol.authenticateTam1();
    }

    @Override
    public int RF_NXP_DNA_Authenticate_TAM2(int memType, int ptrPos, int len) {
        Logger.log(3, true, TAG, "RF_NXP_DNA_Authenticate_TAM2");
        // memType 1..3, ptrPos 0..1 and len 0..1 are all checked before the gates, so bad
        // arguments give -3 even with no sled open.
        if (checkNdMemType(memType) == -3) {
            return -3;
        }
        if (checkPtrPos(ptrPos) == -3) {
            return -3;
        }
        if (checkPtrLen(len) == -3) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!protocol.checkAccessSelection(false, 49)) {
            return -1;
        }
        return protocol.authenticateTam2(memType, ptrPos, len);
    }
}
