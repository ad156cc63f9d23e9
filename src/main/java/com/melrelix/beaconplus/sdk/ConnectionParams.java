/*
 * Mutable pair of the target beacon and the data gathered for it.
 */
package com.melrelix.beaconplus.sdk;

/**
 * What one connection works on: the beacon to connect to and the data read from it.
 */
public class ConnectionParams {
    public BeaconDevice device;
    /**
     * Created with the params object, so deviceData is never null unless it is reassigned.
     */
    public DeviceData deviceData = new DeviceData();
}
