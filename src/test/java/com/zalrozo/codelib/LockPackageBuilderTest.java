/*
 * Drives LockPackageBuilder with inputs built here and then decodes the hex frames it returns. The
 * inputs are a key file (its JSON followed by the JSON's MD5), a key text (the main key's hex
 * followed by that hex's MD5) and advertising bytes made by adv. frame checks each frame's marker,
 * version byte, length and checksum. body decrypts a v3 payload with the key file's secret so that
 * assertCommand and the offset checks can read mode, sub and fields. A bad key file makes the
 * builders return null, a bad key text makes them return "500", and the advertising marker and
 * version pick a v1, v2 or v3 frame.
 */
package com.zalrozo.codelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrozo.ota.OtaHexCodec;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The key-file calls, the dynamic codes and the frame builders of LockPackageBuilder as the app calls it, and the rules the frames rest on. */
public class LockPackageBuilderTest {
    /**
     * Exactly eight ASCII characters, so the 8-byte arraycopy in adv fills advertising bytes
     * 16..23 with no padding.
     */
    static final String SN = "ZL300001";
    static final String MAIN_KEY = "MainKey-ZL300001-0001";
    /**
     * Its 32 ASCII bytes make a 256-bit AES key for body; cipher init would reject any length
     * other than 16, 24 or 32.
     */
    static final String SECRET = "5ecre7K3y0fZL300001Lock+AES-256!";
    static final String JSON = json(SN, MAIN_KEY, 200);
    /**
     * A key file in the form the builders take: the JSON with its lowercase MD5 appended, which
     * the builders recompute before accepting the file.
     */
    static final String SN_INFO = JSON + md5(JSON);
    static final String KEY = key(MAIN_KEY);
    /** Secure lock 1.2.5 build 7, sequence 1. */
    static final String SECURE = adv(0xAB, 1, 2, 5, 7);
    /**
     * Seconds since the epoch; it fits the 4 bytes that int4 reads back, and multiplied by 1000 it
     * becomes the millisecond input of generateTimedCode.
     */
    static final long TIME = 1700000000L;

    static String json(String sn, String mainKey, int returnCode) {
        return "{\"returnCode\":" + returnCode + ",\"lockSn\":\"" + sn + "\",\"lockType\":\"M300\",\"mainKey\":\""
                + mainKey + "\",\"secretKey\":\"" + SECRET + "\",\"timeZone\":8,\"landlordSerial\":1}";
    }

    static String md5(String text) {
        try {
            // Signum 1 makes BigInteger treat the digest as positive, and %032x restores leading
            // zeros, giving the same 32 lowercase hex characters as BaseUtils.MD5 with an empty
            // salt.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The main key's text in uppercase hex, then the MD5 of that hex. */
    static String key(String text) {
        String hex = OtaHexCodec.bytesToHex(text.getBytes(StandardCharsets.US_ASCII));
        return hex + md5(hex);
    }

    /** The 24 advertising bytes: marker, version major.minor.patch, build, ..., sequence 1, serial. */
    static String adv(int marker, int major, int minor, int patch, int build) {
        byte[] a = new byte[24];
        a[0] = (byte) marker;
        a[1] = (byte) major;
        a[2] = (byte) minor;
        a[3] = (byte) patch;
        // The build goes big-endian into bytes 4..5, so patch 1 with build 0x2FF reads as 0x0102FF
        // through ReceivedPackage.getVersion.
        a[4] = (byte) (build >> 8);
        a[5] = (byte) build;
        a[15] = 1;
        System.arraycopy(SN.getBytes(StandardCharsets.US_ASCII), 0, a, 16, 8);
        return OtaHexCodec.bytesToHex(a);
    }

    /** Checks 0xAA, the length byte (frame length - 3) and the checksum (low byte of the sum of bytes 3..n-2). */
    static byte[] frame(String hex, int version) {
        byte[] f = OtaHexCodec.hexToBytes(hex);
        assertEquals((byte) 0xAA, f[0]);
        // Byte 1 is 0x00 for v1 and 0x10 for both v2 and v3, so this byte alone cannot tell v2
        // from v3.
        assertEquals(version == 1 ? 0x00 : 0x10, f[1]);
        assertEquals(f.length - 3, f[2] & 0xFF);
        // Summing f.length - 4 bytes from index 3 covers bytes 3..n-2, and the cast keeps the low
        // byte; a sum of 0x1A5, for example, must end the frame with 0xA5.
        assertEquals((byte) OtaHexCodec.sumBytes(f, f.length - 4, 3), f[f.length - 1]);
        return f;
    }

    /** A v3 frame's plain text: bytes 4..n-9 under AES/ECB with the secret key (the MAC and checksum follow). */
    static byte[] body(String hex) throws Exception {
        byte[] f = frame(hex, 3);
        // NoPadding decrypts the blocks as they are, so any fill bytes stay at the end of the
        // result, and a ciphertext that is not a multiple of 16 bytes makes doFinal throw.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET.getBytes(StandardCharsets.US_ASCII), "AES"));
        return c.doFinal(Arrays.copyOfRange(f, 4, f.length - 9));
    }

    static void assertCommand(int mode, int sub, byte[] body) {
        assertEquals(mode, body[0]);
        // The mask keeps any sub of 0x80 or more from comparing as a negative signed byte.
        assertEquals(sub, body[1] & 0xFF);
    }

    static String ascii(byte[] b, int from, int length) {
        return new String(b, from, length, StandardCharsets.US_ASCII);
    }

    static int int4(byte[] b, int at) {
        return OtaHexCodec.byte4ToInt(b, at);
    }

    @Test
    public void serialAndLockTypeComeFromTheKeyFile() {
        // Both return a value only after the key file passes its MD5 and returnCode checks, as the
        // signature test below shows.
        assertEquals(SN, LockPackageBuilder.parseLockSn(SN_INFO));
        assertEquals("M300", LockPackageBuilder.parseLockType(SN_INFO));
    }

    @Test
    public void dynamicCodesDependOnKeySerialAndTime() {
        long ms = TIME * 1000;
        String code = LockPackageBuilder.generateTimedCode(SN_INFO, ms);
        assertTrue(code.matches("[0-9]{8}"));
        // 1,700,000,000,000 ms lies 200,000 ms into step 2,833,333, so subtracting ms % 600000
        // lands on that step's first millisecond; a whole-hour zone shift is a multiple of 600,000
        // ms, so step edges stay where they are.
        assertEquals(code, LockPackageBuilder.generateTimedCode(SN_INFO, ms - ms % 600000));   // same 10-minute step
        assertNotEquals(code, LockPackageBuilder.generateTimedCode(SN_INFO, ms + 600000));
        String otherKey = json(SN, "AnotherMainKey-000001", 200);
        assertNotEquals(code, LockPackageBuilder.generateTimedCode(otherKey + md5(otherKey), ms));
        String otherSn = json("ZL300002", MAIN_KEY, 200);
        assertNotEquals(code, LockPackageBuilder.generateTimedCode(otherSn + md5(otherSn), ms));

        long before = System.currentTimeMillis();
        String now = LockPackageBuilder.generateUnlockCode(SN_INFO);
        long after = System.currentTimeMillis();
        // The call reads the clock somewhere between before and after; if a step edge falls in
        // between, its code matches the one for after, so either match passes.
        assertTrue(now.equals(LockPackageBuilder.generateTimedCode(SN_INFO, before))
                || now.equals(LockPackageBuilder.generateTimedCode(SN_INFO, after)));
    }

    @Test
    public void keyFileBuildersForASecureLock() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        byte[] b = body(LockPackageBuilder.buildResponsePackage(SECURE, SN_INFO, 1, KEY));
        assertCommand(3, 0x11, b);
        // The response frame carries the current time in seconds at body offset 5; the 2-second
        // margin covers the clock moving on between this read and the builder's.
        assertTrue(Math.abs(int4(b, 5) - now) <= 2);
        assertCommand(3, 0x12, body(LockPackageBuilder.buildResponsePackage(SECURE, SN_INFO, 2, KEY)));
        assertCommand(2, 2, body(LockPackageBuilder.buildSerialOnlyPackage(SECURE, SN_INFO, KEY)));
        assertCommand(2, 3, body(LockPackageBuilder.buildLandlordPackage(SECURE, SN_INFO, KEY)));
        assertCommand(3, 5, body(LockPackageBuilder.buildSettingsPackage(SECURE, SN_INFO, KEY)));
        assertCommand(3, 6, body(LockPackageBuilder.buildSerialPackage(SECURE, SN_INFO, KEY)));
        assertCommand(3, 4, body(LockPackageBuilder.buildKeyPackage(SN_INFO, 3, KEY)));
        // buildKeyPackage takes no advertising bytes, yet it still yields a body that decrypts
        // with the secret key.
        assertCommand(3, 4, body(LockPackageBuilder.buildSecretPackage(SECURE, SN_INFO, KEY)));

        b = body(LockPackageBuilder.buildTimedPackage(SECURE, SN_INFO, TIME, KEY));
        assertCommand(1, 3, b);
        assertEquals(TIME, int4(b, 4));

        b = body(LockPackageBuilder.buildSecurePackage(SECURE, SN_INFO, KEY));
        assertCommand(1, 1, b);
        assertEquals(MAIN_KEY.substring(0, 20), ascii(b, 4, 20));

        // direction 1, auto close 1, close time 3, magnet 1, magnet time 8, auxiliary rotation 2, time
        b = body(LockPackageBuilder.buildFullPackage(SECURE, SN_INFO, 1, 1, 3, 1, 8, 2, TIME, KEY));
        assertCommand(1, 6, b);
        // Each setting takes one byte in argument order, and the time follows as four bytes at
        // offset 10.
        assertArrayEquals(new byte[]{1, 1, 3, 1, 8, 2}, Arrays.copyOfRange(b, 4, 10));
        assertEquals(TIME, int4(b, 10));

        String newMainKey = "NewMainKey-ZL300001-02";
        // The new key text carries a 22-character main key, and the dual-key frame carries its
        // first 20 characters.
        b = body(LockPackageBuilder.buildDualKeyPackage(SECURE, SN_INFO, KEY, key(newMainKey)));
        assertCommand(1, 8, b);
        assertEquals(newMainKey.substring(0, 20), ascii(b, 4, 20));
    }

    @Test
    public void keyTextBuildersForASecureLock() throws Exception {
        byte[] b = body(LockPackageBuilder.buildExtendedPackage(SECURE, MAIN_KEY, SN, SECRET, 1, 2, 3, 4, 5, TIME));
        assertCommand(1, 6, b);
        // Only five settings are passed here, so the sixth settings byte stays 0.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 0}, Arrays.copyOfRange(b, 4, 10));
        assertEquals(TIME, int4(b, 10));

        String start = "2024-01-01T00:00:00Z", end = "2024-12-31T23:59:59Z", extra = "EXTRA0001";
        b = body(LockPackageBuilder.buildBoundPackage(SECURE, MAIN_KEY, SECRET, start, end, extra));
        assertCommand(1, 0x31, b);
        // 9 + 20 + 20 = 49: the extra data, then the start and end texts, copied with no
        // separators.
        assertEquals(extra + start + end, ascii(b, 4, 49));
        b = body(LockPackageBuilder.buildScheduledPackage(SECURE, MAIN_KEY, SECRET, start, end, extra));
        assertCommand(1, 0x32, b);
        assertEquals(extra + start + end, ascii(b, 4, 49));

        b = body(LockPackageBuilder.buildRawKeyPackage(SECURE, MAIN_KEY, SECRET, 0x1234, 0));
        assertCommand(3, 0x32, b);
        // A zero byte comes first, then 0x1234 as two big-endian bytes.
        assertArrayEquals(new byte[]{0, 0x12, 0x34}, Arrays.copyOfRange(b, 4, 7));

        assertCommand(3, 5, body(LockPackageBuilder.buildCommandPackage(SECURE, MAIN_KEY, SECRET)));
        assertCommand(3, 0x31, body(LockPackageBuilder.buildQueryPackage(SECURE, MAIN_KEY, SECRET)));
        assertCommand(2, 0x30, body(LockPackageBuilder.buildConfigPackage(SECURE, MAIN_KEY, SECRET)));
        assertCommand(3, 0x12, body(LockPackageBuilder.buildStatusPackage(SECURE, MAIN_KEY, SN, SECRET, 2)));
        // Status type 2 builds a frame, while type 3 gives null instead of a frame.
        assertNull(LockPackageBuilder.buildStatusPackage(SECURE, MAIN_KEY, SN, SECRET, 3));

        // raw header: kind, mode, sub, the first six characters of the id, checksum over bytes 3..15 at 16
        byte[] f = OtaHexCodec.hexToBytes(LockPackageBuilder.buildRawPackage(SN));
        // 0x0E is the length byte of a 17-byte frame (17 - 3), followed by kind 0, mode 2 and sub
        // 3.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0, 0x0E, 0, 2, 3}, Arrays.copyOf(f, 6));
        assertEquals(SN.substring(0, 6), ascii(f, 10, 6));
        assertEquals((byte) OtaHexCodec.sumBytes(f, 13, 3), f[16]);
    }

    @Test
    public void olderLockGetsPlainV1Frame() {
        // 2.3 build 12: v1, kind 4, user id (the serial, zero-padded to 10), mode, sub, settings, time, MAC
        byte[] f = frame(LockPackageBuilder.buildFullPackage(adv(0xBA, 2, 3, 0, 12), SN_INFO, 1, 1, 3, 1, 8, 2, TIME, KEY), 1);
        assertEquals(4, f[3]);
        assertEquals(SN + "\0\0", ascii(f, 4, 10));
        // v1 frames are sent unencrypted, so this searches the raw bytes for the main key's first
        // eight characters.
        assertTrue("no main key in clear", !ascii(f, 0, f.length).contains(MAIN_KEY.substring(0, 8)));
        assertArrayEquals(new byte[]{1, 6, 1, 1, 1, 0}, Arrays.copyOfRange(f, 14, 20));
        assertEquals(TIME, int4(f, 22));
        // 26 bytes of header, user id, command, settings and time, then the 8-byte MAC and the
        // checksum; the length byte is 35 - 3 = 32.
        assertEquals(26 + 8 + 1, f.length);
    }

    @Test
    public void signatureCheck_wrongMd5OrTamperedJsonOrReturnCodeGivesNull() {
        // Changes the JSON but keeps the MD5 of the original, so the hash check fails even though
        // the suffix is well formed.
        String tampered = JSON.replace(SN, "ZL399999") + md5(JSON);
        String notOk = json(SN, MAIN_KEY, 500);
        // md5(JSON + " ") is a well-formed 32-character suffix, but of a different text, so it
        // must be rejected.
        for (String file : new String[]{JSON + md5(JSON + " "), tampered}) {
            assertNull(LockPackageBuilder.parseLockSn(file));
            assertNull(LockPackageBuilder.parseLockType(file));
            assertNull(LockPackageBuilder.generateTimedCode(file, TIME));
            assertNull(LockPackageBuilder.buildResponsePackage(SECURE, file, 1, KEY));
        }
        // A correctly signed file is still refused when its returnCode is 500 instead of the 200
        // of ResultCode.OK.
        assertNull(LockPackageBuilder.parseLockSn(notOk + md5(notOk)));
        assertNull(LockPackageBuilder.buildLandlordPackage(SECURE, notOk + md5(notOk), KEY));
    }

    @Test
    public void keyCheck_md5SuffixMustMatchAndEmptyKeyUsesTheKeyFilesMainKey() {
        // Strips the 32-character MD5 suffix, leaving just the main key's hex.
        String hex = KEY.substring(0, KEY.length() - 32);
        // A bad key text gives the string "500", whereas a bad key file gives null.
        assertEquals("500", LockPackageBuilder.buildLandlordPackage(SECURE, SN_INFO, hex + md5(hex + "0")));
        // A key made only of the 32-character suffix has no hex before it, and the MD5 of an empty
        // text is not md5(hex).
        assertEquals("500", LockPackageBuilder.buildSettingsPackage(SECURE, SN_INFO, md5(hex)));
        assertEquals("500", LockPackageBuilder.buildKeyPackage(SN_INFO, 3, hex + md5("")));
        assertEquals("500", LockPackageBuilder.buildDualKeyPackage(SECURE, SN_INFO, KEY, hex + md5("")));
        // the key carries the same main key as the key file, so both frames agree
        assertEquals(LockPackageBuilder.buildLandlordPackage(SECURE, SN_INFO, ""),
                LockPackageBuilder.buildLandlordPackage(SECURE, SN_INFO, KEY));
        assertNotEquals(LockPackageBuilder.buildLandlordPackage(SECURE, SN_INFO, KEY),
                LockPackageBuilder.buildLandlordPackage(SECURE, SN_INFO, key("OtherMainKey-ZL300001")));
    }

    @Test
    public void versionChoice_secureIsV3_olderIsV1UpToBuild12Of2_0to2_3And3_0to3_1_elseV2() {
        // For older locks, the version is patch and build from bytes 3..5: 2.3 build 12 reads as
        // 12 (v1), build 13 reads as 13 (v2), and 3.0 patch 1 build 0 reads as 0x10000 (v2).
        String[][] cases = {
                {adv(0xBA, 2, 3, 0, 12), "1"}, {adv(0xBA, 3, 1, 0, 0), "1"},
                {adv(0xBA, 2, 3, 0, 13), "2"}, {adv(0xBA, 2, 4, 0, 0), "2"}, {adv(0xBA, 3, 2, 0, 0), "2"},
                {adv(0xBA, 3, 0, 1, 0), "2"},   // patch 1 lifts the version above 13
                {SECURE, "3"}};
        for (String[] c : cases) {
            byte[] f = OtaHexCodec.hexToBytes(LockPackageBuilder.buildSettingsPackage(c[0], SN_INFO, KEY));
            // A v3 frame holds at least one 16-byte block plus 4 header and 9 trailing bytes, so
            // its length byte is at least 26; a length byte of 14 therefore means v2.
            int version = f[1] == 0 ? 1 : f[2] == 14 ? 2 : 3;   // v2 sends mode 3 sub 5 in clear: 8 + MAC + checksum
            assertEquals(c[0], Integer.parseInt(c[1]), version);
            frame(OtaHexCodec.bytesToHex(f), version);
        }
        // an M300 secure lock whose version (patch, build) is below 0x103 * 256 gets kind 4, later ones kind 3
        assertEquals(4, frame(LockPackageBuilder.buildTimedPackage(adv(0xAB, 1, 2, 1, 0x2FF), SN_INFO, TIME, KEY), 3)[3]);
        // The lock above reads 0x0102FF, one below 0x103 * 256 = 0x010300, so it gets kind 4; this
        // lock reads 0x010300 exactly, which is not below the limit, so it gets kind 3.
        assertEquals(3, frame(LockPackageBuilder.buildTimedPackage(adv(0xAB, 1, 3, 1, 0x300), SN_INFO, TIME, KEY), 3)[3]);
    }
}
