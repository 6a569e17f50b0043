/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The services a connected device offers (their UUIDs). */
public class BleGattProfile {
    private final List<UUID> services;

    public BleGattProfile(List<UUID> services) {
        this.services = Collections.unmodifiableList(new ArrayList<>(services));
    }

    @Override
    public String toString() {
        return "BleGattProfile" + services;
    }
}
