package com.zalrozo.blellib.datafactory;

import java.io.Serializable;

/**
 * A lock found by a scan: its 24 advertising bytes and its MAC address. Stored as a BLOB in
 * sdk_lockmodel and passed between screens, hence Serializable.
 */
public class LockerModel implements Serializable {
    private byte[] bytes;
    private String macAddress;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
