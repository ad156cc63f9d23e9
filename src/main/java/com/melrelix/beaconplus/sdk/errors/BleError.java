/*
 * Immutable pair of a numeric error code and a message, both fixed at construction.
 */
package com.melrelix.beaconplus.sdk.errors;

public class BleError {
    private final long code;
    private final String message;

    public BleError(long code, String message) {
        this.code = code;
        this.message = message;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
