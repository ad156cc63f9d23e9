/*
 * Stateless AES helper in which encrypt and decrypt share one routine and differ only in the
 * cipher mode.
 */
package com.melrelix.beaconplus.sdk.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding under a 16-byte key.
 */
public class AesCipher {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, key, data);
    }

    /**
     * Each call builds a fresh Cipher, so nothing is shared between threads. The key must be 16,
     * 24 or 32 bytes, or init throws. Padding adds 1 to 16 bytes, so 16 bytes of input encrypt to
     * 32. Decrypting data whose padding does not check throws.
     */
    private static byte[] run(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
