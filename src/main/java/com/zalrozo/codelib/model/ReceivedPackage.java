package com.zalrozo.codelib.model;

import com.zalrozo.ota.OtaHexCodec;

/**
 * The lock's 24 advertising bytes (lockWatch), as blellib's LockerAdvertising lays them out:
 * [0] 0xAB secure lock / 0xBA older lock, [1..3] software version major.minor.patch,
 * [4..5] firmware build, [6] board model, [7] flags, [8] handle state, [9] magnet state,
 * [10..11] lock events, [12..15] sequence, [16..23] lock serial in ASCII.
 */
public class ReceivedPackage {
    private final byte[] data;

    public ReceivedPackage(byte[] lockWatch) {
        this.data = lockWatch;
    }

    public int getSequence() {
        return (data[12] & 0xff) << 24 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 8 | (data[15] & 0xff);
    }

    public boolean isSecure() {
        return data[0] == (byte) 0xAB;
    }

    // patch then firmware build, [3..5] big-endian: 0x103 * 256 is patch 1 build 0x300, and 13 is patch 0 build 13
    public int getVersion() {
        return (data[3] & 0xff) << 16 | (data[4] & 0xff) << 8 | (data[5] & 0xff);
    }

    public int getMajorVersion() {
        return data[1] & 0xff;
    }

    public int getMinorVersion() {
        return data[2] & 0xff;
    }

    public String getLockSn() {
        return OtaHexCodec.bytesRangeToString(data, 16, 24);
    }
}
