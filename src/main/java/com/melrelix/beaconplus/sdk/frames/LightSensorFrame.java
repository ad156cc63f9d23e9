/*
 * Frame of type FrameLightSensor that parses only BaseFrame's common fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class LightSensorFrame extends BaseFrame {
    public LightSensorFrame() {
        super(FrameType.FrameLightSensor);
    }
}
