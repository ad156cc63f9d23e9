/*
 * Interface that receives one pass-or-fail result per command, with a BleError.
 */
package com.melrelix.beaconplus.sdk.callbacks;

import com.melrelix.beaconplus.sdk.errors.BleError;

/**
 * Hears the result of a command: a write to the command characteristic or a later 0x13 reply.
 */
public interface CommandCallback {
    void onResult(boolean success, BleError error);
}
