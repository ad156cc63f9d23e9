/*
 * Immutable holder of a beacon's address string, set once in the constructor and only read
 * afterwards.
 */
package com.melrelix.beaconplus.sdk;

/**
 * A beacon known by its Bluetooth address, e.g. "AA:BB:CC:DD:EE:FF".
 */
public class BeaconDevice {
    private final String macAddress;

    public BeaconDevice(String macAddress) {
        // The string is stored as given, with no check of its format and no null check.
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
