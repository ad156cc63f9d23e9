/*
 * Frame of type FramePIRSensor that parses only BaseFrame's common fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class PirSensorFrame extends BaseFrame {
    public PirSensorFrame() {
        super(FrameType.FramePIRSensor);
    }
}
