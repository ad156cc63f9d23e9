/*
 * Runs one full connection through ConnectService against a simulated beacon under Robolectric and
 * prints what it decoded. exampleBeacon and bindService also serve as ConnectServiceTest's
 * fixture. The beacon is registered before connect and the listener answers the password prompt.
 * Idling the main looper then plays out every stage, after which params.deviceData holds the info
 * strings, device info, frames, triggers and PIR reading.
 */
package com.melrelix.beaconplus.sdk;

import android.content.Intent;

import com.melrelix.beaconplus.sdk.callbacks.ConnectionListener;
import com.melrelix.beaconplus.sdk.callbacks.PasswordCallback;
import com.melrelix.beaconplus.sdk.enums.ConnectEvent;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerSource;
import com.melrelix.beaconplus.sdk.errors.BleError;
import com.melrelix.beaconplus.sdk.frames.BaseFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.model.PirSensorData;
import com.melrelix.beaconplus.sdk.model.TriggerData;
import com.melrelix.beaconplus.sdk.utils.ByteUtils;
import com.melrelix.beaconplus.stubs.StandInBeacon;
import com.melrelix.beaconplus.stubs.StandInBeacon.Slot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: connects to a stand-in beacon that asks for a password, and prints what it read.
 * Run with: mvn -B test -Dtest=ConnectExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {
    /**
     * Used both as the registry key and as the BeaconDevice address; the beacon's identity
     * defaults to it, and the auth token must carry the same six bytes.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Shared with ConnectServiceTest, whose listener answers with it; the beacon replies 0x00 to
     * command 0x13 only when the written text equals it.
     */
    static final String PASSWORD = "secret";

    /** A beacon on firmware 2.3.0 with a password, four slots (the last one off) and a PIR sensor. */
    static StandInBeacon exampleBeacon() {
        StandInBeacon beacon = new StandInBeacon(ADDRESS);
        beacon.password = PASSWORD;
        // Eddystone-URL: "https://" then "example" and ".com/".
        beacon.slots.add(new Slot(FrameType.FrameURL, ByteUtils.concat(new byte[]{0x03}, "example\0".getBytes()), -4, 1000)
                .trigger(TriggerSource.BTN_PUSH_EVT, 3, 1600, -8, false));
        // Sixteen bytes: the test reads the first ten as the namespace and the last six as the
        // instance.
        beacon.slots.add(new Slot(FrameType.FrameUID, ByteUtils.hexToBytes("00112233445566778899aabbccddeeff"), 0, 500)
                .trigger(TriggerSource.PIR_DETECT, 30, 800, 4, true));
        // A 16-byte UUID, then major 0x0001 = 1 and minor 0x0102 = 258, each as two big-endian
        // bytes.
        beacon.slots.add(new Slot(FrameType.FrameiBeacon,
                ByteUtils.hexToBytes("e2c56db5dffb48d2b060d0f5a71096e0" + "0001" + "0102"), -12, 100));
        // Interval 0 switches this slot off; the SDK still lists it, as a FrameNone at slot 3.
        beacon.slots.add(new Slot(FrameType.FrameTLM, new byte[]{0x00}, 0, 0));
        // These feed the 0x1C reply, one bit per TriggerSource value; a slot's trigger alone does
        // not make its source supported.
        beacon.supportedTriggers.add(TriggerSource.BTN_PUSH_EVT);
        beacon.supportedTriggers.add(TriggerSource.PIR_DETECT);
        // Answered by command 0x22 as a motion byte of 1 and the count as two bytes, 00 07.
        beacon.pirMotion = true;
        beacon.pirCount = 7;
        return beacon;
    }

    /** The host creates ConnectService and binds it. */
    static ConnectService bindService() {
        ConnectService created = Robolectric.buildService(ConnectService.class).create().get();
        return ((ConnectService.LocalBinder) created.onBind(new Intent())).getService();
    }

    @Test
    public void run() {
        // Must come first: connectGatt looks the beacon up by address, and an unregistered address
        // gets an immediate failed connection.
        StandInBeacon.register(exampleBeacon());
        ConnectService service = bindService();
        ConnectionParams params = new ConnectionParams();
        params.device = new BeaconDevice(ADDRESS);
        service.connect(params, new ConnectionListener() {
            @Override
            public void onChangeState(ConnectEvent event, PasswordCallback passwordCallback) {
                System.out.println("event: " + event);
                // A PasswordCallback comes with the event that needs the password; if it goes
                // unanswered, that stage waits until it times out.
                if (passwordCallback != null) {
                    passwordCallback.onPassword(PASSWORD);
                }
            }

            @Override
            public void onError(BleError error) {
                System.out.println("error: " + error.getCode() + " " + error.getMessage());
            }
        });
        // Every beacon callback is posted on the main looper, so the whole handshake runs inside
        // this call; none of them is delayed.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        DeviceData data = params.deviceData;
        System.out.println("info: " + data.infoMap);
        System.out.println("firmware: " + data.deviceInfo.getFirmwareVersion() + ", password: "
                + data.deviceInfo.isPasswordRequired() + ", " + data.deviceInfo.getConnectable()
                + ", slots: " + data.deviceInfo.getSlotCount() + ", frames: " + data.deviceInfo.getSupportedFrames()
                + ", triggers: " + data.deviceInfo.supportedTriggers);
        for (BaseFrame frame : data.frames) {
            String fields = frame instanceof UrlFrame ? ((UrlFrame) frame).getUrl()
                    : frame instanceof UidFrame ? ((UidFrame) frame).getNamespaceId() + " " + ((UidFrame) frame).getInstanceId()
                    : frame instanceof IBeaconFrame ? ((IBeaconFrame) frame).getUuid() + " " + ((IBeaconFrame) frame).getMajor()
                    + " " + ((IBeaconFrame) frame).getMinor() : "";
            System.out.println("slot " + frame.getSlot() + ": " + frame.getFrameType() + " tx " + frame.getTxPower()
                    + " dBm, every " + frame.getAdvInterval() + " ms " + fields);
        }
        for (TriggerData trigger : data.triggers) {
            System.out.println("trigger slot " + trigger.getSlotNumber() + ": " + trigger.getTriggerSource()
                    + " condition " + trigger.getCondition() + ", every " + trigger.getAdvInterval() + " ms, tx "
                    + trigger.getTxPower() + ", always " + trigger.isAlwaysAdvertising());
        }
        PirSensorData pir = (PirSensorData) data.getSensorHolder().getSensorMap().get(FrameType.FramePIRSensor.name());
        System.out.println("PIR: motion " + pir.isMotionDetected() + ", count " + pir.getMotionCount()
                + "; state: " + data.getConnectionState());
    }
}
