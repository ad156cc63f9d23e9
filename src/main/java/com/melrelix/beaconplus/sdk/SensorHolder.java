/*
 * Map of sensor readings gated by an enabled flag that starts false.
 */
package com.melrelix.beaconplus.sdk;

import java.util.HashMap;

/**
 * Sensor data read from the beacon, keyed by frame type name. Disabling it drops the data.
 */
public class SensorHolder {
    /**
     * Final and returned live by getSensorMap, so callers read and change this same map.
     */
    private final HashMap<String, Object> sensorMap = new HashMap<>();
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling clears the map; enabling leaves existing entries as they are.
        if (!enabled) {
            sensorMap.clear();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public HashMap<String, Object> getSensorMap() {
        return sensorMap;
    }
}
