/*
 * Stand-in: a configurable BLE beacon for Robolectric, the device side of the SDK's protocol.
 * The shadows in this folder route each GATT call for its address here. It keeps its settings,
 * computes every answer from them and from what is written to it, and posts every callback on
 * the main looper, as the Bluetooth stack would.
 */
package com.melrelix.beaconplus.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.constants.FrameConstants;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerSource;
import com.melrelix.beaconplus.sdk.utils.AesCipher;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInBeacon {
    private static final Map<String, StandInBeacon> registry = new HashMap<>();

    // Settings.
    public final String address;
    /** The address that the beacon reports in its control read and expects in the auth token. */
    public String identity;
    /** The info service's strings, the firmware revision among them. */
    public final Map<UUID, String> info = new LinkedHashMap<>();
    /** A key of its own instead of the one its firmware selects. */
    public byte[] key;
    public String password;
    public boolean connectable = true;
    public final List<Slot> slots = new ArrayList<>();
    public final Set<FrameType> supportedFrames = EnumSet.of(FrameType.FrameURL, FrameType.FrameiBeacon,
            FrameType.FrameUID, FrameType.FrameTLM, FrameType.FramePIRSensor);
    public final Set<TriggerSource> supportedTriggers = EnumSet.noneOf(TriggerSource.class);
    public boolean pirMotion;
    public int pirCount;
    public final Set<UUID> services = new HashSet<>(Arrays.asList(BleConstants.infoService,
            BleConstants.controlService, FrameConstants.frameService));
    public boolean answers = true;
    /** The status that service discovery ends with. */
    public int discoveryStatus = BluetoothGatt.GATT_SUCCESS;

    // State of the current connection.
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private List<BluetoothGattService> offered = new ArrayList<>();
    private byte[] nonce;
    private byte[] session;
    private boolean notifying;
    private int currentSlot;
    /** The last time written with command 0x0A, in seconds. */
    public int clock;

    public StandInBeacon(String address) {
        this.address = address;
        this.identity = address;
        info.put(BleConstants.manufacturerCharacteristic, "Stand-in Labs");
        info.put(BleConstants.modelCharacteristic, "SB-1");
        info.put(BleConstants.hardwareVersionCharacteristic, "1.2A");
        info.put(BleConstants.serialNumberCharacteristic, "SN0001");
        info.put(BleConstants.firmwareVersionCharacteristic, "2.3.0");
        info.put(BleConstants.softwareVersionCharacteristic, "sw 1.0");
    }

    public static StandInBeacon register(StandInBeacon beacon) {
        registry.put(beacon.address, beacon);
        return beacon;
    }

    public static StandInBeacon at(String address) {
        return registry.get(address);
    }

    public static void clear() {
        registry.clear();
    }

    /** Connects, or says nothing when it does not answer. An unknown address fails at once. */
    static void connect(String address, BluetoothGatt gatt, BluetoothGattCallback callback) {
        StandInBeacon beacon = at(address);
        if (beacon == null) {
            // Android reports a failed direct connection only after its own connect timeout, not
            // at once as here.
            post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
        } else if (beacon.answers) {
            beacon.gatt = gatt;
            beacon.callback = callback;
            beacon.session = null;
            beacon.notifying = false;
            beacon.offered = new ArrayList<>();
            post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        }
    }

    boolean isConnectedTo(BluetoothGatt other) {
        return other != null && gatt == other;
    }

    void discoverServices() {
        offered = buildServices();
        post(() -> callback.onServicesDiscovered(gatt, discoveryStatus));
    }

    List<BluetoothGattService> getServices() {
        return offered;
    }

    void disconnect() {
        drop(BluetoothGatt.GATT_SUCCESS);
    }

    /** Loses the link, as the device or the radio would, reporting the given status. */
    public void drop(int status) {
        BluetoothGatt dropped = gatt;
        BluetoothGattCallback droppedCallback = callback;
        gatt = null;
        session = null;
        post(() -> droppedCallback.onConnectionStateChange(dropped, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    boolean read(BluetoothGattCharacteristic characteristic) {
        byte[] value = valueOf(characteristic.getUuid());
        // Here a value the beacon lacks makes the call return false; on Android, a readable
        // characteristic's read starts and the device's error comes in the read callback.
        if (value == null) {
            return false;
        }
        post(() -> {
            characteristic.setValue(value);
            callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    boolean write(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        int status = BluetoothGatt.GATT_SUCCESS;
        byte[] reply = null;
        if (uuid.equals(BleConstants.controlCharacteristic)) {
            try {
                if (session == null) {
                    authenticate(AesCipher.decrypt(key(), value));
                } else {
                    reply = answer(AesCipher.decrypt(session, value));
                }
            } catch (Exception e) {
                status = BluetoothGatt.GATT_FAILURE;
            }
        } else if (uuid.equals(FrameConstants.slotIndexCharacteristic)) {
            currentSlot = value[0];
        } else if (uuid.equals(FrameConstants.commandCharacteristic)) {
            status = value.length == 0 ? BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH : status;
        } else {
            status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        int writeStatus = status;
        post(() -> callback.onCharacteristicWrite(gatt, characteristic, writeStatus));
        if (reply != null && notifying) {
            byte[] notification = reply;
            post(() -> {
                characteristic.setValue(notification);
                callback.onCharacteristicChanged(gatt, characteristic);
            });
        }
        return true;
    }

    boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        // On Android, onCharacteristicChanged also needs setCharacteristicNotification on the
        // phone; here the descriptor write alone turns notifications on.
        notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        post(() -> callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    private byte[] valueOf(UUID uuid) {
        if (info.containsKey(uuid)) {
            return info.get(uuid).getBytes();
        }
        if (uuid.equals(BleConstants.controlCharacteristic)) {
            // Identity, a fresh nonce, then byte 14 = 0 (flags valid) and the password flag.
            nonce = ByteUtils.randomBytes(8);
            byte[] plain = ByteUtils.concat(ByteUtils.hexToBytes(identity.replace(":", "")), nonce);
            plain = ByteUtils.concat(plain, new byte[]{0x00, (byte) (password != null ? 0x10 : 0x00)});
            try {
                return AesCipher.encrypt(key(), plain);
            } catch (Exception e) {
                return null;
            }
        }
        if (uuid.equals(FrameConstants.featureCharacteristic)) {
            int mask = 0;
            for (FrameType type : supportedFrames) {
                mask |= 1 << type.getCode();
            }
            return new byte[]{(byte) slots.size(), (byte) (mask >> 8), (byte) mask};
        }
        if (currentSlot >= slots.size()) {
            return null;
        }
        Slot slot = slots.get(currentSlot);
        if (uuid.equals(FrameConstants.firstFrameCharacteristic)) {
            return slot.payload;
        } else if (uuid.equals(FrameConstants.secondFrameCharacteristic)) {
            return new byte[]{(byte) slot.txPower};
        } else if (uuid.equals(FrameConstants.thirdFrameCharacteristic)) {
            return new byte[]{(byte) (slot.interval >> 8), (byte) slot.interval};
        } else if (uuid.equals(FrameConstants.frameTypeCharacteristic)) {
            return new byte[]{(byte) slot.type.getCode()};
        }
        return null;
    }

    /** The auth token: identity, the caller's random bytes, two zeros. Its session key follows. */
    private void authenticate(byte[] token) throws Exception {
        if (!ByteUtils.bytesToHex(Arrays.copyOfRange(token, 0, 6)).equalsIgnoreCase(identity.replace(":", ""))) {
            throw new Exception("address mismatch");
        }
        session = ByteUtils.concat(nonce, Arrays.copyOfRange(token, 6, 14));
    }

    /** Answers a decrypted command with its encrypted reply, or null for an unknown one. */
    private byte[] answer(byte[] command) throws Exception {
        byte[] payload = Arrays.copyOfRange(command, 3, command.length);
        byte[] reply;
        switch (command[2]) {
            case 0x0A:
                clock = ByteUtils.fourBytesToInt(payload);
                reply = new byte[]{0x00};
                break;
            case 0x13:
                reply = new byte[]{(byte) (new String(payload).equals(password) ? 0x00 : 0x01)};
                break;
            case 0x16:
                // A status byte, then per slot: 0 when connectable, and the slot number.
                reply = new byte[1 + 2 * slots.size()];
                for (int i = 0; i < slots.size(); i++) {
                    reply[1 + 2 * i] = (byte) (connectable ? 0x00 : 0x01);
                    reply[2 + 2 * i] = (byte) i;
                }
                break;
            case 0x18: {
                Slot slot = slots.get(payload[0]);
                reply = ByteUtils.concat(new byte[]{payload[0], (byte) slot.triggerSource.getValue()},
                        ByteUtils.intToBytes(slot.condition));
                reply = ByteUtils.concat(reply, new byte[]{(byte) slot.triggerInterval, (byte) (slot.triggerInterval >> 8),
                        (byte) slot.triggerTxPower, (byte) (slot.alwaysAdvertising ? 0x00 : 0x01)});
                break;
            }
            case 0x1C: {
                int flags = 0;
                for (TriggerSource source : supportedTriggers) {
                    flags |= 1 << source.getValue();
                }
                reply = new byte[]{(byte) (flags >> 8), (byte) flags};
                break;
            }
            case 0x22:
                reply = new byte[]{(byte) (pirMotion ? 0x01 : 0x00), (byte) (pirCount >> 8), (byte) pirCount};
                break;
            default:
                return null;
        }
        return AesCipher.encrypt(session, ByteUtils.buildCommand(command[2], reply));
    }

    /** Firmware 0.y.z with y <= 9 and z <= 7, or a string without a version, uses the base key. */
    private byte[] key() {
        if (key != null) {
            return key;
        }
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(info.get(BleConstants.firmwareVersionCharacteristic));
        boolean base = !matcher.find() || (Integer.parseInt(matcher.group(1)) == 0
                && Integer.parseInt(matcher.group(2)) <= 9 && Integer.parseInt(matcher.group(3)) <= 7);
        return base ? BleConstants.baseKey : BleConstants.upgradedKey;
    }

    private List<BluetoothGattService> buildServices() {
        List<BluetoothGattService> list = new ArrayList<>();
        if (services.contains(BleConstants.infoService)) {
            list.add(service(BleConstants.infoService, info.keySet().toArray(new UUID[0])));
        }
        if (services.contains(BleConstants.controlService)) {
            BluetoothGattService control = service(BleConstants.controlService, BleConstants.controlCharacteristic);
            control.getCharacteristic(BleConstants.controlCharacteristic).addDescriptor(new BluetoothGattDescriptor(
                    BleConstants.notificationDescriptor, BluetoothGattDescriptor.PERMISSION_WRITE));
            list.add(control);
        }
        if (services.contains(FrameConstants.frameService)) {
            list.add(service(FrameConstants.frameService, FrameConstants.slotIndexCharacteristic,
                    FrameConstants.firstFrameCharacteristic, FrameConstants.secondFrameCharacteristic,
                    FrameConstants.thirdFrameCharacteristic, FrameConstants.frameTypeCharacteristic,
                    FrameConstants.featureCharacteristic, FrameConstants.commandCharacteristic));
        }
        return list;
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(characteristic,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    private static void post(Runnable runnable) {
        // Android runs gatt callbacks on a binder thread when connectGatt gets no Handler, as in
        // the three-argument call shadowed here; this class always posts them to the main looper.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** One advertising slot and its trigger. An interval of 0 turns the slot off. */
    public static class Slot {
        final FrameType type;
        final byte[] payload;
        final int txPower;
        final int interval;
        TriggerSource triggerSource = TriggerSource.TRIGGER_SRC_NONE;
        int condition;
        int triggerInterval;
        int triggerTxPower;
        boolean alwaysAdvertising;

        public Slot(FrameType type, byte[] payload, int txPower, int interval) {
            this.type = type;
            this.payload = payload;
            this.txPower = txPower;
            this.interval = interval;
        }

        public Slot trigger(TriggerSource source, int condition, int advInterval, int txPower, boolean always) {
            this.triggerSource = source;
            this.condition = condition;
            this.triggerInterval = advInterval;
            this.triggerTxPower = txPower;
            this.alwaysAdvertising = always;
            return this;
        }
    }
}
