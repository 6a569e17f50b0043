/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** Result of connect(): code 0 with the discovered services, or a non-zero code and null. */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
