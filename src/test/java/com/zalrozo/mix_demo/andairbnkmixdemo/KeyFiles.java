package com.zalrozo.mix_demo.andairbnkmixdemo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds key texts the way the app reads them: a text followed by the 32-character lowercase MD5
 * of that text.
 */
public final class KeyFiles {
    private KeyFiles() {
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key file for the given lock, signed with the MD5 of its JSON. */
    public static String keyFile(String lockSn, String lockType) {
        String json = "{\"returnCode\":200,\"lockSn\":\"" + lockSn + "\",\"lockType\":\"" + lockType + "\","
                + "\"mainKey\":\"00112233445566778899aabbccddeeff\","
                + "\"secretKey\":\"ffeeddccbbaa99887766554433221100\","
                + "\"timeZone\":8,\"landlordSerial\":1}";
        return json + md5(json);
    }
}
