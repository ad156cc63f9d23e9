/*
 * Frame of type FrameDeviceInfo that parses only BaseFrame's common fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class DeviceInfoFrame extends BaseFrame {
    public DeviceInfoFrame() {
        super(FrameType.FrameDeviceInfo);
    }
}
