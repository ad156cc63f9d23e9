/*
 * Stand-in: a Robolectric shadow of BluetoothGatt that routes discovery, reads, writes and
 * disconnects to the stand-in beacon at the gatt's address, which answers through the callback.
 */
package com.melrelix.beaconplus.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowBeaconGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt realGatt;

    /** The beacon while this gatt is its connection, else null. */
    private StandInBeacon beacon() {
        StandInBeacon beacon = StandInBeacon.at(realGatt.getDevice().getAddress());
        return beacon != null && beacon.isConnectedTo(realGatt) ? beacon : null;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        StandInBeacon beacon = beacon();
        if (beacon == null) {
            return false;
        }
        beacon.discoverServices();
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        StandInBeacon beacon = beacon();
        return beacon == null ? new ArrayList<>() : beacon.getServices();
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInBeacon beacon = beacon();
        // Unlike Android, which refuses a new read or write while one is still pending, these
        // accept calls back to back and queue their callbacks.
        return beacon != null && beacon.read(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInBeacon beacon = beacon();
        return beacon != null && beacon.write(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        StandInBeacon beacon = beacon();
        return beacon != null && beacon.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected void disconnect() {
        StandInBeacon beacon = beacon();
        if (beacon != null) {
            beacon.disconnect();
        }
    }
}
