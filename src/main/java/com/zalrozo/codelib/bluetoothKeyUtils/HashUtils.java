package com.zalrozo.codelib.bluetoothKeyUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1, the 20-byte digest under OtaPacketBuilder's HMAC (64-byte blocks).
 */
public class HashUtils {
    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
