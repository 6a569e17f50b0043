/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.connect.response;

/** Result of write(): 0 once the characteristic write is acknowledged, non-zero on failure. */
public interface BleWriteResponse {
    void onResponse(int code);
}
