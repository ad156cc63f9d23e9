/*
 * Drives ConnectService through every connection stage against StandInBeacon and checks the
 * events, errors and decoded data the SDK reports. Each test starts from a cleared registry and a
 * fresh exampleBeacon, then changes the beacon's settings before connect() registers it and idles
 * the looper long enough for any stage timeout. The shared listener records each ConnectEvent and
 * BleError and answers password prompts with the answer field. It also runs drop when it hears
 * dropAt, which lets a test cut the link in the middle of the handshake. Some state outlives a
 * single connect, such as the static BleConstants.currentKey and the beacon registry.
 */
package com.melrelix.beaconplus.sdk;

import static com.melrelix.beaconplus.sdk.enums.ConnectEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.melrelix.beaconplus.sdk.callbacks.CommandCallback;
import com.melrelix.beaconplus.sdk.callbacks.ConnectionListener;
import com.melrelix.beaconplus.sdk.callbacks.DataCallback;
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
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.gatt.GattManager;
import com.melrelix.beaconplus.sdk.model.PirSensorData;
import com.melrelix.beaconplus.sdk.model.TriggerData;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;
import com.melrelix.beaconplus.stubs.StandInBeacon;
import com.melrelix.beaconplus.stubs.StandInBeacon.Slot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {
    private final List<ConnectEvent> events = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * Set to null to leave the password prompt unanswered so the stage times out; a wrong string
     * makes the beacon reply 0x01.
     */
    private String answer = ConnectExample.PASSWORD;
    private ConnectService service;
    private StandInBeacon beacon;
    /**
     * Holds the params of the latest connect(); the drop lambdas read this field when they run, so
     * they act on the connection in progress.
     */
    private ConnectionParams params;
    /** Run by the listener when it hears dropAt. */
    private ConnectEvent dropAt;
    private Runnable drop;

    private final ConnectionListener listener = new ConnectionListener() {
        @Override
        public void onChangeState(ConnectEvent event, PasswordCallback passwordCallback) {
            events.add(event);
            // Runs before the password answer, so a drop heard at PASSWORDVALIDATING happens
            // before the answer goes out.
            if (event == dropAt) {
                drop.run();
            }
            if (passwordCallback != null && answer != null) {
                passwordCallback.onPassword(answer);
            }
        }

        @Override
        public void onError(BleError error) {
            heard.add(error.getCode() + " " + error.getMessage());
        }
    };

    @Before
    public void setUp() {
        // The registry is static, so a beacon registered by an earlier test would otherwise still
        // answer its address.
        StandInBeacon.clear();
        beacon = ConnectExample.exampleBeacon();
        service = ConnectExample.bindService();
    }

    /** Registers the beacon, connects to it and lets every stage run out. */
    private ConnectionParams connect() {
        StandInBeacon.register(beacon);
        params = new ConnectionParams();
        params.device = new BeaconDevice(beacon.address);
        service.connect(params, listener);
        idle();
        return params;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    }

    /**
     * The order a full handshake reports on firmware that validates a password and reads triggers;
     * other firmware skips some of these, as firmwareVersionPicksVersionKeyAndStages shows.
     */
    private static final List<ConnectEvent> ALL_STAGES = Arrays.asList(CONNECTING, CONNECTED, READINGINFO,
            DEVICEVALIDATING, PASSWORDVALIDATING, SYNCHRONIZINGTIME, READINGCONNECTABLE, READINGFEATURE,
            READINGFRAMES, READINGTRIGGERS, READINGSENSORS, COMPLETED);

    @Test
    public void bindHandsOutTheCreatedService() {
        ConnectService created = Robolectric.buildService(ConnectService.class).create().get();
        assertSame(created, ((ConnectService.LocalBinder) created.onBind(new Intent())).getService());
        // Creating the service is expected to store its application context in ContextHolder.
        assertSame(created.getApplicationContext(), ContextHolder.getContext());
    }

    @Test
    public void connectReadsTheWholeBeacon() {
        // Bit 7 of the low flag byte makes that byte negative.
        beacon.supportedTriggers.add(TriggerSource.BTN_RELEASE_EVT);
        ConnectionParams params = connect();
        DeviceData data = params.deviceData;

        assertEquals(ALL_STAGES, events);
        assertTrue(heard.isEmpty());
        // The beacon's hardware string is "1.2A"; the test expects it to be stored as "1.2".
        assertEquals("1.2", data.infoMap.get(BleConstants.hardwareVersionKey));
        assertEquals("Stand-in Labs", data.infoMap.get(BleConstants.manufacturerKey));
        // Six strings, one per info characteristic that the StandInBeacon constructor sets.
        assertEquals(6, data.infoMap.size());
        // The default firmware string 2.3.0 is expected to map to VERSION2_2_60.
        assertEquals(FirmwareVersion.VERSION2_2_60, data.deviceInfo.getFirmwareVersion());
        assertTrue(data.deviceInfo.isPasswordRequired());
        assertEquals(Connectable.CONNECTABLE_YES, data.deviceInfo.getConnectable());
        // The slot count is the first byte of the feature characteristic, the number of beacon
        // slots.
        assertEquals(4, data.deviceInfo.getSlotCount());
        assertEquals(beacon.supportedFrames, EnumSet.copyOf(data.deviceInfo.getSupportedFrames()));
        // BTN_PUSH_EVT and BTN_RELEASE_EVT come from the low flag byte, PIR_DETECT from the high one.
        assertEquals(EnumSet.of(TriggerSource.BTN_PUSH_EVT, TriggerSource.BTN_RELEASE_EVT, TriggerSource.PIR_DETECT),
                EnumSet.copyOf(data.deviceInfo.supportedTriggers));

        assertEquals(4, data.frames.size());
        UrlFrame url = (UrlFrame) data.frames.get(0);
        assertEquals("https://example.com/", url.getUrl());
        assertEquals(-4, url.getTxPower());
        // The beacon sends 1000 as two big-endian bytes, 0x03 0xE8.
        assertEquals(1000, url.getAdvInterval());
        UidFrame uid = (UidFrame) data.frames.get(1);
        assertEquals("00112233445566778899", uid.getNamespaceId());
        assertEquals("aabbccddeeff", uid.getInstanceId());
        IBeaconFrame iBeacon = (IBeaconFrame) data.frames.get(2);
        assertEquals(UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0"), iBeacon.getUuid());
        assertEquals(1, iBeacon.getMajor());
        assertEquals(258, iBeacon.getMinor());
        // The off slot (interval 0) stays in its place as FrameNone.
        assertEquals(FrameType.FrameNone, data.frames.get(3).getFrameType());
        assertEquals(3, data.frames.get(3).getSlot());

        // There is one entry per slot; slots without a trigger come back as TRIGGER_SRC_NONE.
        assertEquals(4, data.triggers.size());
        TriggerData trigger = data.triggers.get(0);
        assertEquals(TriggerSource.BTN_PUSH_EVT, trigger.getTriggerSource());
        assertEquals(3, trigger.getCondition());
        // The 0x18 reply sends 1600 low byte first, as 0x40 0x06, unlike the big-endian slot
        // interval; the tx power -8 goes out as the byte 0xF8.
        assertEquals(1600, trigger.getAdvInterval());
        assertEquals(-8, trigger.getTxPower());
        // The reply byte is 0x00 for always-advertising, so this slot's false goes out as 0x01.
        assertFalse(trigger.isAlwaysAdvertising());
        assertTrue(data.triggers.get(1).isAlwaysAdvertising());
        assertEquals(TriggerSource.TRIGGER_SRC_NONE, data.triggers.get(3).getTriggerSource());

        PirSensorData pir = (PirSensorData) data.getSensorHolder().getSensorMap().get(FrameType.FramePIRSensor.name());
        assertTrue(pir.isMotionDetected());
        assertEquals(7, pir.getMotionCount());
        assertEquals(ConnectionState.ConnectionStateConnected, data.getConnectionState());
        // SYNCHRONIZINGTIME writes the phone's time in seconds with command 0x0A, which the beacon
        // keeps in clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - beacon.clock) < 60);
    }

    @Test
    public void wrongPasswordStopsWithError62003() {
        answer = "wrong";
        connect();
        // Stops after PASSWORDVALIDATING: the beacon answers 0x13 with 0x01 for "wrong", and no
        // later stage runs.
        assertEquals(ALL_STAGES.subList(0, 5), events);
        assertEquals(Arrays.asList("62003 Failed"), heard);
    }

    @Test
    public void commandsAfterTheHandshakeReachTheirCallbacks() {
        ConnectionParams params = connect();
        List<String> results = new ArrayList<>();
        params.deviceData.setDataCallback(new DataCallback() {
            @Override
            public void onWrite(boolean success) {
                results.add("write " + success);
            }

            @Override
            public void onData(byte[] data) {
                results.add("data " + ByteUtils.bytesToHex(data));
            }
        });
        params.deviceData.setCommandCallback(new CommandCallback() {
            @Override
            public void onResult(boolean success, BleError error) {
                results.add("result " + success + (error == null ? "" : " " + error.getCode()));
            }
        });

        service.requestConnectable();
        // A read that cannot start is skipped; the queue goes on.
        GattManager.getInstance().read(beacon.address, FrameConstants.frameService, UUID.randomUUID());
        // The beacon decrypts these with the session key set at authentication; a write it cannot
        // decrypt would get GATT_FAILURE.
        service.sendEncrypted(ByteUtils.buildCommand((byte) 0x13, ConnectExample.PASSWORD.getBytes()));
        service.sendEncrypted(ByteUtils.buildCommand((byte) 0x13, "wrong".getBytes()));
        GattManager.getInstance().write(beacon.address, FrameConstants.frameService, FrameConstants.commandCharacteristic, new byte[]{0x01});
        GattManager.getInstance().write(beacon.address, FrameConstants.frameService, FrameConstants.commandCharacteristic, new byte[0]);
        idle();

        // Trace: 0x16 gives a write and its 9-byte reply, 00 00 00 00 01 00 02 00 03, behind the
        // header 00 09 16. The random-UUID read adds nothing. Each 0x13 gives a write, a result,
        // then the reply 00 01 13 with 00 for the right password or 01 for the wrong one, and the
        // wrong one fails with 62009. The raw command writes give only results; the empty one is
        // false, because the beacon rejects it with GATT_INVALID_ATTRIBUTE_LENGTH, and it carries
        // no BleError.
        assertEquals(Arrays.asList(
                "write true", "data 000916000000000100020003",
                "write true", "result true", "data 00011300",
                "write true", "result false 62009", "data 00011301",
                "result true",
                "result false"), results);
        // The per-slot flags in the 0x16 reply are 0x00 while the beacon is connectable, so the
        // value stays YES.
        assertEquals(Connectable.CONNECTABLE_YES, params.deviceData.deviceInfo.getConnectable());
    }

    @Test
    public void disconnectReleasesTheGattAndAllowsANewConnect() {
        // This local shadows the params field; the drop lambdas below name this.params to reach
        // the field, which connect() updates each round.
        ConnectionParams params = connect();
        BluetoothGatt gatt = params.deviceData.getGatt();
        events.clear();

        // Only DISCONNECTED is reported, and the gatt is expected to be closed, not just
        // disconnected.
        service.disconnect(params);
        idle();
        assertEquals(Arrays.asList(DISCONNECTED), events);
        assertTrue(shadowOf(gatt).isClosed());

        events.clear();
        connect();
        assertEquals(ALL_STAGES, events);

        // Dropped in a later stage by the caller, or by the link with or without a failure status:
        // no stage timeout fires after.
        Runnable[] drops = {() -> service.disconnect(this.params), () -> beacon.drop(BluetoothGatt.GATT_SUCCESS),
                () -> beacon.drop(BluetoothGatt.GATT_FAILURE)};
        // Each round drops the link on hearing READINGFRAMES; the 30 seconds idled afterwards
        // would let any stage timeout still armed fire and add an error to heard.
        for (Runnable dropping : drops) {
            events.clear();
            dropAt = READINGFRAMES;
            drop = dropping;
            connect();
            assertFalse(events.contains(COMPLETED));
            assertTrue(heard.isEmpty());
        }

        // A connect to another device while one is connecting is skipped and takes nothing over.
        events.clear();
        dropAt = null;
        List<ConnectEvent> other = new ArrayList<>();
        ConnectionParams secondParams = new ConnectionParams();
        // No beacon is registered at this address, so if this connect ran it would fail and its
        // listener would hear events; an empty list shows it was skipped.
        secondParams.device = new BeaconDevice("C0:FF:EE:00:00:04");
        ConnectionParams first = new ConnectionParams();
        first.device = new BeaconDevice(beacon.address);
        service.connect(first, listener);
        service.connect(secondParams, new ConnectionListener() {
            @Override
            public void onChangeState(ConnectEvent event, PasswordCallback passwordCallback) {
                other.add(event);
            }

            @Override
            public void onError(BleError error) {
                other.add(null);
            }
        });
        idle();
        assertEquals(ALL_STAGES, events);
        assertTrue(other.isEmpty());
        assertEquals(6, first.deviceData.infoMap.size());
        // secondParams.deviceData already exists without a connect, and it stays empty.
        assertTrue(secondParams.deviceData.infoMap.isEmpty());
    }

    @Test
    public void anIdentityThatDoesNotMatchFailsTheConnection() {
        // The control read now carries this identity instead of the device address, and the
        // connection fails right after READINGINFO.
        beacon.identity = "C0:FF:EE:00:00:02";
        ConnectionParams params = connect();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, READINGINFO, CONNECTFAILED, DISCONNECTED), events);
        assertEquals(ConnectionState.ConnectionStateConnectFailed, params.deviceData.getConnectionState());
        assertTrue(heard.isEmpty());

        // While OTA scanning, the OtaScanListener hears the failure instead of the listener.
        events.clear();
        List<Boolean> ota = new ArrayList<>();
        StandInBeacon.register(beacon);
        params.deviceData.otaScanning = true;
        params.deviceData.setOtaScanListener(ota::add);
        service.connect(params, listener);
        idle();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, READINGINFO), events);
        // The OtaScanListener hears true twice, and neither CONNECTFAILED nor DISCONNECTED reaches
        // the listener.
        assertEquals(Arrays.asList(true, true), ota);
    }

    @Test
    public void otherFailuresGiveConnectFailed() {
        // No beacon at the address: a failed connection status.
        beacon = new StandInBeacon("C0:FF:EE:00:00:09");
        StandInBeacon.clear();
        ConnectionParams params = new ConnectionParams();
        params.device = new BeaconDevice(beacon.address);
        service.connect(params, listener);
        idle();
        // The link never came up, so no DISCONNECTED follows.
        assertEquals(Arrays.asList(CONNECTING, CONNECTFAILED), events);

        // No control service.
        events.clear();
        // This reuses the unregistered beacon from above; connect() now registers it, and its
        // discovery offers no control service.
        beacon.services.remove(BleConstants.controlService);
        connect();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, CONNECTFAILED, DISCONNECTED), events);

        // Service discovery that ends with a failure status.
        events.clear();
        beacon = ConnectExample.exampleBeacon();
        beacon.discoveryStatus = BluetoothGatt.GATT_FAILURE;
        connect();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, CONNECTFAILED, DISCONNECTED), events);

        // Control data that does not decrypt under the firmware's key.
        events.clear();
        beacon = ConnectExample.exampleBeacon();
        // The default firmware 2.3.0 selects upgradedKey on both sides, so control data encrypted
        // under baseKey fails to decrypt in the SDK.
        beacon.key = BleConstants.baseKey;
        connect();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, READINGINFO, CONNECTFAILED, DISCONNECTED), events);
    }

    @Test
    public void aStageWithoutReplyTimesOutAndDropsTheLink() {
        // The password prompt goes unanswered, so PASSWORDVALIDATING waits for its timeout,
        // reported as error 600001, and the link is then dropped.
        answer = null;
        connect();
        List<ConnectEvent> expected = new ArrayList<>(ALL_STAGES.subList(0, 5));
        expected.add(DISCONNECTED);
        assertEquals(expected, events);
        assertEquals(Arrays.asList("600001 Password Validate Timeout"), heard);

        events.clear();
        heard.clear();
        beacon = new StandInBeacon("C0:FF:EE:00:00:03");
        // The beacon never reports a connection, so CONNECTING times out and no DISCONNECTED
        // follows.
        beacon.answers = false;
        connect();
        assertEquals(Arrays.asList(CONNECTING), events);
        assertEquals(Arrays.asList("600001 Connecting Timeout"), heard);
    }

    @Test
    public void firmwareVersionPicksVersionKeyAndStages() {
        // firmware string, version, base key, password stage, trigger stage
        Object[][] cases = {
                {"0.9.5", FirmwareVersion.VERSIONBASE, true, false, false},
                {"0.9.8", FirmwareVersion.VERSION0_9_8, false, true, false},
                {"fw 1.2.0", FirmwareVersion.VERSION0_9_9, false, true, false},
                {"2.2.59", FirmwareVersion.VERSION2_0_0, false, true, true},
                {"beta", FirmwareVersion.VERSIONBASE, true, false, false}};
        // By the beacon's key rule, 0.9.5 takes the base key, while 0.9.8 is the first case with a
        // patch above 7 and takes upgradedKey. The pattern finds 1.2.0 inside "fw 1.2.0", which
        // also takes upgradedKey, and "beta" has no version and falls back to the base key.
        for (Object[] c : cases) {
            events.clear();
            beacon = ConnectExample.exampleBeacon();
            // Each case rebuilds the beacon, so only the firmware string differs from the default
            // example.
            beacon.info.put(BleConstants.firmwareVersionCharacteristic, (String) c[0]);
            DeviceData data = connect().deviceData;
            String label = (String) c[0];
            assertEquals(label, c[1], data.deviceInfo.getFirmwareVersion());
            // currentKey is static and set from the firmware that was read; it has to be the same
            // key object the beacon picked, as the undecryptable-key case in
            // otherFailuresGiveConnectFailed shows.
            assertSame(label, (Boolean) c[2] ? BleConstants.baseKey : BleConstants.upgradedKey, BleConstants.currentKey);
            // Base-key firmware skips password validation, even though the example beacon has a
            // password.
            assertEquals(label, c[3], events.contains(PASSWORDVALIDATING));
            assertEquals(label, c[4], events.contains(READINGTRIGGERS));
            assertEquals(label, COMPLETED, events.get(events.size() - 1));
            if ((Boolean) c[4]) {
                // VERSION2_0_0 reads the trigger but not its advertising fields.
                assertEquals(3, data.triggers.get(0).getCondition());
                assertEquals(0, data.triggers.get(0).getAdvInterval());
            }
        }
    }

    @Test
    public void unsupportedFrameAndConnectableScan() {
        // Replaces the four example slots with two; FrameHTSensor is not in the beacon's
        // supportedFrames, and the test expects that slot as FrameNone.
        beacon.slots.clear();
        beacon.slots.add(new Slot(FrameType.FrameHTSensor, new byte[]{0x00}, 0, 1000));
        beacon.slots.add(new Slot(FrameType.FrameURL, new byte[]{0x02, 'a'}, 0, 1000));
        // The 0x16 reply's payload is "00 01 00 01 01": only the flags at 4 and 6 are scanned.
        beacon.connectable = false;
        DeviceData data = connect().deviceData;
        assertEquals(FrameType.FrameNone, data.frames.get(0).getFrameType());
        assertEquals("http://a", ((UrlFrame) data.frames.get(1)).getUrl());
        // Flag 0x01 in the scanned positions gives CONNECTABLE_NO.
        assertEquals(Connectable.CONNECTABLE_NO, data.deviceInfo.getConnectable());
        assertEquals(COMPLETED, events.get(events.size() - 1));
    }
}
