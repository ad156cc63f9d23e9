/*
 * Mutable holder of one slot's trigger settings, filled through setters with no checks on range.
 */
package com.melrelix.beaconplus.sdk.model;

import com.melrelix.beaconplus.sdk.enums.TriggerSource;

/**
 * One slot's trigger from a 0x18 reply. The advertising fields come only from firmware above
 * VERSION2_0_0.
 */
public class TriggerData {
    private int slotNumber;
    private TriggerSource triggerSource;
    private int condition;
    /**
     * A signed short, so an interval above 32767 ms reads back negative, for example 40000 as
     * -25536.
     */
    private short advInterval;
    /**
     * A signed byte, so the range is -128 to 127.
     */
    private byte txPower;
    /**
     * False unless set, which is also the value when the advertising fields are absent.
     */
    private boolean alwaysAdvertising;

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public TriggerSource getTriggerSource() {
        return triggerSource;
    }

    public void setTriggerSource(TriggerSource triggerSource) {
        this.triggerSource = triggerSource;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public short getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(short advInterval) {
        this.advInterval = advInterval;
    }

    public byte getTxPower() {
        return txPower;
    }

    public void setTxPower(byte txPower) {
        this.txPower = txPower;
    }

    public boolean isAlwaysAdvertising() {
        return alwaysAdvertising;
    }

    public void setAlwaysAdvertising(boolean alwaysAdvertising) {
        this.alwaysAdvertising = alwaysAdvertising;
    }
}
