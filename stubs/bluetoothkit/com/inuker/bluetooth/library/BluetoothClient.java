/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE client over android.bluetooth.
 * <p>
 * Threading: all state lives on the main looper. A public method called on the main thread does its
 * work at once; called elsewhere, its work is posted to the main looper. Every answer to the caller
 * (search events, connect/write/notify responses, notifications, Bluetooth state) is delivered on the
 * main looper and never from inside the caller's own call. GATT callbacks are re-posted to the main
 * looper before they are acted on. Writes and notification set-ups run one at a time per device: the
 * next one starts only after the previous one's GATT callback (or its failure or timeout).
 */
public class BluetoothClient {
    private static final String TAG = "BluetoothClient";
    private static final int REQUEST_FAILED = -1;
    private static final long OPERATION_TIMEOUT_MS = 10000;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private BroadcastReceiver stateReceiver;
    private Search search;

    public BluetoothClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    // ---------------------------------------------------------------- adapter state

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBleSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter() != null;
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The listener hears BluetoothAdapter.ACTION_STATE_CHANGED: true on STATE_ON, false on STATE_OFF. */
    public void registerBluetoothStateListener(final BluetoothStateListener listener) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (listener == null || stateListeners.contains(listener)) return;
                stateListeners.add(listener);
                if (stateReceiver == null) {
                    stateReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context c, Intent intent) {
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;
                            for (BluetoothStateListener l : new ArrayList<>(stateListeners)) {
                                l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    if (Build.VERSION.SDK_INT >= 33) {
                        context.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        context.registerReceiver(stateReceiver, filter);
                    }
                }
            }
        });
    }

    /** This client keeps no connect-status listeners (the app registers none), so there is nothing to remove. */
    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
    }

    // ---------------------------------------------------------------- scanning

    private final class Search {
        final SearchResponse response;
        final int durationMs;
        int roundsLeft;
        Runnable endOfRound;
        final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                final byte[] record = scanRecord == null ? null : scanRecord.clone();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (search == Search.this) {
                            response.onDeviceFounded(new SearchResult(device, rssi, record));
                        }
                    }
                });
            }
        };

        Search(SearchRequest request, SearchResponse response) {
            this.response = response;
            // This stub reads only one duration and one round count, and every round is an LE
            // scan. BluetoothKit's search requests can also hold classic-discovery tasks, which
            // this stub never runs.
            this.durationMs = request.getDurationMs();
            this.roundsLeft = request.getTimes();
        }
    }

    /**
     * Legacy LE scan (BluetoothAdapter.startLeScan) for request's duration, as many rounds as asked.
     * onSearchStarted first, onDeviceFounded for each advertisement, onSearchStopped after the last
     * round. A search already running is canceled first.
     */
    public void search(final SearchRequest request, final SearchResponse response) {
        onMain(new Runnable() {
            @Override
            public void run() {
                cancelSearch();
                final Search s = new Search(request, response);
                search = s;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        response.onSearchStarted();
                    }
                });
                startRound(s);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void startRound(final Search s) {
        if (search != s) return;
        if (s.roundsLeft <= 0) {
            search = null;
            main.post(new Runnable() {
                @Override
                public void run() {
                    s.response.onSearchStopped();
                }
            });
            return;
        }
        s.roundsLeft--;
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.startLeScan(s.callback)) {
            Log.w(TAG, "LE scan round did not start (Bluetooth off?)");
        }
        s.endOfRound = new Runnable() {
            @Override
            public void run() {
                stopLeScan(s);
                startRound(s);
            }
        };
        main.postDelayed(s.endOfRound, s.durationMs);
    }

    @SuppressWarnings("deprecation")
    private void stopLeScan(Search s) {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) adapter.stopLeScan(s.callback);
    }

    /** Ends a running search; its response gets onSearchCanceled. */
    public void stopSearch() {
        onMain(new Runnable() {
            @Override
            public void run() {
                cancelSearch();
            }
        });
    }

    private void cancelSearch() {
        final Search s = search;
        if (s == null) return;
        search = null;
        main.removeCallbacks(s.endOfRound);
        stopLeScan(s);
        main.post(new Runnable() {
            @Override
            public void run() {
                s.response.onSearchCanceled();
            }
        });
    }

    // ---------------------------------------------------------------- connection

    /** One device: its GATT connection, its queue of operations and its notification listeners. */
    private final class Link {
        final String mac;
        final BleConnectOptions options;
        final List<BleConnectResponse> waiters = new ArrayList<>();
        final ArrayDeque<Operation> queue = new ArrayDeque<>();
        final Map<String, BleNotifyResponse> notifiers = new HashMap<>();
        BluetoothGatt gatt;
        int connectTries;
        int discoverTries;
        boolean connected;
        BleGattProfile profile;     // non-null once services are discovered: the link is ready
        Operation current;
        Runnable timeout;

        Link(String mac, BleConnectOptions options) {
            this.mac = mac;
            this.options = options;
        }
    }

    /** A characteristic write (writeResponse set) or a notification set-up (notifyResponse set). */
    private static final class Operation {
        final UUID service;
        final UUID character;
        final byte[] value;
        final BleWriteResponse writeResponse;
        final BleNotifyResponse notifyResponse;
        Runnable timeout;

        Operation(UUID service, UUID character, byte[] value, BleWriteResponse w, BleNotifyResponse n) {
            this.service = service;
            this.character = character;
            this.value = value;
            this.writeResponse = w;
            this.notifyResponse = n;
        }
    }

    /**
     * Connects with connectGatt(context, false, callback); once STATE_CONNECTED, discovers services.
     * response gets 0 and the profile when the services are known, or a non-zero code once the
     * retries of the options are used up. Already connected: 0 at once (posted).
     */
    public void connect(final String mac, final BleConnectOptions options, final BleConnectResponse response) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Link link = links.get(mac);
                if (link != null && link.profile != null) {
                    answerConnect(response, Constants.REQUEST_SUCCESS, link.profile);
                    return;
                }
                if (link == null) {
                    link = new Link(mac, options != null ? options : new BleConnectOptions.Builder().build());
                    links.put(mac, link);
                }
                link.waiters.add(response);
                if (link.gatt == null) openGatt(link);
            }
        });
    }

    private void openGatt(final Link link) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(link.mac)) {
            failConnect(link);
            return;
        }
        link.connected = false;
        link.discoverTries = 0;
        BluetoothDevice device = adapter.getRemoteDevice(link.mac);
        link.gatt = device.connectGatt(context, false, new GattCallback(link));
        if (link.gatt == null) {
            connectAttemptFailed(link);
            return;
        }
        startTimeout(link, link.options.getConnectTimeout(), true);
    }

    private void startTimeout(final Link link, int ms, final boolean connecting) {
        main.removeCallbacks(link.timeout);
        link.timeout = new Runnable() {
            @Override
            public void run() {
                if (links.get(link.mac) != link) return;
                Log.w(TAG, (connecting ? "connect" : "service discovery") + " timed out: " + link.mac);
                if (connecting) connectAttemptFailed(link);
                else discoverAttemptFailed(link);
            }
        };
        main.postDelayed(link.timeout, ms);
    }

    private void onConnectionState(Link link, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (link.connected) return;
            link.connected = true;
            discover(link);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            if (link.profile != null) {
                Log.w(TAG, "connection lost: " + link.mac);
                // Apart from the pending requests that fail, no one hears of the lost link,
                // because this stub keeps no connect-status listeners. BluetoothKit, by contrast,
                // reports a disconnect to listeners added with registerConnectStatusListener.
                drop(link);
            } else {
                connectAttemptFailed(link);
            }
        }
    }

    private void discover(Link link) {
        startTimeout(link, link.options.getServiceDiscoverTimeout(), false);
        if (!link.gatt.discoverServices()) discoverAttemptFailed(link);
    }

    private void onServicesDiscovered(Link link, int status) {
        if (link.profile != null) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            discoverAttemptFailed(link);
            return;
        }
        main.removeCallbacks(link.timeout);
        List<UUID> uuids = new ArrayList<>();
        for (BluetoothGattService service : link.gatt.getServices()) uuids.add(service.getUuid());
        link.profile = new BleGattProfile(uuids);
        for (BleConnectResponse r : link.waiters) answerConnect(r, Constants.REQUEST_SUCCESS, link.profile);
        link.waiters.clear();
    }

    private void connectAttemptFailed(Link link) {
        main.removeCallbacks(link.timeout);
        closeGatt(link);
        if (link.connectTries < link.options.getConnectRetry()) {
            link.connectTries++;
            openGatt(link);
        } else {
            failConnect(link);
        }
    }

    private void discoverAttemptFailed(Link link) {
        if (link.discoverTries < link.options.getServiceDiscoverRetry()) {
            link.discoverTries++;
            discover(link);
        } else {
            main.removeCallbacks(link.timeout);
            closeGatt(link);
            failConnect(link);
        }
    }

    private void failConnect(Link link) {
        if (links.get(link.mac) == link) links.remove(link.mac);
        for (BleConnectResponse r : link.waiters) answerConnect(r, REQUEST_FAILED, null);
        link.waiters.clear();
    }

    private void answerConnect(final BleConnectResponse r, final int code, final BleGattProfile profile) {
        if (r == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                r.onResponse(code, profile);
            }
        });
    }

    private void closeGatt(Link link) {
        BluetoothGatt gatt = link.gatt;
        link.gatt = null;
        link.connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /** Forgets the device: closes its GATT, fails what waits on it. */
    private void drop(Link link) {
        if (links.get(link.mac) == link) links.remove(link.mac);
        main.removeCallbacks(link.timeout);
        closeGatt(link);
        link.profile = null;
        for (BleConnectResponse r : link.waiters) answerConnect(r, REQUEST_FAILED, null);
        link.waiters.clear();
        if (link.current != null) {
            main.removeCallbacks(link.current.timeout);
            post(link.current, REQUEST_FAILED);
            link.current = null;
        }
        while (!link.queue.isEmpty()) post(link.queue.poll(), REQUEST_FAILED);
        link.notifiers.clear();
    }

    /** Disconnects and closes the device's GATT; pending requests of the device answer with a failure. */
    public void disconnect(final String mac) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Link link = links.get(mac);
                if (link != null) drop(link);
            }
        });
    }

    /** Drops the device's queued requests that have not started; they get no answer. The app passes 0 (all). */
    public void clearRequest(final String mac, int type) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Link link = links.get(mac);
                // The type argument is ignored, so every queued request is dropped. In
                // BluetoothKit the type picks which kind of request to clear, and only 0 clears
                // them all.
                if (link != null) link.queue.clear();
            }
        });
    }

    // ---------------------------------------------------------------- writes and notifications

    /** Writes value to the characteristic; response gets 0 on the write's GATT acknowledgement. */
    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        enqueue(mac, new Operation(service, character, value == null ? new byte[0] : value.clone(), response, null));
    }

    /**
     * Enables notifications of the characteristic (setCharacteristicNotification, then the 0x2902
     * descriptor set to ENABLE_NOTIFICATION_VALUE). response.onResponse(0) once the descriptor write is
     * acknowledged; from then on each value the device notifies reaches response.onNotify.
     */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        enqueue(mac, new Operation(service, character, null, null, response));
    }

    private void enqueue(final String mac, final Operation op) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Link link = links.get(mac);
                if (link == null || link.profile == null) {
                    post(op, REQUEST_FAILED);
                    return;
                }
                link.queue.add(op);
                next(link);
            }
        });
    }

    private void next(final Link link) {
        if (link.current != null || link.queue.isEmpty() || link.profile == null) return;
        final Operation op = link.queue.poll();
        link.current = op;
        op.timeout = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "no GATT answer for " + op.character + " on " + link.mac);
                finish(link, op, REQUEST_FAILED);
            }
        };
        main.postDelayed(op.timeout, OPERATION_TIMEOUT_MS);
        if (!start(link, op)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    finish(link, op, REQUEST_FAILED);
                }
            });
        }
    }

    /** Starts the GATT call of op; false if it could not be started. */
    @SuppressWarnings("deprecation")
    private boolean start(Link link, Operation op) {
        BluetoothGatt gatt = link.gatt;
        BluetoothGattService service = gatt.getService(op.service);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(op.character);
        if (c == null) {
            Log.w(TAG, "no characteristic " + op.character + " in service " + op.service);
            return false;
        }
        if (op.notifyResponse == null) {
            if (Build.VERSION.SDK_INT >= 33) {
                return gatt.writeCharacteristic(c, op.value, c.getWriteType()) == BluetoothStatusCodes.SUCCESS;
            }
            c.setValue(op.value);
            return gatt.writeCharacteristic(c);
        }
        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (d == null || !gatt.setCharacteristicNotification(c, true)) {
            Log.w(TAG, "cannot enable notifications of " + op.character);
            return false;
        }
        // From here on the stack hands this characteristic's notifications to the app.
        link.notifiers.put(key(op.service, op.character), op.notifyResponse);
        byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (Build.VERSION.SDK_INT >= 33) {
            return gatt.writeDescriptor(d, enable) == BluetoothStatusCodes.SUCCESS;
        }
        d.setValue(enable);
        return gatt.writeDescriptor(d);
    }

    /** A GATT acknowledgement (write or descriptor write) for characteristic uuid. */
    private void onOperationDone(Link link, UUID character, boolean descriptor, int status) {
        Operation op = link.current;
        if (op == null || !op.character.equals(character) || (op.notifyResponse != null) != descriptor) return;
        finish(link, op, status == BluetoothGatt.GATT_SUCCESS ? Constants.REQUEST_SUCCESS : REQUEST_FAILED);
    }

    private void finish(Link link, Operation op, int code) {
        if (link.current != op) return;
        main.removeCallbacks(op.timeout);
        link.current = null;
        if (op.notifyResponse != null && code != Constants.REQUEST_SUCCESS
                && link.notifiers.get(key(op.service, op.character)) == op.notifyResponse) {
            link.notifiers.remove(key(op.service, op.character));
        }
        answer(op, code);
        next(link);
    }

    private void answer(Operation op, int code) {
        if (op.writeResponse != null) op.writeResponse.onResponse(code);
        if (op.notifyResponse != null) op.notifyResponse.onResponse(code);
    }

    private void post(final Operation op, final int code) {
        main.post(new Runnable() {
            @Override
            public void run() {
                answer(op, code);
            }
        });
    }

    private void onNotification(Link link, UUID service, UUID character, byte[] value) {
        BleNotifyResponse r = link.notifiers.get(key(service, character));
        if (r != null) r.onNotify(service, character, value);
    }

    private static String key(UUID service, UUID character) {
        return service + "/" + character;
    }

    // ---------------------------------------------------------------- plumbing

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    /** Re-posts every GATT event to the main looper; events of a closed or replaced GATT are ignored. */
    private final class GattCallback extends BluetoothGattCallback {
        private final Link link;

        GattCallback(Link link) {
            this.link = link;
        }

        private void later(final BluetoothGatt gatt, final Runnable r) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (links.get(link.mac) == link && link.gatt == gatt) r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            later(gatt, new Runnable() {
                @Override
                public void run() {
                    onConnectionState(link, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            later(gatt, new Runnable() {
                @Override
                public void run() {
                    BluetoothClient.this.onServicesDiscovered(link, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, final int status) {
            final UUID uuid = c.getUuid();
            later(gatt, new Runnable() {
                @Override
                public void run() {
                    onOperationDone(link, uuid, false, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, final int status) {
            final UUID uuid = d.getCharacteristic() == null ? null : d.getCharacteristic().getUuid();
            later(gatt, new Runnable() {
                @Override
                public void run() {
                    onOperationDone(link, uuid, true, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            changed(gatt, c, value);
        }

        /** Before API 33 only this form is called; from 33 on the three-argument form above carries the value. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            if (Build.VERSION.SDK_INT < 33) changed(gatt, c, c.getValue());
        }

        private void changed(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            final UUID service = c.getService() == null ? null : c.getService().getUuid();
            final UUID character = c.getUuid();
            final byte[] copy = value == null ? new byte[0] : value.clone();
            later(gatt, new Runnable() {
                @Override
                public void run() {
                    onNotification(link, service, character, copy);
                }
            });
        }
    }
}
