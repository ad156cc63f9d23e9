/*
 * Frame of type FrameAccSensor that parses only BaseFrame's common fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class AccSensorFrame extends BaseFrame {
    public AccSensorFrame() {
        super(FrameType.FrameAccSensor);
    }
}
