/*
 * Stand-in for the sled vendor SDK's InventoryState: the settings Reader saves before a locating
 * inventory and the flag that tells RF_StopInventory to restore them.
 */
package co.kr.veldazo.sled;

public class InventoryState {
    private int singulation, singulationMin, singulationMax, dutyCycle, dwellTime, radioPower, toggle, selectionFlag;
    private boolean locating;

    /**
     * Forgets the saved settings and the locating flag.
     */
    public void reset() {
        singulation = singulationMin = singulationMax = dutyCycle = dwellTime = radioPower = toggle = selectionFlag = 0;
        locating = false;
    }

    public int getSingulation() { return singulation; }
    public void setSingulation(int value) { singulation = value; }
    public int getSingulationMin() { return singulationMin; }
    public void setSingulationMin(int value) { singulationMin = value; }
    public int getSingulationMax() { return singulationMax; }
    public void setSingulationMax(int value) { singulationMax = value; }
    public int getDutyCycle() { return dutyCycle; }
    public void setDutyCycle(int value) { dutyCycle = value; }
    public int getDwellTime() { return dwellTime; }
    public void setDwellTime(int value) { dwellTime = value; }
    public int getRadioPower() { return radioPower; }
    public void setRadioPower(int value) { radioPower = value; }
    public int getToggle() { return toggle; }
    public void setToggle(int value) { toggle = value; }
    public int getSelectionFlag() { return selectionFlag; }
    public void setSelectionFlag(int value) { selectionFlag = value; }
    public boolean isLocating() { return locating; }
    public void setLocating(boolean value) { locating = value; }
}
