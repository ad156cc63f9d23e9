/*
 * Stand-in: a Robolectric shadow of BluetoothDevice that hands each new gatt to the stand-in
 * beacon registered for the device's address (Robolectric's own never connects).
 */
package com.melrelix.beaconplus.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowBeaconDevice extends ShadowBluetoothDevice {

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        // autoConnect changes nothing here; with it set, Android instead keeps waiting for an
        // absent device.
        StandInBeacon.connect(gatt.getDevice().getAddress(), gatt, callback);
        return gatt;
    }
}
