/*
 * UID slot frame that keeps its two IDs as lowercase hex strings.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;

import java.util.Arrays;

/**
 * The payload is a 10-byte namespace and a 6-byte instance, kept as hex.
 */
public class UidFrame extends BaseFrame {
    private String namespaceId;
    private String instanceId;

    public UidFrame() {
        super(FrameType.FrameUID);
    }

    @Override
    public void parse(byte[][] parts) {
        super.parse(parts);
        // This gives 20 hex characters for the namespace and 12 for the instance. A payload
        // shorter than 10 bytes makes the second copy throw, and one from 10 to 15 bytes is
        // zero-padded.
        namespaceId = ByteUtils.bytesToHex(Arrays.copyOfRange(parts[0], 0, 10));
        instanceId = ByteUtils.bytesToHex(Arrays.copyOfRange(parts[0], 10, 16));
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
