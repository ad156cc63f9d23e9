/*
 * Maps a value's first byte to the FrameType with that code by scanning the enum.
 */
package com.melrelix.beaconplus.sdk.utils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class FrameTypes {
    /**
     * The first byte is a FrameType code; an unknown code or an empty value gives FrameUnknown.
     */
    public static FrameType parse(byte[] value) {
        if (value != null && value.length > 0) {
            for (FrameType type : FrameType.values()) {
                // The mask reads the byte as unsigned: 0xF0 compares as 240, not -16.
                if (type.getCode() == (value[0] & 0xff)) {
                    return type;
                }
            }
        }
        return FrameType.FrameUnknown;
    }
}
