/*
 * Two outcomes a connection attempt can record.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum ConnectionState {
    ConnectionStateConnected,
    ConnectionStateConnectFailed
}
