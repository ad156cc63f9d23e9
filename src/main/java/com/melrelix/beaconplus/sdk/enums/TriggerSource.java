/*
 * Trigger sources, each with an int value, which is the wire byte.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Trigger sources with the byte code that a 0x18 reply carries.
 */
public enum TriggerSource {
    /**
     * Values run from 0x00 to 0x0e with no gaps, so a reply byte in that range maps to exactly one
     * source.
     */
    MOTION_DETECT(0x00),
    TEMPERATURE_ABOVE_ALARM(0x01),
    TEMPERATURE_BELOW_ALARM(0x02),
    HUMIDITY_ABOVE_ALRM(0x03),
    HUMIDITY_BELOW_ALRM(0x04),
    LIGHT_ABOVE_ALRM(0x05),
    BTN_PUSH_EVT(0x06),
    BTN_RELEASE_EVT(0x07),
    BTN_STAP_EVT(0x08),
    BTN_DTAP_EVT(0x09),
    BTN_TTAP_EVT(0x0a),
    LIGHT_BELOW_ALARM(0x0b),
    FORCE_ABOVE_ALRM(0x0c),
    FORCE_BELOW_ALRM(0x0d),
    PIR_DETECT(0x0e),
    /**
     * 0xff is outside that run and stands apart as its own value.
     */
    TRIGGER_SRC_NONE(0xff);

    private final int value;

    TriggerSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
