/*
 * Capabilities learned in the handshake: the slot count, the supported frame types and triggers,
 * and the password and connectable flags. It also holds the firmware generation, which starts as
 * UNDEFIND. setFeature turns the raw feature bytes into the slot count and frame list; the other
 * fields are set one by one.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FirmwareVersion;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerSource;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the handshake learned of the beacon.
 */
public class DeviceInfo {
    /**
     * Public and filled from outside; it starts empty.
     */
    public List<TriggerSource> supportedTriggers = new ArrayList<>();
    private final List<FrameType> supportedFrames = new ArrayList<>();
    private boolean passwordRequired;
    /**
     * Null until setConnectable runs.
     */
    private Connectable connectable;
    private FirmwareVersion firmwareVersion = FirmwareVersion.UNDEFIND;
    private int slotCount;

    /**
     * Byte 0 is the slot count, bytes 1 and 2 a mask whose bit n marks the frame type with code n
     * as supported.
     */
    public void setFeature(byte[] feature) {
        // Masking makes the count unsigned, so a byte 0xC8 gives 200 rather than -56.
        slotCount = feature[0] & 0xff;
        // For example, bytes 0x00 0x26 give mask 0x0026, with bits 1, 2 and 5 set, which marks
        // FrameiBeacon, FrameUID and FrameHTSensor. A feature array of length 1 or 2 is
        // zero-padded by copyOfRange; an empty array fails at feature[0].
        int mask = ByteUtils.twoBytesToInt(Arrays.copyOfRange(feature, 1, 3));
        for (FrameType type : FrameType.values()) {
            // The code < 16 guard keeps FrameUnknown and FrameNone out, since their codes lie past
            // the two-byte mask.
            if (type.getCode() < 16 && (mask & (1 << type.getCode())) != 0) {
                // Appends without clearing the list first, so a second call adds the same types
                // again.
                supportedFrames.add(type);
            }
        }
    }

    public int getSlotCount() {
        return slotCount;
    }

    public List<FrameType> getSupportedFrames() {
        return supportedFrames;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public Connectable getConnectable() {
        return connectable;
    }

    public void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(FirmwareVersion firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
