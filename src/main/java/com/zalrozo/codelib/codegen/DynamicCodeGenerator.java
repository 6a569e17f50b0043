package com.zalrozo.codelib.codegen;

import com.zalrozo.codelib.bluetoothKeyUtils.OtaPacketBuilder;
import com.zalrozo.ota.OtaHexCodec;

/**
 * One-time unlock codes of 8 digits: HMAC-SHA1 (OtaPacketBuilder.hmac) keyed with the first keyLength
 * characters of the main key over lockSn + salt + the 8-byte big-endian time step, then dynamic truncation
 * (OtaPacketBuilder.generateOtp). A time step is 10 minutes of local time.
 */
public class DynamicCodeGenerator {
    private static final long TIME_UNIT = 600000;

    //stepOffset:加到时间步上的偏移(0为当前时间步)
    public static String generateByTimeStep(String key, int keyLength, int stepOffset, String lockSn, byte[] salt, long timeStep) {
        long step = timeStep + stepOffset;
        byte[] counter = new byte[8];
        for (int i = 0; i < 8; i++) {
            counter[i] = (byte) (step >>> (56 - 8 * i));
        }
        String message = lockSn + OtaHexCodec.bytesToString(salt) + OtaHexCodec.bytesToString(counter);
        return new String(OtaPacketBuilder.generateOtp(OtaPacketBuilder.hmac(key.substring(0, keyLength), message)));
    }

    //按时区的当前时间步生成
    public static String generateByTimeZone(int timeZone, String key, int keyLength, int stepOffset, String lockSn) {
        long timeStep = (System.currentTimeMillis() + timeZone * 60 * 60 * 1000L) / TIME_UNIT;
        return generateByTimeStep(key, keyLength, stepOffset, lockSn, "00".getBytes(), timeStep);
    }
}
