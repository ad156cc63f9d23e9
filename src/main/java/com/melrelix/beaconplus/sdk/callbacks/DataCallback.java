/*
 * Listener that gets a success flag for writes and raw bytes for data.
 */
package com.melrelix.beaconplus.sdk.callbacks;

/**
 * Hears the acks of encrypted control writes and every decrypted notification.
 */
public interface DataCallback {
    void onWrite(boolean success);

    void onData(byte[] data);
}
