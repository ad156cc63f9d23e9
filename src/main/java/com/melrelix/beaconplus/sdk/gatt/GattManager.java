/*
 * Process-wide singleton that owns the gatt of each address and serializes GATT operations across
 * all of them. read, write and writeDescriptor only enqueue a start step. next() runs queued steps
 * in order until one starts; that one becomes current and waits. Its read or write callback then
 * calls next() again. connect must come before operations for an address, and setCallback before
 * any GATT event, because every event is forwarded to the callback.
 */
package com.melrelix.beaconplus.sdk.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Keeps one gatt per address and runs reads and writes from one queue, one at a time: the
 * callback of an operation starts the next one, and an operation that fails to start is skipped.
 * Every callback is handed on to the GattCallback.
 */
public class GattManager {
    /**
     * Created lazily in getInstance.
     */
    private static GattManager instance;
    /**
     * One entry per address; a repeated connect replaces the earlier gatt without closing it.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * FIFO of operations not yet started; current is the one whose callback is awaited, or null
     * when idle.
     */
    private final LinkedList<Operation> queue = new LinkedList<>();
    private Operation current;
    /**
     * Must be set before connect, since each forwarded event dereferences it.
     */
    private GattCallback callback;

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connection, change, reliable-write and RSSI events are not queued operations, so
            // they forward without calling next().
            callback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            callback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicRead(gatt, characteristic, status);
            // Any read callback advances the queue, whether or not it belongs to current.
            next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicWrite(gatt, characteristic, status);
            next();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorRead(gatt, descriptor, status);
            next();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(gatt, descriptor, status);
            next();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            callback.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            callback.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    public static synchronized GattManager getInstance() {
        if (instance == null) {
            instance = new GattManager();
        }
        return instance;
    }

    public void setCallback(GattCallback callback) {
        this.callback = callback;
    }

    public synchronized void connect(Context context, String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        // autoConnect is false, so the platform makes one direct attempt.
        gatts.put(address, device.connectGatt(context, false, bluetoothGattCallback));
    }

    /**
     * Drops the address's gatt and its queued operations, then disconnects it.
     */
    public synchronized void disconnect(String address) {
        // The gatt is removed and the queue purged first, so the next() below cannot start another
        // step for this address. A current step of this address is dropped instead of waiting for
        // a callback. disconnect() does not close the gatt; releaseGatt does that.
        BluetoothGatt gatt = gatts.remove(address);
        queue.removeIf(operation -> operation.address.equals(address));
        if (current != null && current.address.equals(address)) {
            next();
        }
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * The lambda runs only when the step reaches the queue's head. It returns false when the
     * service or characteristic is missing or the platform refuses, and then it is skipped with no
     * callback.
     */
    public void read(String address, UUID service, UUID characteristic) {
        enqueue(address, gatt -> {
            BluetoothGattCharacteristic target = find(gatt, service, characteristic);
            return target != null && gatt.readCharacteristic(target);
        });
    }

    public void write(String address, UUID service, UUID characteristic, byte[] value) {
        enqueue(address, gatt -> {
            BluetoothGattCharacteristic target = find(gatt, service, characteristic);
            if (target == null) {
                return false;
            }
            // The value is set on the shared characteristic object only when this step starts, not
            // when it is enqueued.
            target.setValue(value);
            return gatt.writeCharacteristic(target);
        });
    }

    /**
     * Fails to start when the service, characteristic or descriptor is missing, for example before
     * service discovery.
     */
    public void writeDescriptor(String address, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
        enqueue(address, gatt -> {
            BluetoothGattCharacteristic target = find(gatt, service, characteristic);
            BluetoothGattDescriptor targetDescriptor = target == null ? null : target.getDescriptor(descriptor);
            if (targetDescriptor == null) {
                return false;
            }
            targetDescriptor.setValue(value);
            return gatt.writeDescriptor(targetDescriptor);
        });
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
        // Returns null, rather than throwing, when the service has not been discovered.
        BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private synchronized void enqueue(String address, Predicate<BluetoothGatt> start) {
        queue.add(new Operation(address, start));
        // Starts at once only when nothing is in flight; otherwise the callback of the current
        // step will reach this one.
        if (current == null) {
            next();
        }
    }

    /**
     * Starts the first queued operation that starts; the rest wait for its callback.
     */
    private synchronized void next() {
        // Cleared first, so an empty or all-failing queue leaves the manager idle and the next
        // enqueue starts at once. For example, with a queue of A (missing characteristic) and B
        // (write), A is dropped and B becomes current.
        current = null;
        while (!queue.isEmpty()) {
            Operation operation = queue.poll();
            BluetoothGatt gatt = gatts.get(operation.address);
            if (gatt != null && operation.start.test(gatt)) {
                current = operation;
                return;
            }
        }
    }

    /**
     * A target address and a start step that returns true once the platform has accepted the
     * request.
     */
    private static class Operation {
        final String address;
        final Predicate<BluetoothGatt> start;

        Operation(String address, Predicate<BluetoothGatt> start) {
            this.address = address;
            this.start = start;
        }
    }
}
