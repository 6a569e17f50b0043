/*
 * Keeps one BluetoothClient for the whole process, built on the first getClient call and returned
 * to every later caller.
 */
package com.zalrozo.blellib.bluetooth;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

public class ClientManager {
    private static BluetoothClient client;

    public static BluetoothClient getClient(Context context) {
        if (client == null) {
            synchronized (ClientManager.class) {
                if (client == null) {
                    // Only the first caller's context builds the client; contexts passed in later
                    // calls are not used.
                    client = new BluetoothClient(context);
                }
            }
        }
        return client;
    }
}
