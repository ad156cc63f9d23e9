/*
 * Base of all slot frames. parse fills the type and the tx power and interval from a three-part
 * slot. Subclasses pass their type to the protected constructor and override parse to read the
 * payload after calling super. The slot number is not parsed and comes only through setSlot.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;

/**
 * One slot's frame. The slot parts are the payload, the tx power (one signed byte) and the
 * advertising interval in ms (two bytes). A plain BaseFrame stands for an off or unknown slot.
 */
public class BaseFrame {
    /**
     * Fixed per class; parse copies it into frameType, so a plain BaseFrame parses as FrameNone.
     */
    private final FrameType parsedType;
    private int slot;
    /**
     * Null until parse or setFrameType runs; setFrameType can later make it differ from
     * parsedType.
     */
    private FrameType frameType;
    private int txPower;
    private int advInterval;

    public BaseFrame() {
        this(FrameType.FrameNone);
    }

    protected BaseFrame(FrameType parsedType) {
        this.parsedType = parsedType;
    }

    /**
     * Sets this class's own type and the common fields from the slot parts.
     */
    public void parse(byte[][] parts) {
        frameType = parsedType;
        // The byte is sign-extended, so 0xF4 gives -12.
        txPower = parts[1][0];
        // Big-endian and unsigned; for example, 0x03 0xE8 gives 1000.
        advInterval = ByteUtils.twoBytesToInt(parts[2]);
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getAdvInterval() {
        return advInterval;
    }
}
