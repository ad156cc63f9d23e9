/*
 * Plain holder of a PIR motion count and a detected flag, which are 0 and false until their
 * setters run.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * The PIR sensor's state from a 0x22 reply.
 */
public class PirSensorData {
    private int motionCount;
    private boolean motionDetected;

    public int getMotionCount() {
        return motionCount;
    }

    public void setMotionCount(int motionCount) {
        this.motionCount = motionCount;
    }

    public boolean isMotionDetected() {
        return motionDetected;
    }

    public void setMotionDetected(boolean motionDetected) {
        this.motionDetected = motionDetected;
    }
}
