/*
 * Single-method sink for a password string entered by the caller.
 */
package com.melrelix.beaconplus.sdk.callbacks;

/**
 * Takes the password that the caller enters for a beacon that asks for one.
 */
public interface PasswordCallback {
    void onPassword(String password);
}
