/*
 * Firmware generations, each with an int code; later generations have higher codes.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware generations in ascending order; the code rises with each.
 */
public enum FirmwareVersion {
    /**
     * Comparing codes ranks two versions; for example, VERSION2_2_60 (5) is above VERSION2_0_0
     * (4), and UNDEFIND (0) is below all.
     */
    UNDEFIND(0),
    VERSIONBASE(1),
    VERSION0_9_8(2),
    VERSION0_9_9(3),
    VERSION2_0_0(4),
    VERSION2_2_60(5),
    VERSIONMAX(6);

    private final int code;

    FirmwareVersion(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
