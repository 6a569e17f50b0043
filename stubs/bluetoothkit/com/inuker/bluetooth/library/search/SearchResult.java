/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/** One advertisement seen during a scan. Two results are equal when they come from the same device address. */
public class SearchResult {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    private String address() {
        return device == null ? null : device.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchResult)) return false;
        String a = address();
        return a != null && a.equals(((SearchResult) o).address());
    }

    @Override
    public int hashCode() {
        String a = address();
        return a == null ? 0 : a.hashCode();
    }
}
