/*
 * Listener with a single boolean result for the OTA scan.
 */
package com.melrelix.beaconplus.sdk.callbacks;

/**
 * Hears, while scanning for an OTA device, that the connection failed or dropped.
 */
public interface OtaScanListener {
    void onOtaDevice(boolean found);
}
