/*
 * Frame of type FrameHTSensor that parses only BaseFrame's common fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class HtSensorFrame extends BaseFrame {
    public HtSensorFrame() {
        super(FrameType.FrameHTSensor);
    }
}
