/*
 * Listener that gets a ConnectEvent at each stage of a connection and a BleError when it fails.
 */
package com.melrelix.beaconplus.sdk.callbacks;

import com.melrelix.beaconplus.sdk.enums.ConnectEvent;
import com.melrelix.beaconplus.sdk.errors.BleError;

/**
 * Hears each stage of a connection. The PasswordCallback is given only with PASSWORDVALIDATING.
 */
public interface ConnectionListener {
    void onChangeState(ConnectEvent event, PasswordCallback passwordCallback);

    void onError(BleError error);
}
