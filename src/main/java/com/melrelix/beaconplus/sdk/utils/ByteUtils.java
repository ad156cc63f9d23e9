/*
 * Static byte helpers used by the protocol code: number packing, command framing, hex conversion,
 * array joining, random bytes and gatt release.
 */
package com.melrelix.beaconplus.sdk.utils;

import android.bluetooth.BluetoothGatt;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte helpers of the protocol. Numbers are big-endian.
 */
public class ByteUtils {
    /**
     * A single SecureRandom shared by every randomBytes call.
     */
    private static final SecureRandom random = new SecureRandom();

    public static byte[] intToBytes(int value) {
        // Big-endian; for example, 0x01020304 gives 01 02 03 04.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Bytes 0 and 1 carry the payload length, byte 2 the command code, then the payload.
     */
    public static byte[] buildCommand(byte command, byte[] payload) {
        // For example, command 0x13 with a 3-byte payload starts 00 03 13. A payload over 65535
        // bytes keeps only the low 16 bits of its length.
        byte[] header = {(byte) (payload.length >> 8), (byte) payload.length, command};
        return concat(header, payload);
    }

    public static byte[] hexToBytes(String hex) {
        // An odd trailing character is ignored, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Always two lowercase characters per byte, so 0x0A gives "0a".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // copyOf sizes the result to both lengths, and then the second array fills the tail.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static int fourBytesToInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int twoBytesToInt(byte[] bytes) {
        // Neither wrapper checks the length; both accept any number of bytes.
        return bytesToInt(bytes);
    }

    /**
     * Reads the bytes as one unsigned big-endian number.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // For example, 0x01 0x2C gives 300. After four bytes, earlier bytes shift out of the
            // int, and an empty array gives 0.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static void releaseGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            // close() releases the gatt; a null gatt is skipped.
            gatt.close();
        }
    }
}
