/*
 * Frame types, each with an int code.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Frame types with the code that the frame type characteristic carries. Codes below 16 are also
 * the bit numbers of the feature's supported frame mask.
 */
public enum FrameType {
    FrameURL(0),
    FrameiBeacon(1),
    FrameUID(2),
    FrameTLM(3),
    FrameDeviceInfo(4),
    FrameHTSensor(5),
    FrameAccSensor(6),
    FramePIRSensor(7),
    FrameLightSensor(8),
    FrameForceSensor(9),
    /**
     * These two codes are above 15, so they can never be marked in the 16-bit feature mask and are
     * never listed as supported.
     */
    FrameUnknown(0xFE),
    FrameNone(0xFF);

    private final int code;

    FrameType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
