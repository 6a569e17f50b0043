/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.search;

/** A BLE scan: rounds of durationMs each, repeated the given number of times. */
public class SearchRequest {
    private final int durationMs;
    private final int times;

    private SearchRequest(int durationMs, int times) {
        this.durationMs = durationMs;
        this.times = times;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getTimes() {
        return times;
    }

    public static class Builder {
        private int durationMs = 10000;
        private int times = 1;

        /** Scan for BLE devices durationMs at a time, times rounds in a row. */
        public Builder searchBluetoothLeDevice(int durationMs, int times) {
            this.durationMs = durationMs;
            this.times = times;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(durationMs, times);
        }
    }
}
