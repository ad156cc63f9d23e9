/*
 * Per-connection state shared by the SDK's connection code. It holds the slot frames, the info
 * strings, the triggers, the handshake's DeviceInfo and the sensor data. It also keeps the gatt,
 * the connection state, the two halves of the session key and the caller's callbacks. Every field
 * is a plain reference with no copying and no locking, so callers on different threads see
 * whatever was set last. The session key can be read only after both halves have been set.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.callbacks.CommandCallback;
import com.melrelix.beaconplus.sdk.callbacks.DataCallback;
import com.melrelix.beaconplus.sdk.callbacks.OtaScanListener;
import com.melrelix.beaconplus.sdk.enums.ConnectionState;
import com.melrelix.beaconplus.sdk.frames.BaseFrame;
import com.melrelix.beaconplus.sdk.model.TriggerData;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The data of one beacon connection and the caller's callbacks for it.
 */
public class DeviceData {
    /**
     * Public, mutable lists and map that callers add to directly; they start empty, never null.
     */
    public List<BaseFrame> frames = new ArrayList<>();
    public HashMap<String, String> infoMap = new HashMap<>();
    public List<TriggerData> triggers = new ArrayList<>();
    public DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * False by default.
     */
    public boolean otaScanning;
    /**
     * Final, so every getSensorHolder call returns this same holder, which starts disabled.
     */
    private final SensorHolder sensorHolder = new SensorHolder();
    private BluetoothGatt gatt;
    /**
     * Null until setConnectionState runs.
     */
    private ConnectionState connectionState;
    /**
     * The array passed to setMac is stored by reference, so later changes to that array change the
     * token.
     */
    private byte[] mac;
    /**
     * Stored by reference like mac; it is null until setRandom runs.
     */
    private byte[] random;
    private DataCallback dataCallback;
    private CommandCallback commandCallback;
    private OtaScanListener otaScanListener;

    public SensorHolder getSensorHolder() {
        return sensorHolder;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * The session key: the 8 mac bytes from the control read, then the 8 random bytes of the auth
     * token.
     */
    public byte[] getToken() {
        // Both halves must be set first, because concat reads their lengths and throws
        // NullPointerException on null. With 8 bytes each, the result is 16 bytes long, a key
        // length that AesCipher accepts.
        return ByteUtils.concat(mac, random);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public DataCallback getDataCallback() {
        return dataCallback;
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public CommandCallback getCommandCallback() {
        return commandCallback;
    }

    public void setCommandCallback(CommandCallback commandCallback) {
        this.commandCallback = commandCallback;
    }

    public OtaScanListener getOtaScanListener() {
        return otaScanListener;
    }

    public void setOtaScanListener(OtaScanListener otaScanListener) {
        this.otaScanListener = otaScanListener;
    }
}
