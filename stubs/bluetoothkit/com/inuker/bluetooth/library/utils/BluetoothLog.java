/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.utils;

import android.util.Log;

/** Logging under one tag. */
public class BluetoothLog {
    private static final String TAG = "BluetoothKit";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
