/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library;

/** Response codes. Every request answers REQUEST_SUCCESS or a non-zero failure code. */
public class Constants {
    public static final int REQUEST_SUCCESS = 0;
}
