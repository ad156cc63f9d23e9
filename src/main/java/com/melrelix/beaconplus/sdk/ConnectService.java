/*
 * Bound Android service that runs a staged connection to a beacon over GATT. It connects,
 * discovers services, reads device info, validates the device with an encrypted token exchange,
 * optionally checks a password and syncs the clock. It then reads the connectable flag, the
 * feature, the frame slots, the triggers and sensor data before reporting completion. Each stage
 * sets the integer state, reports a ConnectEvent to the listener and arms a timeout Runnable on
 * the shared handler, and the reply that ends a stage removes that timeout and starts the next, so
 * the stages run in a fixed order. Replies arrive through gattCallback, as plain reads in
 * onCharacteristicRead and as encrypted control notifications in onCharacteristicChanged, which
 * dispatches on the command byte at index 2. Fields hold a single current connection, listener,
 * firmware version and frame buffer, and failure, disconnect or an explicit disconnect cancels the
 * pending stage timeouts.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.melrelix.beaconplus.sdk.callbacks.CommandCallback;
import com.melrelix.beaconplus.sdk.callbacks.ConnectionListener;
import com.melrelix.beaconplus.sdk.callbacks.DataCallback;
import com.melrelix.beaconplus.sdk.callbacks.OtaScanListener;
import com.melrelix.beaconplus.sdk.callbacks.PasswordCallback;
import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.constants.FrameConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectEvent;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionState;
import com.melrelix.beaconplus.sdk.enums.FirmwareVersion;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerSource;
import com.melrelix.beaconplus.sdk.errors.BleError;
import com.melrelix.beaconplus.sdk.frames.AccSensorFrame;
import com.melrelix.beaconplus.sdk.frames.BaseFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceSensorFrame;
import com.melrelix.beaconplus.sdk.frames.HtSensorFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightSensorFrame;
import com.melrelix.beaconplus.sdk.frames.PirSensorFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.gatt.GattCallback;
import com.melrelix.beaconplus.sdk.gatt.GattManager;
import com.melrelix.beaconplus.sdk.model.PirSensorData;
import com.melrelix.beaconplus.sdk.model.TriggerData;
import com.melrelix.beaconplus.sdk.utils.AesCipher;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;
import com.melrelix.beaconplus.sdk.utils.FrameTypes;
import com.melrelix.beaconplus.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectService extends Service {

    /**
     * Stage timeouts in milliseconds, each passed to handler.postDelayed when its stage starts;
     * for example connectTimeout of 10000 makes the connect timeout task fire ten seconds after
     * connect arms it. They are static, so every instance shares them.
     */
    private static int connectTimeout = 10000;
    private static int readInfoTimeout = 5000;
    private static int validateTimeout = 10000;
    private static int passwordTimeout = 20000;
    private static int syncTimeTimeout = 5000;
    private static int readConnectableTimeout = 5000;
    private static int readFeatureTimeout = 5000;
    private static int readFramesTimeout = 10000;
    private static int readTriggersTimeout = 5000;
    private static int readSensorsTimeout = 5000;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates the
     * service. Every timeout, the delayed connection-state handling, the validation read and the
     * frame read queue run through it, and onDestroy clears all of them.
     */
    public Handler handler = new Handler();
    /**
     * Current target device and its data holder, replaced by connect and read by the timeout tasks
     * and every callback below for the device address, the token and where results are stored.
     */
    private ConnectionParams connection = new ConnectionParams();
    /**
     * Slot chosen by the last successful write to the slot index characteristic. It is null until
     * the first such write, and storeFrameValue refuses to store while it is null.
     */
    private Integer currentFrameIndex;
    /**
     * Per-slot buffers indexed [slot][part]: parts 0 to 2 come from the first, second and third
     * frame characteristics and part 3 from the frame type characteristic. startReadingFrames
     * allocates them.
     */
    private byte[][][] frameData;
    /**
     * Slot count copied from the device info each time a frame type read arrives; the slot
     * frameCount - 1 is the one whose type ends the frames stage.
     */
    private int frameCount;
    private GattManager gattManager;
    /**
     * Connection stage, compared with the constants below. The positive values rise in the order
     * the stages run, which lets onConnectionStateChange ignore a repeated connected event once
     * state is past stateConnecting. 0 means idle, and the negative values mark failure and
     * disconnect.
     */
    private int state = 0;

    private int stateConnecting = 1;

    private int stateConnected = 2;

    private int stateReadingInfo = 3;

    private int stateValidating = 4;

    private int statePasswordValidating = 5;

    private int stateSyncingTime = 6;

    private int stateReadingConnectable = 7;

    private int stateReadingFeature = 8;

    private int stateReadingFrames = 9;

    private int stateReadingTriggers = 10;

    private int stateWaitingSensors = 11;

    private int stateCompleted = 12;

    private int stateConnectFailed = -1;

    private int stateDisconnected = -2;

    /**
     * Receives stage events and errors. It is set by connect, and the callbacks check it for null
     * before each call.
     */
    private ConnectionListener listener;
    /**
     * Password requirement taken from the validation reply. connect clears it, and the feature
     * stage copies it into DeviceInfo.
     */
    private boolean passwordEnabled;
    /**
     * Result of the 0x16 reply, copied into DeviceInfo as CONNECTABLE_YES or CONNECTABLE_NO.
     */
    private boolean connectable;
    /**
     * Records the MAC of each connect request that is accepted, mapped to stateConnecting.
     */
    private HashMap<String, Integer> connectingDevices = new HashMap<>();
    /**
     * Set from the firmware version string. It picks the key for the validation read and, once the
     * auth token write succeeds, whether the password step runs and whether the trigger stage can
     * run.
     */
    private FirmwareVersion firmwareVersion = FirmwareVersion.UNDEFIND;
    /**
     * Connect stage timeout, removed by the first connection state change. Like the other timeout
     * tasks below, it reports BleError 600001 with the stage name and disconnects the MAC of the
     * current connection; removeStageTimeouts cancels the stage ones.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "Connecting Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed after service discovery; only the manufacturer characteristic read removes it.
     */
    private Runnable readInfoTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "ReadingInfo Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed when the firmware version read starts validation; removed when the auth token write
     * succeeds.
     */
    private Runnable validateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "DeviceValidate Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed before each clock sync request; removed by the 0x0A notification.
     */
    private Runnable syncTimeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "Synchronize Time Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed when the 0x16 request is sent; removed by the 0x16 notification.
     */
    private Runnable readConnectableTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "ReadConnectable Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed before the feature read; removed when the feature characteristic arrives.
     */
    private Runnable readFeatureTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "ReadFeature Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed after the feature read; removed once the frame type of the last slot arrives while
     * state is stateReadingFrames.
     */
    private Runnable readFramesTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "Read Frames Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed when the per-slot trigger requests go out; removed by the 0x18 notification for the
     * last slot.
     */
    private Runnable readTriggersTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "Read Triggers Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed when the password step starts; removed by any 0x13 notification, pass or fail.
     */
    private Runnable passwordTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "Password Validate Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Armed before sensor data is requested; removed by the 0x22 notification, or by
     * requestSensorData when nothing is requested.
     */
    private Runnable readSensorsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(new BleError(600001L, "Read Sensors Timeout"));
            }
            gattManager.disconnect(connection.device.getMacAddress());
        }
    };
    /**
     * Receives the GATT events of the managed connection and drives the stages. Writes confirm
     * commands, reads deliver info, validation and frame data, and notifications on the control
     * characteristic carry encrypted command replies.
     */
    private GattCallback gattCallback = new GattCallback() {

        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {

        }

        // Confirms writes. On success, a control write during validation means the auth token was
        // accepted, and later control writes go to the data callback. A slot index write selects
        // the slot for the frame reads that follow, and a command characteristic write is reported
        // to the command callback. Failed writes are reported only once the connection has
        // completed; during the stages they are left to the running timeout.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            Logger.log("CharacteristicWrite");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BleConstants.controlCharacteristic)) {
                    // While validating, the write confirmed here is the auth token sent by
                    // sendAuthToken.
                    if (state == stateValidating) {
                        handler.removeCallbacks(validateTimeoutTask);
                        // sendEncrypted writes through the gatt stored here, so no encrypted
                        // command can go out before this point.
                        connection.deviceData.setGatt(gatt);

                        final byte[] token = connection.deviceData.getToken();
                        connection.deviceData.setConnectionState(ConnectionState.ConnectionStateConnected);
                        // Seconds since the epoch, truncated: 12345678 ms becomes 12345, which
                        // intToBytes turns into four bytes for the clock sync command.
                        final int currentTimeStamp = (int) (System.currentTimeMillis() / 1000);
                        // VERSIONBASE always goes straight to clock sync. The other known versions
                        // ask for a password only when the validation reply enabled it, and
                        // UNDEFIND, the initial value, fails the connection.
                        switch (firmwareVersion) {
                            case VERSIONBASE:
                                if (listener != null) {
                                    listener.onChangeState(ConnectEvent.SYNCHRONIZINGTIME, null);
                                }


                                state = stateSyncingTime;
                                handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
                                sendDeviceSettingsRequest(ByteUtils.intToBytes(currentTimeStamp));
                                break;
                            case VERSION2_0_0:
                            case VERSION0_9_8:
                            case VERSION2_2_60:
                            case VERSION0_9_9:
                            case VERSIONMAX:
                                if (passwordEnabled) {
                                    // The password timeout is armed even without a listener, but
                                    // state switches and a password can be asked for only when a
                                    // listener exists to supply it.
                                    handler.postDelayed(passwordTimeoutTask, passwordTimeout);
                                    if (listener != null) {
                                        state = statePasswordValidating;
                                        listener.onChangeState(ConnectEvent.PASSWORDVALIDATING, new PasswordCallback() {
                                            @Override
                                            public void onPassword(String password) {
                                                // Command 0x13 carries the trimmed password bytes,
                                                // encrypted with the connection token; the result
                                                // comes back as a 0x13 notification. If encryption
                                                // throws, nothing is written and the password
                                                // timeout ends the stage.
                                                byte[] command = ByteUtils.buildCommand((byte) 0x13, password.trim().getBytes());
                                                try {
                                                    final byte[] pass = AesCipher.encrypt(token, command);
                                                    gattManager.write(gatt.getDevice().getAddress(), BleConstants.controlService, BleConstants.controlCharacteristic, pass);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }

                                } else {
                                    if (listener != null) {
                                        listener.onChangeState(ConnectEvent.SYNCHRONIZINGTIME, null);
                                    }

                                    state = stateSyncingTime;
                                    handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
                                    sendDeviceSettingsRequest(ByteUtils.intToBytes(currentTimeStamp));
                                }
                                break;
                            case UNDEFIND:
                                onConnectFailed(gatt.getDevice().getAddress());

                                gattManager.disconnect(gatt.getDevice().getAddress());
                                break;
                        }


                    } else if (state == stateWaitingSensors) {

                    } else {
                        // Outside validation, a successful control write reports true to the data
                        // callback of the device data.
                        DataCallback writeCallback = connection.deviceData.getDataCallback();
                        if (writeCallback != null) {
                            writeCallback.onWrite(true);
                        }
                    }

                    // frame slot index
                } else if (characteristic.getUuid().equals(FrameConstants.slotIndexCharacteristic)) {
                    // Reads the written slot byte back as an unsigned value, so slot 200 stays
                    // 200; the four frame reads that follow are stored under this index.
                    currentFrameIndex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);


                } else if (characteristic.getUuid().equals(FrameConstants.frameTypeCharacteristic) || characteristic.getUuid().equals(FrameConstants.thirdFrameCharacteristic)) {
                    // nothing to do
                } else if (characteristic.getUuid().equals(FrameConstants.commandCharacteristic)) {
                    // A missing command callback ends handling without reporting.
                    CommandCallback writeCommand = connection.deviceData.getCommandCallback();
                    if (writeCommand == null) {
                        return;
                    }
                    writeCommand.onResult(true, null);
                }

            } else {
                // Failures before completion are not reported here; the timeout of the running
                // stage ends the attempt instead.
                if (state != stateCompleted) {
                    return;
                }
                if (characteristic.getUuid().equals(BleConstants.controlCharacteristic)) {
                    DataCallback writeCallback = connection.deviceData.getDataCallback();
                    if (writeCallback != null) {
                        writeCallback.onWrite(false);
                    }
                } else if (characteristic.getUuid().equals(FrameConstants.commandCharacteristic)) {
                    CommandCallback writeCommand = connection.deviceData.getCommandCallback();
                    if (writeCommand == null) {
                        return;
                    }
                    writeCommand.onResult(false, null);
                }

            }
        }


        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {

        }

        // Handles notifications, which only the control characteristic has enabled here, decrypted
        // with the connection token. The byte at index 2 picks the reply: 0x13 password, 0x0A
        // clock sync, 0x16 connectable, 0x18 one slot's trigger, 0x1C supported trigger flags and
        // 0x22 PIR data. After the switch, every decrypted notification, whatever its command, is
        // also passed to the data callback. Any exception, from decryption or from a reply too
        // short for the indexes it uses, is caught and disables the sensor holder.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.logTagged("tag", "CharacteristicChanged");
            byte[] value = characteristic.getValue();
            byte[] token = connection.deviceData.getToken();


            try {
                byte[] data = AesCipher.decrypt(token, value);

                switch (data[2]) {

                    case 0x13: {
                        handler.removeCallbacks(passwordTimeoutTask);

                        if (data[3] == 0x00) { //当connectEvent is password validating时，密码验证通过，则同步设备时间

                            if (state == statePasswordValidating) {
                                if (listener != null) {
                                    listener.onChangeState(ConnectEvent.SYNCHRONIZINGTIME, null);
                                }

                                state = stateSyncingTime;
                                handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
                                int currentTimestamp = (int) (System.currentTimeMillis() / 1000);
                                sendDeviceSettingsRequest(ByteUtils.intToBytes(currentTimestamp));

                            } else {

                                // A successful 0x13 reply outside the password stage goes to the
                                // command callback instead of moving the stages on.
                                CommandCallback writeCommand = connection.deviceData.getCommandCallback();
                                if (writeCommand != null) {
                                    writeCommand.onResult(true, null);
                                }

                            }


                        } else {
                            // A failed password during the stage reports error 62003 to the
                            // listener and sends no new request; the password timeout was already
                            // removed above.
                            if (state == statePasswordValidating) {
                                if (listener != null) {
                                    listener.onError(new BleError(62003L, "Failed"));
                                }
                            } else {
                                // Outside the stage, the failure goes to the command callback as
                                // error 62009.
                                CommandCallback writeCommand = connection.deviceData.getCommandCallback();
                                if (writeCommand != null) {
                                    writeCommand.onResult(false, new BleError(62009L, "Failed"));
                                }

                            }

                        }

                    }
                    break;
                    case 0x0A: {
                        // Any 0x0A reply, whatever the state, is taken as the end of clock sync
                        // and starts the connectable stage.
                        handler.removeCallbacks(syncTimeTimeoutTask);

                        if (listener != null) {
                            listener.onChangeState(ConnectEvent.READINGCONNECTABLE, null);
                        }
                        state = stateReadingConnectable;
                        handler.postDelayed(readConnectableTimeoutTask, readConnectableTimeout);
                        requestConnectable();
                    }
                    break;
                    case 0x16: { // connectable
                        handler.removeCallbacks(readConnectableTimeoutTask);

                        // Scans every second byte from index 4, stopping before the last byte, and
                        // any zero marks the device connectable. For a 10-byte reply the loop runs
                        // while i < 9, so it checks indexes 4, 6 and 8.
                        boolean connect = false;
                        for (int i = 4; i < data.length - 1; i += 2) {
                            if (data[i] == 0x00) {
                                connect = true;
                                break;
                            }
                        }
                        connectable = connect;

                        // The flag is stored in every case, but only a reply during the
                        // connectable stage starts the feature stage; a later 0x16 reply just
                        // updates the flag.
                        if (state == stateReadingConnectable) {
                            state = stateReadingFeature;
                            if (listener != null) {
                                listener.onChangeState(ConnectEvent.READINGFEATURE, null);
                            }

                            handler.postDelayed(readFeatureTimeoutTask, readFeatureTimeout);

                            readDeviceFeature(gatt);
                        }


                    }
                    break;
                    case 0x18: { // trigger
                        // One reply per slot, each answering a 0x18 request from
                        // requestFrameDetails. data[3] is the slot and data[4] the source code,
                        // and a source code with no case below leaves the source unset.
                        TriggerData trigger = new TriggerData();
                        trigger.setSlotNumber(data[3]);
                        switch (data[4]) {
                            case 0x00: {
                                trigger.setTriggerSource(TriggerSource.MOTION_DETECT);
                            }
                            break;
                            case 0x01: {
                                trigger.setTriggerSource(TriggerSource.TEMPERATURE_ABOVE_ALARM);
                            }
                            break;
                            case 0x02: {
                                trigger.setTriggerSource(TriggerSource.TEMPERATURE_BELOW_ALARM);
                            }
                            break;
                            case 0x03: {
                                trigger.setTriggerSource(TriggerSource.HUMIDITY_ABOVE_ALRM);
                            }
                            break;
                            case 0x04: {
                                trigger.setTriggerSource(TriggerSource.HUMIDITY_BELOW_ALRM);
                            }
                            break;
                            case 0x05: {
                                trigger.setTriggerSource(TriggerSource.LIGHT_ABOVE_ALRM);
                            }
                            break;
                            case 0x06: {
                                trigger.setTriggerSource(TriggerSource.BTN_PUSH_EVT);
                            }
                            break;
                            case 0x07: {
                                trigger.setTriggerSource(TriggerSource.BTN_RELEASE_EVT);
                            }
                            break;
                            case 0x08: {
                                trigger.setTriggerSource(TriggerSource.BTN_STAP_EVT);
                            }
                            break;
                            case 0x09: {
                                trigger.setTriggerSource(TriggerSource.BTN_DTAP_EVT);
                            }
                            break;
                            case 0x0a: {
                                trigger.setTriggerSource(TriggerSource.BTN_TTAP_EVT);
                            }
                            break;
                            case 0x0b: {
                                trigger.setTriggerSource(TriggerSource.LIGHT_BELOW_ALARM);
                            }
                            break;
                            case 0x0c: {
                                trigger.setTriggerSource(TriggerSource.FORCE_ABOVE_ALRM);
                            }
                            break;
                            case 0x0d: {
                                trigger.setTriggerSource(TriggerSource.FORCE_BELOW_ALRM);
                            }
                            break;
                            case 0x0e: {
                                trigger.setTriggerSource(TriggerSource.PIR_DETECT);
                            }
                            break;
                            case (byte) 0xff: {
                                trigger.setTriggerSource(TriggerSource.TRIGGER_SRC_NONE);
                            }
                            break;
                            default:
                                break;
                        }
                        // The condition is read from bytes 5 to 8 as one four-byte integer.
                        trigger.setCondition(ByteUtils.fourBytesToInt(Arrays.copyOfRange(data, 5, 9)));

                        // deviceInfo is created by the feature stage, which always runs before the
                        // trigger requests go out, so it is set here.
                        if (connection.deviceData.deviceInfo.getFirmwareVersion().getCode() > FirmwareVersion.VERSION2_0_0.getCode()) {

                            // Little-endian advertising interval, e.g. data[9] = 0x40 and data[10]
                            // = 0x06 give 0x0640 = 1600. These fields are read only when the
                            // firmware is above VERSION2_0_0.
                            trigger.setAdvInterval((short) ((data[9] & 0x00ff) | ((data[10] & 0x00ff) << 8)));
                            // The tx power byte is stored as a signed value.
                            trigger.setTxPower(data[11]);

                            // Zero means always advertising, and any other value clears it.
                            if (data[12] == 0x00) {
                                trigger.setAlwaysAdvertising(true);
                            } else {
                                trigger.setAlwaysAdvertising(false);
                            }
                        }

                        // Triggers are appended in arrival order; connect clears the list before
                        // each attempt.
                        connection.deviceData.triggers.add(trigger);
                        // The stage ends when the reply for slot slotCount - 1 arrives. With 3
                        // slots, the reply for slot 2 gives nextSlot 3 and starts the sensors
                        // stage; earlier replies only add their trigger.
                        int nextSlot = data[3] + 1;


                        int slotCount = connection.deviceData.deviceInfo.getSlotCount();

                        if (nextSlot == slotCount) {
                            handler.removeCallbacks(readTriggersTimeoutTask);

                            if (listener != null) {
                                listener.onChangeState(ConnectEvent.READINGSENSORS, null);
                            }

                            handler.postDelayed(readSensorsTimeoutTask, readSensorsTimeout);

                            requestSensorData();
                        }

                    }
                    break;
                    case 0x1C: {
                        // data[3] holds flags for source values 8 to 15 and data[4] for values 0
                        // to 7. The supported list this fills decides, once the frames are read,
                        // whether the trigger stage runs.
                        parseTriggerFlags(data[3], data[4]);

                    }
                    break;
                    case 0x22: {
                        Logger.log("GET_PIR_DATA");
                        handler.removeCallbacks(readSensorsTimeoutTask);
                        // Motion count comes from bytes 4 and 5, and data[3] equal to 1 means
                        // motion is detected. The data is stored under the PIR frame type name,
                        // and the reply ends the connection as completed.
                        int motionCount = ByteUtils.twoBytesToInt(Arrays.copyOfRange(data, 4, 6));
                        boolean isMotion = data[3] == 0x01;
                        PirSensorData pirSensorData = new PirSensorData();
                        pirSensorData.setMotionCount(motionCount);
                        pirSensorData.setMotionDetected(isMotion);

                        connection.deviceData.getSensorHolder().getSensorMap().put(FrameType.FramePIRSensor.name(), pirSensorData);

                        if (listener != null) {
                            listener.onChangeState(ConnectEvent.COMPLETED, null);
                        }
                        state = stateCompleted;

                    }
                    break;
                    default:
                        break;
                }

                // Runs for every decrypted notification, the stage replies above included.
                DataCallback dataCallback = connection.deviceData.getDataCallback();
                if (dataCallback != null) {
                    Logger.log(ByteUtils.bytesToHex(data));
                    dataCallback.onData(data);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failed decryption or a short reply disables the sensor holder; stage timeouts
                // still run and end the attempt if their reply never arrives.
                connection.deviceData.getSensorHolder().setEnabled(false);
            }
        }

        // Adds each TriggerSource whose value matches a set flag bit to
        // deviceInfo.supportedTriggers. deviceInfo exists by then, because the 0x1C request goes
        // out only after the feature read creates it.
        private void parseTriggerFlags(byte typeFlag0, byte typeFlag1) {

            // Bit i of typeFlag0 maps to the trigger source with value i + 8, and bit i of
            // typeFlag1 to value i. All eight bits are checked, as a flag byte with bit 7 set is
            // negative. For example, typeFlag1 = 0x05 gives values 0 and 2.
            for (int i = 0; i < 8; i++) {
                byte bit = (byte) (0x01 << i);
                if ((bit & typeFlag0) != 0) {
                    // Every source whose value matches the bit is added, not just the first.
                    for (TriggerSource source : TriggerSource.values()) {
                        if (source.getValue() == (i + 8)) {
                            Logger.log("value" + source);
                            connection.deviceData.deviceInfo.supportedTriggers.add(source);
                        }
                    }
                }
            }
            for (int i = 0; i < 8; i++) {
                byte bit = (byte) (0x01 << i);
                if ((bit & typeFlag1) != 0) {
                    for (TriggerSource source : TriggerSource.values()) {
                        if (source.getValue() == (i)) {
                            connection.deviceData.deviceInfo.supportedTriggers.add(source);
                        }
                    }
                }
            }
        }

        // Handles link changes 200 ms later on the handler, under a lock on the class object.
        // Every outcome removes the connect timeout. A connected event starts service discovery
        // only from idle, connecting or a negative state. A disconnect reports through
        // onDisconnected and releases the gatt, and a non-success status fails the connection,
        // releases the gatt and asks the manager to disconnect.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (ConnectService.class) {
                        handler.removeCallbacks(connectTimeoutTask);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                Logger.log("STATE_CONNECTED");

                                // A repeated connected event after the stages have begun is
                                // ignored, so discovery starts only once per attempt.
                                if (ConnectService.this.state > stateConnecting) {
                                    return;
                                }
                                ConnectService.this.state = stateConnected;
                                if (listener != null) {
                                    listener.onChangeState(ConnectEvent.CONNECTED, null);
                                }

                                gatt.discoverServices();

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Logger.log("STATE_DISCONNECTED");

                                onDisconnected(gatt.getDevice().getAddress());
                                ByteUtils.releaseGatt(gatt);
                            }

                        } else { // connection failed

                            Logger.log("STATE_CONNECTFAILED" + newState + status);
                            onConnectFailed(gatt.getDevice().getAddress());
                            ByteUtils.releaseGatt(gatt);
                            gattManager.disconnect(gatt.getDevice().getAddress());
                        }
                    }
                }
            }, 200);
        }

        // Handles each read result by UUID. The control characteristic carries the encrypted
        // validation reply and the info service characteristics fill infoMap. The firmware version
        // picks the key and starts validation, the feature starts the frames stage, and the frame
        // characteristics fill frameData until the type of the last slot completes the frame list.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.logTagged("tag", "CharacteristicRead");
            final byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                Logger.logTagged(characteristic.getUuid().toString(), ByteUtils.bytesToHex(value));
            }

            if (characteristic.getUuid().equals(BleConstants.controlCharacteristic)) {

                try {
                    // Decrypted with the key the firmware version read chose, so this read has to
                    // follow that one; a decryption error lands in the catch below and fails the
                    // connection.
                    final byte[] decrypted = AesCipher.decrypt(BleConstants.currentKey, value);

                    // At least 16 bytes are needed for the address check, the MAC bytes 6 to 13
                    // and the flag bytes 14 and 15.
                    if (decrypted.length < 16) {

                        onConnectFailed(gatt.getDevice().getAddress());
                        gattManager.disconnect(gatt.getDevice().getAddress());

                    } else {

                        byte[] mac = Arrays.copyOfRange(decrypted, 6, 14);
                        String decryptedHex = ByteUtils.bytesToHex(decrypted);
                        Logger.log(decryptedHex);
                        String address = gatt.getDevice().getAddress();

                        // The first 6 decrypted bytes, as 12 hex characters, must equal the device
                        // address with colons removed, ignoring case: address AA:BB:CC:DD:EE:FF
                        // needs a reply starting with aabbccddeeff.
                        if (!address.toLowerCase().replaceAll(":", "").
                                equals(decryptedHex.substring(0, 12).toLowerCase())) {

                            onConnectFailed(gatt.getDevice().getAddress());
                            gattManager.disconnect(gatt.getDevice().getAddress());
                            return;
                        }

                        // Bytes 6 to 13, eight bytes in all, are stored as the MAC of the device
                        // data.
                        connection.deviceData.setMac(mac);

                        // The password flag is updated only when byte 14 is zero. Otherwise it
                        // stays false, as connect cleared it.
                        if (decrypted[14] == 0x00) {
                            // Bit 0x10 of byte 15 decides the flag: 0x13 gives true and 0x03 gives
                            // false.
                            if ((decrypted[15] & 0x10) != 0x00) {
                                passwordEnabled = true;
                            } else {
                                passwordEnabled = false;
                            }
                        }


                        if (listener != null) {
                            listener.onChangeState(ConnectEvent.DEVICEVALIDATING, null);
                        }

                        // Answers the validation reply with the auth token; the confirmation of
                        // that write moves the stages on in onCharacteristicWrite.
                        sendAuthToken(gatt);

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    onConnectFailed(gatt.getDevice().getAddress());
                    gattManager.disconnect(gatt.getDevice().getAddress());
                }

            } else if (characteristic.getUuid().equals(BleConstants.manufacturerCharacteristic)) {

                // Only this read clears the info timeout, even while the other info reads are
                // still pending.
                handler.removeCallbacks(readInfoTimeoutTask);

                connection.deviceData.infoMap.put(BleConstants.manufacturerKey, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(BleConstants.modelCharacteristic)) {


                connection.deviceData.infoMap.put(BleConstants.modelKey, characteristic.getStringValue(0));


            } else if (characteristic.getUuid().equals(BleConstants.hardwareVersionCharacteristic)) {


                String hwVersion = characteristic.getStringValue(0);
                if (hwVersion != null && hwVersion.length() > 0) {
                    // Drops the last character before storing, so a value of 1.2x is stored as
                    // 1.2; a null or empty value stores nothing.
                    connection.deviceData.infoMap.put(BleConstants.hardwareVersionKey, hwVersion.substring(0, hwVersion.length() - 1));
                }

            } else if (characteristic.getUuid().equals(BleConstants.serialNumberCharacteristic)) {


                connection.deviceData.infoMap.put(BleConstants.serialNumberKey, characteristic.getStringValue(0));


            } else if (characteristic.getUuid().equals(BleConstants.firmwareVersionCharacteristic)) {


                // Picks the firmware generation and key from the first x.y.z number in the string.
                // Traced: 0.9.5 gives VERSIONBASE, 0.9.8 gives VERSION0_9_8, 1.2.3 gives
                // VERSION0_9_9, 1.5.0 gives VERSION2_2_60, 2.1.30 gives VERSION2_0_0, and 3.0.0
                // falls to the last branch, VERSION2_2_60. A string with no such number gives
                // VERSIONBASE. Only VERSIONBASE uses baseKey, and currentKey is static in
                // BleConstants, so the choice also holds for sendAuthToken.
                String fwVersion = characteristic.getStringValue(0);
                connection.deviceData.infoMap.put(BleConstants.firmwareVersionKey, fwVersion);
                Pattern versionPattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
                Matcher matcher = versionPattern.matcher(fwVersion);
                if (matcher.find()) {
                    String versionNumber = matcher.group(0);

                    Logger.logTagged("data", versionNumber);
                    String[] versions = versionNumber.split("\\.");
                    if ((Integer.parseInt(versions[0]) == 0 && Integer.parseInt(versions[1]) <= 9
                            && Integer.parseInt(versions[2]) <= 7)) {
                        firmwareVersion = FirmwareVersion.VERSIONBASE;
                        BleConstants.currentKey = BleConstants.baseKey;
                    } else if ((Integer.parseInt(versions[0]) == 0 &&
                            Integer.parseInt(versions[1]) == 9 &&
                            Integer.parseInt(versions[2]) == 8)) {
                        firmwareVersion = FirmwareVersion.VERSION0_9_8;
                        BleConstants.currentKey = BleConstants.upgradedKey;

                    } else if (Integer.parseInt(versions[0]) <= 1 && Integer.parseInt(versions[1]) < 3) {
                        firmwareVersion = FirmwareVersion.VERSION0_9_9;
                        BleConstants.currentKey = BleConstants.upgradedKey;

                    } else if (Integer.parseInt(versions[0]) == 1 && Integer.parseInt(versions[1]) <= 99) {
                        firmwareVersion = FirmwareVersion.VERSION2_2_60;
                        BleConstants.currentKey = BleConstants.upgradedKey;

                    } else if (Integer.parseInt(versions[0]) == 2 && Integer.parseInt(versions[1]) <= 2 &&
                            Integer.parseInt(versions[2]) < 60) {
                        firmwareVersion = FirmwareVersion.VERSION2_0_0;
                        BleConstants.currentKey = BleConstants.upgradedKey;
                    } else {
                        firmwareVersion = FirmwareVersion.VERSION2_2_60;
                        BleConstants.currentKey = BleConstants.upgradedKey;
                    }


                } else {
                    firmwareVersion = FirmwareVersion.VERSIONBASE;
                    BleConstants.currentKey = BleConstants.baseKey;
                }


                // Validation starts only once the version, and so the key, is known: the timeout
                // is armed now, and the posted task sets stateValidating and reads the control
                // characteristic.
                handler.postDelayed(validateTimeoutTask, validateTimeout);


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        state = stateValidating;
                        gattManager.read(gatt.getDevice().getAddress(), BleConstants.controlService, BleConstants.controlCharacteristic);
                    }
                });

            } else if (characteristic.getUuid().equals(BleConstants.softwareVersionCharacteristic)) {


                connection.deviceData.infoMap.put(BleConstants.softwareVersionKey, characteristic.getStringValue(0));


            } else if (characteristic.getUuid().equals(FrameConstants.featureCharacteristic)) {
                // Builds DeviceInfo from the password and connectable flags gathered earlier, the
                // firmware version and the raw feature bytes; the later stages read the slot
                // count, supported frames and supported triggers from it.
                handler.removeCallbacks(readFeatureTimeoutTask);
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setPasswordRequired(passwordEnabled);
                deviceInfo.setConnectable(connectable ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO);
                deviceInfo.setFirmwareVersion(firmwareVersion);
                deviceInfo.setFeature(characteristic.getValue());

                connection.deviceData.deviceInfo = deviceInfo;
                // start to read frames and triggers
                requestTriggerSettings();
                if (listener != null) {
                    listener.onChangeState(ConnectEvent.READINGFRAMES, null);
                }
                state = stateReadingFrames;
                handler.postDelayed(readFramesTimeoutTask, readFramesTimeout);

                // Queues the slot reads. The 0x1C trigger flags request sent just above must be
                // answered before the type of the last slot arrives, or the trigger stage is
                // skipped.
                startReadingFrames(gatt);
            } else if (characteristic.getUuid().equals(FrameConstants.firstFrameCharacteristic)) {


                // Each frame part is stored under currentFrameIndex; a read with no slot selected,
                // or with the slot out of range, is dropped.
                storeFrameValue(0, characteristic.getValue());

            } else if (characteristic.getUuid().equals(FrameConstants.secondFrameCharacteristic)) {


                storeFrameValue(1, characteristic.getValue());

            } else if (characteristic.getUuid().equals(FrameConstants.thirdFrameCharacteristic)) {


                storeFrameValue(2, characteristic.getValue());

            } else if (characteristic.getUuid().equals(FrameConstants.frameTypeCharacteristic)) {
                // The type read is the last of a slot's four reads, so a stored type marks the
                // slot done. A false return also keeps a null currentFrameIndex out of the
                // comparison below.
                if (!storeFrameValue(3, characteristic.getValue())) {
                    return;
                }

                // The same slot count startReadingFrames used to size frameData.
                frameCount = connection.deviceData.deviceInfo.getSlotCount();
                // finally
                if ((currentFrameIndex == (frameCount - 1)) && (state == stateReadingFrames)) {
                    handler.removeCallbacks(readFramesTimeoutTask);
                    // A slot missing any part, of a type the device does not list as supported, or
                    // whose third part reads as integer zero becomes a BaseFrame of type
                    // FrameNone. Every other slot is parsed by the frame class for its type, and a
                    // type with no case below adds nothing for that slot.
                    ArrayList<BaseFrame> frames = new ArrayList<>();
                    for (int i = 0; i < frameCount && i < frameData.length; i++) {
                        byte[][] parts = frameData[i];
                        FrameType type;
                        if (parts[0] == null || parts[1] == null || parts[2] == null || parts[3] == null) {
                            type = FrameType.FrameUnknown;
                        } else {
                            type = FrameTypes.parse(parts[3]);

                            if (!connection.deviceData.deviceInfo.getSupportedFrames().contains(type)) {

                                type = FrameType.FrameUnknown;
                            }
                            // 当为空帧，也认为是未知帧
                            if (ByteUtils.bytesToInt(parts[2]) == 0) {
                                type = FrameType.FrameUnknown;

                            }
                        }

                        BaseFrame frame;
                        switch (type) {

                            case FrameURL:
                                frame = new UrlFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameiBeacon:
                                frame = new IBeaconFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameUID:
                                frame = new UidFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameTLM:
                                frame = new TlmFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameDeviceInfo:
                                frame = new DeviceInfoFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameHTSensor:
                                frame = new HtSensorFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameAccSensor:
                                frame = new AccSensorFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FramePIRSensor:
                                frame = new PirSensorFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameLightSensor:
                                frame = new LightSensorFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameForceSensor:
                                frame = new ForceSensorFrame();
                                frame.setSlot(i);
                                frame.parse(parts);
                                frames.add(frame);
                                break;
                            case FrameUnknown:
                                // Unknown slots keep their slot number but are not parsed.
                                frame = new BaseFrame();

                                frame.setSlot(i);
                                frame.setFrameType(FrameType.FrameNone);


                                frames.add(frame);
                                break;


                        }
                    }
                    // Replaces the frame list that connect cleared.
                    connection.deviceData.frames = frames;

                    // Triggers are read only when the firmware is at least VERSION2_0_0 and the
                    // device reported at least one supported trigger. Otherwise the connection
                    // completes here.
                    if (firmwareVersion.getCode() >= FirmwareVersion.VERSION2_0_0.getCode() && connection.deviceData.deviceInfo.supportedTriggers.size() > 0) {
                        // read triggers;
                        if (listener != null) {
                            listener.onChangeState(ConnectEvent.READINGTRIGGERS, null);
                        }
                        state = stateReadingTriggers;
                        handler.postDelayed(readTriggersTimeoutTask, readTriggersTimeout);

                        // Sends one 0x18 request per slot; the reply for the last slot ends this
                        // stage.
                        requestFrameDetails();
                    } else {
                        if (listener != null) {
                            listener.onChangeState(ConnectEvent.COMPLETED, null);
                        }

                        state = stateCompleted;
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {


        }

        // Continues on the handler. The device must offer both the info and the control service.
        // The control characteristic then gets notifications enabled, locally and through its
        // descriptor, so replies to encrypted commands can arrive, and every info characteristic
        // is read. Failed discovery, a null service list, a wrong service count or a missing
        // control characteristic fails the connection and disconnects.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        int count = 0;
                        List<BluetoothGattService> list = gatt.getServices();
                        if (list != null) {
                            for (BluetoothGattService service : list) {
                                if (service.getUuid().equals(BleConstants.infoService)) {
                                    count += 1;
                                }

                                if (service.getUuid().equals(BleConstants.controlService)) {
                                    count += 1;
                                }
                            }

                            // count is 2 when the info and control service UUIDs each appear once.
                            if (count != 2) {

                                onConnectFailed(gatt.getDevice().getAddress());
                                gattManager.disconnect(gatt.getDevice().getAddress());
                                return;
                            }
                            BluetoothGattService service = gatt.getService(BleConstants.controlService);

                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConstants.controlCharacteristic);
                            if (characteristic != null) {
                                // Enables delivery on the phone side; the descriptor write below
                                // turns notifications on at the device.
                                gatt.setCharacteristicNotification(characteristic, true);

                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConstants.notificationDescriptor);
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                                    gattManager.writeDescriptor(gatt.getDevice().getAddress(), BleConstants.controlService, BleConstants.controlCharacteristic, BleConstants.notificationDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                }
                                BluetoothGattService infoService = gatt.getService(BleConstants.infoService);

                                if (infoService != null) {
                                    state = stateReadingInfo;
                                    if (listener != null) {
                                        listener.onChangeState(ConnectEvent.READINGINFO, null);
                                    }


                                    handler.postDelayed(readInfoTimeoutTask, readInfoTimeout);

                                    // Every info characteristic is read, and each result arrives
                                    // in onCharacteristicRead. Only the manufacturer characteristic
                                    // clears the info timeout.
                                    for (BluetoothGattCharacteristic infoCharacteristic : infoService.getCharacteristics()) {
                                        gattManager.read(gatt.getDevice().getAddress(), BleConstants.infoService, infoCharacteristic.getUuid());
                                    }
                                } else {
                                    Logger.logTagged("tag", "sysInfo null");

                                }
                                return;
                            }
                        }
                    }

                    // Reached when discovery failed, the service list is null or the control
                    // characteristic is missing.
                    onConnectFailed(gatt.getDevice().getAddress());
                    gattManager.disconnect(gatt.getDevice().getAddress());
                }
            });


        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }
    };

    /**
     * Stores one part for the current slot and returns whether it was stored. It returns false
     * when no buffer exists, no slot is selected or the slot is outside the buffer, for example
     * slot 3 with three slots.
     */
    private boolean storeFrameValue(int part, byte[] value) {
        Integer index = currentFrameIndex;
        if (frameData == null || index == null || index < 0 || index >= frameData.length) {
            return false;
        }
        frameData[index][part] = value;
        return true;
    }

    /**
     * Marks failure and cancels every stage timeout. While the device data is in OTA scanning, the
     * failure goes to the OTA scan listener as onOtaDevice(true). Otherwise the connection state
     * becomes failed and the listener gets CONNECTFAILED.
     */
    private void onConnectFailed(String address) {
        state = stateConnectFailed;
        removeStageTimeouts();
        if (connection.deviceData.otaScanning) {
            Logger.log("scanotadevice");
            OtaScanListener scanCallback = connection.deviceData.getOtaScanListener();
            if (scanCallback != null) {
                scanCallback.onOtaDevice(true);
            }

        } else {
            connection.deviceData.setConnectionState(ConnectionState.ConnectionStateConnectFailed);
            if (listener != null) {
                listener.onChangeState(ConnectEvent.CONNECTFAILED, null);
            }

        }
    }

    /**
     * Reports in the same split as onConnectFailed, but the listener gets DISCONNECTED and the
     * connection state of the device data is left as it was.
     */
    private void onDisconnected(String address) {
        state = stateDisconnected;
        removeStageTimeouts();
        if (connection.deviceData.otaScanning) {
            Logger.log("scanotadevice");
            OtaScanListener scanCallback = connection.deviceData.getOtaScanListener();
            if (scanCallback != null) {
                scanCallback.onOtaDevice(true);
            }

        } else {
            if (listener != null) {
                listener.onChangeState(ConnectEvent.DISCONNECTED, null);
            }
        }
    }

    /**
     * Builds a 16-byte token from the 6 address bytes of the colon-free MAC, 8 random bytes also
     * saved in the device data, and 2 zero bytes; AA:BB:CC:DD:EE:FF gives AABBCCDDEEFF, then the
     * random bytes, then 0000. It is encrypted with currentKey and written to the control
     * characteristic on the handler. If encryption throws, the empty initial array is written
     * instead.
     */
    private void sendAuthToken(final BluetoothGatt gatt) {
        String macAddress = gatt.getDevice().getAddress().replaceAll(":", "");
        byte[] data = ByteUtils.hexToBytes(macAddress);
        byte[] randomBytes = ByteUtils.randomBytes(8);
        connection.deviceData.setRandom(randomBytes);
        data = ByteUtils.concat(data, randomBytes);
        data = ByteUtils.concat(data, new byte[2]);
        byte[] encrypted = new byte[0];
        try {
            encrypted = AesCipher.encrypt(BleConstants.currentKey, data);
            Logger.logTagged("tagencryptString", ByteUtils.bytesToHex(encrypted));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final byte[] payload = encrypted;

        handler.post(new Runnable() {
            @Override
            public void run() {
                gattManager.write(gatt.getDevice().getAddress(), BleConstants.controlService, BleConstants.controlCharacteristic, payload);
            }
        });


    }

    /**
     * Connects the shared GattManager to gattCallback and initializes ContextHolder with this
     * service. It runs from onCreate, so gattManager is null before the service is created.
     */
    private void initGatt() {
        gattManager = GattManager.getInstance();
        gattManager.setCallback(gattCallback);
        ContextHolder.init(this);
    }


    /**
     * Sends command 0x16 with a single zero byte, encrypted with the token; the reply arrives as a
     * 0x16 notification.
     */
    public void requestConnectable() {
        byte[] data = ByteUtils.buildCommand((byte) 0x16, new byte[]{0x00});
        sendEncrypted(data);

    }

    /**
     * Allocates frameData for the slot count, clamped at zero, then queues on the handler, for
     * each slot, a slot index write followed by reads of the three frame characteristics and the
     * frame type. The type read comes last because its result finishes a slot in
     * onCharacteristicRead. Results land in the right slot only if each index write completes
     * before that slot's reads are answered.
     */
    public void startReadingFrames(final BluetoothGatt gatt) {
        final int count = Math.max(0, connection.deviceData.deviceInfo.getSlotCount());
        String address = gatt.getDevice().getAddress();
        frameData = new byte[count][4][];
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    GattManager.getInstance().write(address, FrameConstants.frameService,
                            FrameConstants.slotIndexCharacteristic, new byte[]{(byte) i});
                    GattManager.getInstance().read(address, FrameConstants.frameService, FrameConstants.firstFrameCharacteristic);
                    GattManager.getInstance().read(address, FrameConstants.frameService, FrameConstants.secondFrameCharacteristic);
                    GattManager.getInstance().read(address, FrameConstants.frameService, FrameConstants.thirdFrameCharacteristic);
                    GattManager.getInstance().read(address, FrameConstants.frameService, FrameConstants.frameTypeCharacteristic);
                }
            }
        });
    }


    /**
     * Resets state to idle so the next connect is accepted, disconnects the given device and
     * cancels the connect and stage timeouts. The MAC comes from the argument, not from the
     * current connection field.
     */
    public void disconnect(ConnectionParams connection) {
        state = 0;
        gattManager.disconnect(connection.device.getMacAddress());
        handler.removeCallbacks(connectTimeoutTask);
        removeStageTimeouts();
    }

    /**
     * Removes the timeouts of the stages after connecting, once the connection has ended.
     */
    private void removeStageTimeouts() {
        handler.removeCallbacks(readInfoTimeoutTask);
        handler.removeCallbacks(validateTimeoutTask);
        handler.removeCallbacks(passwordTimeoutTask);
        handler.removeCallbacks(syncTimeTimeoutTask);
        handler.removeCallbacks(readConnectableTimeoutTask);
        handler.removeCallbacks(readFeatureTimeoutTask);
        handler.removeCallbacks(readFramesTimeoutTask);
        handler.removeCallbacks(readTriggersTimeoutTask);
        handler.removeCallbacks(readSensorsTimeoutTask);
    }

    /**
     * Runs after 200 ms and does nothing while a connect is in progress or connected; the current
     * connection and listener then stay. Otherwise it takes them over, clears the previous data
     * and drops any existing link before connecting. The connect timeout is armed for the new
     * attempt.
     */
    public void connect(final ConnectionParams connection, final ConnectionListener listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the delayed task runs, not when connect is called: of two calls
                // within 200 ms, the first sets stateConnecting and the second is then skipped.
                if (state != stateConnecting && state != stateConnected) {
                    ConnectService.this.listener = listener;
                    ConnectService.this.connection = connection;
                    Logger.log("正在连接" + connection.device.getMacAddress() + state);
                    connectingDevices.put(connection.device.getMacAddress(), stateConnecting);
                    ConnectService.this.listener.onChangeState(ConnectEvent.CONNECTING, null);

                    // Clears what an earlier attempt left in this device data, and resets the
                    // password flag so that a validation reply with a nonzero byte 14 leaves it
                    // false.
                    connection.deviceData.frames.clear();
                    connection.deviceData.infoMap.clear();
                    connection.deviceData.triggers.clear();
                    connection.deviceData.getSensorHolder().setEnabled(false);
                    passwordEnabled = false;

                    gattManager.disconnect(connection.device.getMacAddress());
                    gattManager.connect(ConnectService.this, connection.device.getMacAddress());

                    handler.postDelayed(connectTimeoutTask, connectTimeout);
                    // The timeout and the state change both happen inside this handler task, so
                    // the posted connection state handling cannot run between them.
                    state = stateConnecting;

                }
            }
        }, 200);

    }

    /**
     * Sends command 0x0A with the given payload, used here with the four-byte clock value; the
     * 0x0A reply ends the clock sync stage.
     */
    public void sendDeviceSettingsRequest(byte[] query) {

        sendEncrypted(ByteUtils.buildCommand((byte) 0x0A, query));
    }

    /**
     * Only PIR sensor data is requested, with command 0x22. If the supported frames include no PIR
     * type, nothing is sent and the connection completes at once, with the sensors timeout
     * cancelled.
     */
    public void requestSensorData() {
        boolean requested = false;
        for (FrameType type : connection.deviceData.deviceInfo.getSupportedFrames()) {
            switch (type) {
                case FramePIRSensor:
                    byte[] data = ByteUtils.buildCommand((byte) 0x22, new byte[]{0x00});
                    sendEncrypted(data);
                    requested = true;
                    break;
            }
        }
        if (!requested) {
            handler.removeCallbacks(readSensorsTimeoutTask);
            if (listener != null) {
                listener.onChangeState(ConnectEvent.COMPLETED, null);
            }
            state = stateCompleted;
        }
    }

    /**
     * Reads the feature characteristic of the frame service; onCharacteristicRead handles the
     * result.
     */
    public void readDeviceFeature(BluetoothGatt gatt) {
        GattManager.getInstance().
                read(gatt.getDevice().getAddress(), FrameConstants.frameService, FrameConstants.featureCharacteristic);

    }

    /**
     * Encrypts with the connection token and writes to the control characteristic, using the gatt
     * stored at validation. Any failure, including a gatt that has not been stored yet, is printed
     * and the command is dropped.
     */
    public void sendEncrypted(byte[] query) {
        try {
            byte[] encrypted = AesCipher.encrypt(connection.deviceData.getToken(), query);
            GattManager.getInstance().write(connection.deviceData.getGatt().getDevice().getAddress(), BleConstants.controlService,
                    BleConstants.controlCharacteristic, encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends command 0x18 for each slot index from 0 to slotCount - 1; each reply is a 0x18
     * notification parsed into TriggerData.
     */
    public void requestFrameDetails() {
        for (int i = 0; i < connection.deviceData.deviceInfo.getSlotCount(); i++) {
            byte[] data = ByteUtils.buildCommand((byte) 0x18, new byte[]{(byte) i});
            sendEncrypted(data);
        }
    }

    /**
     * Sends command 0x1C; parseTriggerFlags handles its reply.
     */
    public void requestTriggerSettings() {
        sendEncrypted(ByteUtils.buildCommand((byte) 0x1C, new byte[]{0x00}));
    }

    /**
     * Each bind gets a new LocalBinder, and each of them returns this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initGatt();
    }

    /**
     * Removes every pending task and message, so no stage timeout or queued read runs after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Gives clients in the same process direct access to the service for connect and disconnect.
     */
    public class LocalBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }
}
