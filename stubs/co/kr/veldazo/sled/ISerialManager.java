/*
 * Stand-in for the sled vendor SDK's ISerialManager: opening, connecting and waking a sled on the
 * handset's serial port.
 */
package co.kr.veldazo.sled;

public interface ISerialManager {
    int SD_Wakeup();
    int SD_WakeupFaster();
    int SD_Connect();
    int SD_Disconnect();
    boolean SD_Open();
    boolean SD_Open(String clientId);
    boolean SD_Close();
    int SD_GetConnectState();
}
