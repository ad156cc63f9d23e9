/*
 * Two-valued flag for whether the beacon accepts connections.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum Connectable {
    CONNECTABLE_YES,
    CONNECTABLE_NO
}
