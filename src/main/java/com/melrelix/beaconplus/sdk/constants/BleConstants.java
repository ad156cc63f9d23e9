/*
 * Fixed UUIDs and keys of the beacon protocol. It covers the standard info service and its
 * characteristics, the string keys that go with them, and the vendor control service with its
 * notification descriptor. It also holds the two AES keys plus the one mutable key that the
 * handshake reads. Everything except currentKey is final and set when the class loads.
 */
package com.melrelix.beaconplus.sdk.constants;

import com.melrelix.beaconplus.sdk.utils.ByteUtils;

import java.util.UUID;

/**
 * The info service (the standard Device Information Service), the control service and the AES
 * keys of the handshake.
 */
public class BleConstants {
    /**
     * The characteristics below use the standard 16-bit assigned numbers for manufacturer name,
     * model number, hardware, serial number, firmware and software revision strings.
     */
    public static final UUID infoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerCharacteristic = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID modelCharacteristic = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID hardwareVersionCharacteristic = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID serialNumberCharacteristic = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareVersionCharacteristic = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID softwareVersionCharacteristic = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * Plain string keys, one per info characteristic.
     */
    public static final String manufacturerKey = "manufacturer";
    public static final String modelKey = "model";
    public static final String hardwareVersionKey = "hardwareVersion";
    public static final String serialNumberKey = "serialNumber";
    public static final String firmwareVersionKey = "firmwareVersion";
    public static final String softwareVersionKey = "softwareVersion";

    /**
     * The control service and characteristic share one vendor base and differ only in the 0001 and
     * 0002 part.
     */
    public static final UUID controlService = UUID.fromString("ea350001-eeba-4297-8310-525cc524c5e9");
    public static final UUID controlCharacteristic = UUID.fromString("ea350002-eeba-4297-8310-525cc524c5e9");
    /**
     * The standard Client Characteristic Configuration descriptor, the one written to turn
     * notifications on.
     */
    public static final UUID notificationDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Both keys are 16-byte hex strings, parsed by hexToBytes into AES-128 keys when the class
     * loads.
     */
    public static final byte[] baseKey = ByteUtils.hexToBytes("46ad3a7f586c14788f2663aeffe17a91");
    public static final byte[] upgradedKey = ByteUtils.hexToBytes("3a7bad1f2d5ffd4640325d0af6d56bad");
    /**
     * The key of the control read and the auth token, chosen from the firmware version.
     */
    public static byte[] currentKey = baseKey;
}
