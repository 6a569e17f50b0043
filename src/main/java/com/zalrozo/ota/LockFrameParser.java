/*
 * Reads fields out of lock reply frames held in byte arrays. Frames with the 0xAA header carry a
 * type pair in bytes 3 and 4 and, in replies, a status in byte 5; checkPackState also accepts 0xFF
 * as a header and uses the big-endian length in bytes 1 and 2. getFrameType and isAckFrame
 * classify a frame by that pair, parseCommandId reads the status, and parseTimestamp and
 * parsePowerOffRecords decode a payload only for status 0 and their own type pair. All methods are
 * static and keep no state.
 */
package com.zalrozo.ota;

import com.zalrozo.blellib.datafactory.LockerAdvertising;
import com.zalrozo.blellib.datafactory.PowerOffRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LockFrameParser {
    public enum PackState { PackOK, PackNoFull, PackError }

    public LockFrameParser() { }

    /**
     * Maps a type pair to a small id: a frame with 02 03 in bytes 3 and 4 gives 0x03, one with 02
     * 02 gives 0x0D, and any other pair or header gives 0. Byte 0 is always read and bytes 3 and 4
     * once it is 0xAA, so at least 5 bytes are needed.
     */
    public static int getFrameType(byte[] byteData) {
        int cmdId = 0x00;

        if (byteData[0] == (byte) 0xAA) {
            if (byteData[3] == 0x03 && byteData[4] == 0x11) {
                cmdId = 0x01;
            } else if (byteData[3] == 0x03 && byteData[4] == 0x12) {
                cmdId = 0x02;
            } else if (byteData[3] == 0x02 && byteData[4] == 0x03) {
                cmdId = 0x03;
            } else if (byteData[3] == 0x01 && byteData[4] == 0x06) {
                cmdId = 0x04;
            } else if (byteData[3] == 0x01 && byteData[4] == 0x31) {
                cmdId = 0x05;
            } else if (byteData[3] == 0x03 && byteData[4] == 0x05) {
                cmdId = 0x06;
            } else if (byteData[3] == 0x03 && byteData[4] == 0x31) {
                cmdId = 0x07;
            } else if (byteData[3] == 0x03 && byteData[4] == 0x32) {
                cmdId = 0x08;
            } else if (byteData[3] == 0x02 && byteData[4] == 0x30) {
                cmdId = 0x09;
            } else if (byteData[3] == 0x01 && byteData[4] == 0x32) {
                cmdId = 0x0A;
            } else if (byteData[3] == 0x01 && byteData[4] == 0x01) {
                cmdId = 0x0B;
            } else if (byteData[3] == 0x01 && byteData[4] == 0x08) {
                cmdId = 0x0C;
            } else if (byteData[3] == 0x02 && byteData[4] == 0x02) {
                cmdId = 0x0D;
            }
        }

        return cmdId;
    }

    /**
     * size is the number of bytes received so far, and the declared length counts the bytes after
     * the 3-byte header. Example: bytes 1 and 2 of 00 0E declare 14, so 17 bytes is PackOK and 16
     * is PackNoFull. Any other first byte is PackError whatever the size.
     */
    public static PackState checkPackState(byte[] bytes, int size) {
        if (bytes[0] == (byte) 0xAA || bytes[0] == (byte) 0xFF) {
            if (size >= ((bytes[1] & 0xFF) << 8 |
                         (bytes[2] & 0xFF)) + 3) {
                return PackState.PackOK;
            } else {
                return PackState.PackNoFull;
            }
        } else {
            return PackState.PackError;
        }

    }

    public static boolean isAckFrame(byte[] byteData) {
        return byteData[0] == (byte) 0xAA
            && byteData[3] == 0x02
            && byteData[4] == 0x04;
    }


    /**
     * Returns byte 5 unchanged when it lies in 0x00 to 0x0B, otherwise -1; a first byte other than
     * 0xAA also gives -1. Needs at least 6 bytes.
     */
    public static int parseCommandId(byte[] byteData) {
        int cmdId = -1; //default

        if (byteData[0] == (byte) 0xAA) {
            switch(byteData[5]) {
                case 0x00: cmdId = 0x0;  break;
                case 0x01: cmdId = 0x1;  break;
                case 0x02: cmdId = 0x2;  break;
                case 0x03: cmdId = 0x3;  break;
                case 0x04: cmdId = 0x4;  break;
                case 0x05: cmdId = 0x5;  break;
                case 0x06: cmdId = 0x6;  break;
                case 0x07: cmdId = 0x7;  break;
                case 0x08: cmdId = 0x8;  break;
                case 0x09: cmdId = 0x9;  break;
                case 0x0A: cmdId = 0xA;  break;
                case 0x0B: cmdId = 0xB;  break;
            }
        }

        return cmdId;
    }

    /**
     * Only a reply with status 0 and type 02 02 is decoded; null input, another header, another
     * type or a non-zero status all return 0.
     */
    public static long parseTimestamp(byte[] byteData) {
        if (byteData == null) {
            return 0;
        }

        if (byteData[0] != (byte) 0xAA) {
            return 0;
        }

        if (byteData[5] != (byte) 0x00 || byteData[3] != 0x02 || byteData[4] != 0x02) {
            return 0;
        }

        // Bytes 6 to 9 fill the low half of an 8-byte buffer and the top four stay zero, so
        // getLong reads them as an unsigned big-endian 32-bit number: 00 00 01 00 gives 256. The
        // frame must hold at least 10 bytes.
        byte[] time = new byte[8];
        for (int i = 4; i < 8; i++) {
            time[i] = byteData[2 + i];
        }

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(time, 0, time.length);
        // put leaves the position at 8; flip moves it back to 0 with limit 8, and without it
        // getLong would throw BufferUnderflowException.
        buffer.flip();//need flip
        return buffer.getLong();

    }

    public static LockerAdvertising createAdvertising(String sn , byte[] data) {
        // Null data gives null instead of an advertisement object.
        if (data == null) {
            return null;
        }

        return new LockerAdvertising(sn, data);
    }

    private static final byte[] hexDigits = "0123456789ABCDEF".getBytes();
    /**
     * Accepts only a reply of at least 8 bytes with status 0 and type 02 03. The record count is
     * byte 7 read as a signed byte, so a value of 0x80 or more makes the loop not run and an empty
     * list comes back.
     */
    public static List<PowerOffRecord> parsePowerOffRecords(byte[] byteData) {
        if (byteData == null) {
            return null;
        }

        if (byteData.length < 8 || byteData[0] != (byte) 0xAA) {
            return null;
        }

        if (byteData[5] != (byte) 0x00 || byteData[3] != 0x02 || byteData[4] != 0x03) {
            return null;
        }
        List<PowerOffRecord> powerOffRecordList = new ArrayList<PowerOffRecord>();

        int num = byteData[7];
        int start = 1;
        for (int i = 0; i < num; i++) {
            PowerOffRecord record = new PowerOffRecord();

            // Records are 7 bytes long and begin at byte 8: the first spans bytes 8 to 14, the
            // second 15 to 21. A record that would run past the end stops the loop, so fewer than
            // num records can be returned.
            start += 7;
            if (start + 7 > byteData.length) {
                break;
            }
            // Bytes start+3 to start+6 are read big-endian as the record time.
            record.setTime(OtaHexCodec.byte4ToInt(byteData, start + 3));

            // The type byte becomes two upper-case hex characters, for example 0x2A gives "2A";
            // the masks drop the sign extension of negative bytes.
            int high = byteData[start + 2] >> 4 & 0x0f; //High 4 bit.
            int low = byteData[start + 2] & 0x0f;     //Low 4 bit.

            byte[] hexStr = new byte[2];
            hexStr[0] = hexDigits[high];
            hexStr[1] = hexDigits[low];
            record.setType(new String(hexStr));

            powerOffRecordList.add(record);
        }

        return powerOffRecordList;
    }
}
