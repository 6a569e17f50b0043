/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.connect.options;

/** How hard connect() tries: retries after the first attempt, and timeouts in milliseconds. */
public class BleConnectOptions {
    private final int connectRetry;
    private final int connectTimeout;
    private final int serviceDiscoverRetry;
    private final int serviceDiscoverTimeout;

    private BleConnectOptions(Builder b) {
        connectRetry = b.connectRetry;
        connectTimeout = b.connectTimeout;
        serviceDiscoverRetry = b.serviceDiscoverRetry;
        serviceDiscoverTimeout = b.serviceDiscoverTimeout;
    }

    public int getConnectRetry() {
        return connectRetry;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getServiceDiscoverRetry() {
        return serviceDiscoverRetry;
    }

    public int getServiceDiscoverTimeout() {
        return serviceDiscoverTimeout;
    }

    public static class Builder {
        private int connectRetry = 0;
        private int connectTimeout = 30000;
        private int serviceDiscoverRetry = 0;
        private int serviceDiscoverTimeout = 30000;

        public Builder setConnectRetry(int retry) {
            connectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(int timeoutMs) {
            connectTimeout = timeoutMs;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            serviceDiscoverRetry = retry;
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeoutMs) {
            serviceDiscoverTimeout = timeoutMs;
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
