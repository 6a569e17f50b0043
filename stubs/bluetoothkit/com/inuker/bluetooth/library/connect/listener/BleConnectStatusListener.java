/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.connect.listener;

/** Connection status of one device. */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
