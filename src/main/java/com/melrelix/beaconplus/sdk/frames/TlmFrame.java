/*
 * Frame of type FrameTLM that parses only BaseFrame's common fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TlmFrame extends BaseFrame {
    public TlmFrame() {
        super(FrameType.FrameTLM);
    }
}
