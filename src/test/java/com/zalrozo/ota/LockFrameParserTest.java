/*
 * Runs the lock-frame parser and the hex codec on hand-built frames. It covers sorting replies by
 * mode and sub-command, checking that a frame is complete, reading the result byte, timestamps and
 * power-off records, building the advertising model from scan bytes or from a reply, and reversing
 * AES encryption.
 */
package com.zalrozo.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrozo.blellib.datafactory.LockerAdvertising;
import com.zalrozo.blellib.datafactory.PowerOffRecord;
import com.zalrozo.codelib.crypto.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockFrameParserTest {

    /**
     * Layout: 0xAA at byte 0, byte 2 holding the total length minus 3, then mode, sub-command and
     * result at bytes 3 to 5, payload from byte 6, and one trailing byte left at zero. For
     * example, reply(2, 2, 0, 1, 2, 3, 4) gives 11 bytes, with byte 2 equal to 8.
     */
    private static byte[] reply(int mode, int sub, int result, int... payload) {
        byte[] frame = new byte[7 + payload.length];
        frame[0] = (byte) 0xAA;
        frame[2] = (byte) (frame.length - 3);
        frame[3] = (byte) mode;
        frame[4] = (byte) sub;
        frame[5] = (byte) result;
        for (int i = 0; i < payload.length; i++) {
            frame[6 + i] = (byte) payload[i];
        }
        return frame;
    }

    /**
     * Builds a 24-byte advertisement: version 1, 2, 3 at bytes 1 to 3, board model at byte 6, then
     * flags, handle state and magnet state at bytes 7 to 9, lock events 0x0102 at bytes 10 and 11,
     * and the serial at byte 16. The serial must have at least 8 bytes.
     */
    private static byte[] advertising(int flags, int handle, int magnet, String serial) {
        byte[] adv = new byte[24];
        adv[0] = (byte) 0xAB;
        adv[1] = 1;
        adv[2] = 2;
        adv[3] = 3;
        adv[6] = 2;
        adv[7] = (byte) flags;
        adv[8] = (byte) handle;
        adv[9] = (byte) magnet;
        adv[10] = 0x01;
        adv[11] = 0x02;
        System.arraycopy(serial.getBytes(), 0, adv, 16, 8);
        return adv;
    }

    @Test
    public void sortsRepliesByModeAndSub() {
        // Mode and sub-command pick the type: (3, 0x11) gives 1, (3, 0x12) gives 2, (2, 3) gives
        // 3, (1, 8) gives 12 and (2, 2) gives 13. A pair not listed, such as (1, 3), gives 0.
        assertEquals(1, LockFrameParser.getFrameType(reply(3, 0x11, 0)));
        assertEquals(2, LockFrameParser.getFrameType(reply(3, 0x12, 0)));
        assertEquals(3, LockFrameParser.getFrameType(reply(2, 3, 0)));
        assertEquals(12, LockFrameParser.getFrameType(reply(1, 8, 0)));
        assertEquals(13, LockFrameParser.getFrameType(reply(2, 2, 0)));
        assertEquals(0, LockFrameParser.getFrameType(reply(1, 3, 0)));
        assertTrue(LockFrameParser.isAckFrame(reply(2, 4, 0)));
        assertFalse(LockFrameParser.isAckFrame(reply(2, 3, 0)));
    }

    @Test
    public void packStateFollowsTheLengthBytes() {
        byte[] frame = reply(2, 2, 0, 1, 2, 3, 4);
        assertEquals(LockFrameParser.PackState.PackOK, LockFrameParser.checkPackState(frame, frame.length));
        // A frame one byte shorter than byte 2 announces counts as incomplete; a wrong first byte
        // is an error even at full length.
        assertEquals(LockFrameParser.PackState.PackNoFull, LockFrameParser.checkPackState(frame, frame.length - 1));
        frame[0] = 0x55;
        assertEquals(LockFrameParser.PackState.PackError, LockFrameParser.checkPackState(frame, frame.length));
    }

    @Test
    public void resultCodeIsTheSixthByte() {
        assertEquals(0, LockFrameParser.parseCommandId(reply(3, 0x11, 0)));
        assertEquals(6, LockFrameParser.parseCommandId(reply(3, 0x11, 6)));
        assertEquals(-1, LockFrameParser.parseCommandId(reply(3, 0x11, 0x40)));
    }

    @Test
    public void timestampIsReadOnlyFromASuccessfulTimeReply() {
        // The four payload bytes are read big-endian: 0x01BA8140 = 16777216 + 12189696 + 33024 +
        // 64 = 29000000. A non-zero result, or a sub-command other than 2, gives 0.
        assertEquals(29000000L, LockFrameParser.parseTimestamp(reply(2, 2, 0, 0x01, 0xBA, 0x81, 0x40)));
        assertEquals(0L, LockFrameParser.parseTimestamp(reply(2, 2, 1, 0x01, 0xBA, 0x81, 0x40)));
        assertEquals(0L, LockFrameParser.parseTimestamp(reply(2, 3, 0, 0x01, 0xBA, 0x81, 0x40)));
    }

    @Test
    public void recordsAreSevenBytesEachFromByteEight() {
        // Bytes 6 and 7 are 0 and 2. Each 7-byte record then holds two zero bytes, the type byte
        // shown as two digits, and a big-endian time, so the second record ends in 0x41 and reads
        // 29000001.
        byte[] frame = reply(2, 3, 0, 0, 2,
                0, 0, 0x01, 0x01, 0xBA, 0x81, 0x40,
                0, 0, 0x03, 0x01, 0xBA, 0x81, 0x41);
        List<PowerOffRecord> records = LockFrameParser.parsePowerOffRecords(frame);
        assertEquals(2, records.size());
        assertEquals("01", records.get(0).getType());
        assertEquals(29000000L, records.get(0).getTime());
        assertEquals("03", records.get(1).getType());
        assertEquals(29000001L, records.get(1).getTime());
        assertNull(LockFrameParser.parsePowerOffRecords(reply(2, 3, 5, 0, 0)));
    }

    @Test
    public void advertisingIsParsedFromScanBytesAndFromTheReplyFrame() {
        byte[] adv = advertising(0x03, 2, 1, "A1B2C3D4");
        LockerAdvertising scanned = new LockerAdvertising(adv);
        assertEquals("A1B2C3D4", scanned.getSerialNumber());
        assertTrue(scanned.isImageA());
        assertTrue(scanned.isMagnetEnable());
        assertEquals(2, scanned.getStates());
        assertEquals(1, scanned.getMagnetStates());
        assertEquals(2, scanned.getBordModel());
        assertEquals("1.2.3", scanned.getSoftVersion());
        assertEquals(0x0102, scanned.getLockEvents());
        assertEquals(OtaHexCodec.bytesToHex(adv), scanned.getData());

        int[] payload = new int[24];
        for (int i = 0; i < 24; i++) {
            // The bytes are copied into ints because reply takes int varargs. Each value is cast
            // back to a byte there, so bytes above 0x7F that became negative ints come out
            // unchanged.
            payload[i] = advertising(0, 0, 0, "A1B2C3D4")[i];
        }
        LockerAdvertising replied = LockFrameParser.createAdvertising("A1B2C3D4", reply(2, 4, 0, payload));
        assertEquals("A1B2C3D4", replied.getSerialNumber());
        assertFalse(replied.isImageA());
        assertFalse(replied.isMagnetEnable());
        assertEquals(0, replied.getStates());
    }

    @Test
    public void decryptToHexReversesAesCipher() throws Exception {
        String key = "0123456789ABCDEF";
        String hex = OtaHexCodec.bytesToHex("payload-of-twenty-ch".getBytes());
        byte[] cipherText = AesCipher.encrypt((hex + "TAIL").getBytes(), key);
        assertEquals("payload-of-twenty-ch", OtaHexCodec.decryptToHex(OtaHexCodec.bytesToHex(cipherText), key));
        assertNull(OtaHexCodec.decryptToHex(OtaHexCodec.bytesToHex(cipherText), "FEDCBA9876543210"));
    }
}
