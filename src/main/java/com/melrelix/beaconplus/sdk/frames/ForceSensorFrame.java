/*
 * Frame of type FrameForceSensor that parses only BaseFrame's common fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class ForceSensorFrame extends BaseFrame {
    public ForceSensorFrame() {
        super(FrameType.FrameForceSensor);
    }
}
