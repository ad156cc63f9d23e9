/*
 * iBeacon slot frame that adds the UUID, major and minor read from part 0.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * The payload is a 16-byte proximity UUID, then the 2-byte major and minor.
 */
public class IBeaconFrame extends BaseFrame {
    private UUID uuid;
    private int major;
    private int minor;

    public IBeaconFrame() {
        super(FrameType.FrameiBeacon);
    }

    @Override
    public void parse(byte[][] parts) {
        super.parse(parts);
        // ByteBuffer reads big-endian, so bytes 0 to 7 become the UUID's high half and bytes 8 to
        // 15 its low half. A payload shorter than 16 bytes throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(parts[0]);
        uuid = new UUID(buffer.getLong(), buffer.getLong());
        // copyOfRange zero-pads past the payload's end, so a 16-byte payload gives major and minor
        // of 0.
        major = ByteUtils.twoBytesToInt(Arrays.copyOfRange(parts[0], 16, 18));
        minor = ByteUtils.twoBytesToInt(Arrays.copyOfRange(parts[0], 18, 20));
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
