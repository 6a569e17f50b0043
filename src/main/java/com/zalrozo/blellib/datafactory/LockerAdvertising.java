package com.zalrozo.blellib.datafactory;

import com.zalrozo.ota.OtaHexCodec;

import java.util.Arrays;

/**
 * The lock's 24 advertising bytes (scan record bytes 5..28), also carried by the advertising
 * reply frame from byte 6 on. Layout:
 * [0] 0xAB secure lock / 0xBA older lock, [1..3] software version major.minor.patch,
 * [4..5] firmware build, [6] board model, [7] flags (bit0 image A, bit1 magnet enabled),
 * [8] handle state (0 locked, 1 open, 2 jammed), [9] magnet state (0 door open, 1 closed),
 * [10..11] lock events, [12..15] sequence, [16..23] lock serial in ASCII.
 */
public class LockerAdvertising {
    private final byte[] bytes;

    public LockerAdvertising(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, 24);
    }

    public LockerAdvertising(byte[] bytes, String lockSn) {
        this(bytes);
    }

    /** From an advertising reply frame: 0xAA, length, mode, sub, result, then the 24 bytes. */
    public LockerAdvertising(String lockSn, byte[] frame) {
        this(Arrays.copyOfRange(frame, 6, 30));
    }

    public String getSerialNumber() {
        return OtaHexCodec.bytesRangeToString(bytes, 16, 24);
    }

    public boolean isImageA() {
        return (bytes[7] & 0x01) != 0;
    }

    public boolean isMagnetEnable() {
        return (bytes[7] & 0x02) != 0;
    }

    public int getStates() {
        return bytes[8];
    }

    public int getMagnetStates() {
        return bytes[9];
    }

    public int getBordModel() {
        return bytes[6] & 0xff;
    }

    public String getSoftVersion() {
        return (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
    }

    public int getLockEvents() {
        return (bytes[10] & 0xff) << 8 | (bytes[11] & 0xff);
    }

    /** The hex string that the frame builders take as lockWatch. */
    public String getData() {
        return OtaHexCodec.bytesToHex(bytes);
    }
}
