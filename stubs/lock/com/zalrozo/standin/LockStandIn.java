/*
 * Stand-in for the physical Bluetooth door lock (a device, not software of this project). It plays
 * the lock against the app's android.bluetooth calls through Robolectric's Bluetooth shadows:
 * it advertises its 24 advertising bytes with its serial, accepts the GATT connection, exposes the
 * lock service (fff0: write fff2, notify fff3) and the OAD service (F000FFC0: FFC1, FFC2, FFC5),
 * reassembles the 20-byte frames LockerProtocol writes, answers each command with a reply frame
 * computed from its state, locks and unlocks, restarts into image A after the upgrade command,
 * takes the OAD blocks and comes back as the normal image. Like a real lock it holds its key
 * file's secretKey, with which it reads the mode and sub of an encrypted frame; it checks no MAC.
 * Everything runs on the main looper; notifications are sent only once the app has enabled them.
 */
package com.zalrozo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LockStandIn {
    static final UUID LOCK_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID LOCK_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID LOCK_NOTIFY = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID OAD_IMAGE_ID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    static final UUID OAD_CONTROL = UUID.fromString("f000ffc5-0451-4000-b000-000000000000");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int LOCKED = 0, OPEN = 1;
    /** Record types in the record list: unlock, lock (the app shows them as manual unlock / lock). */
    static final int RECORD_UNLOCK = 0x01, RECORD_LOCK = 0x02;
    static final int RESULT_OK = 0, RESULT_UNKNOWN_CMD = 4;
    /** OAD block: 4 bytes of index and 236 of image, one 240-byte write. */
    static final int OAD_BLOCK_SIZE = 240;
    static final long ADVERTISING_INTERVAL_MS = 1000, CONNECTION_INTERVAL_MS = 30, REBOOT_MS = 300;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String mac;
    private final byte[] serial;
    private final byte[] aesKey;

    // the device's state
    private int handle = LOCKED;
    private boolean imageA;
    private int lockEvents;
    private long clockBaseMs = System.currentTimeMillis(), clockSetAt = SystemClock.elapsedRealtime();
    private final List<int[]> records = new ArrayList<>();   // {type, minutes}
    private byte[] config;
    private byte[] image, installedImage;
    private int nextBlock;
    private Link link;   // the connected phone, if any
    private int heard;   // advertisements a scanning phone received

    /** serial: the 8 characters of the key file's lockSn; secretKey: the key file's secretKey. */
    public LockStandIn(Context context, String mac, String serial, String secretKey) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.mac = mac;
        this.device = adapter.getRemoteDevice(mac);
        this.serial = Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 8);
        this.aesKey = secretKey.getBytes(StandardCharsets.US_ASCII);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising, every second, while no phone is connected. */
    public void powerOn() {
        main.removeCallbacks(advertise);
        main.post(advertise);
    }

    public void powerOff() {
        main.removeCallbacks(advertise);
        link = null;
    }

    public int handleState() {
        return handle;
    }

    public boolean isImageA() {
        return imageA;
    }

    /** How many of its advertisements a scanning phone has received. */
    public int timesHeard() {
        return heard;
    }

    /** The lock's clock, seconds since the epoch. */
    public long clockSeconds() {
        return (clockBaseMs + SystemClock.elapsedRealtime() - clockSetAt) / 1000;
    }

    public void setClock(long epochSeconds) {
        clockBaseMs = epochSeconds * 1000;
        clockSetAt = SystemClock.elapsedRealtime();
    }

    /** The plain text of the last configuration frame (mode, sub, 0, 0, settings...), or null. */
    public byte[] lastConfig() {
        return config;
    }

    /** The image the last completed OAD transfer installed, or null. */
    public byte[] installedImage() {
        return installedImage;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (link == null) {
                byte[] record = scanRecord();
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    cb.onLeScan(device, -50, record);
                    heard++;
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** The 24 advertising bytes (layout of blellib.datafactory.LockerAdvertising). */
    byte[] advertising() {
        byte[] a = new byte[24];
        a[0] = (byte) 0xAB;                    // secure (v3) lock
        a[1] = 1; a[2] = 2; a[3] = 5;          // software 1.2.5
        a[5] = 7;                              // build
        a[6] = 1;                              // board model
        a[7] = (byte) (imageA ? 0x01 : 0x00);  // flags: image A; magnet sensor off
        a[8] = (byte) handle;
        a[9] = 1;                              // magnet: door closed
        a[10] = (byte) (lockEvents >> 8);
        a[11] = (byte) lockEvents;
        a[15] = 1;                             // sequence
        System.arraycopy(serial, 0, a, 16, 8);
        return a;
    }

    /** Flags AD, then manufacturer data carrying the 24 bytes at indices 5..28. */
    private byte[] scanRecord() {
        byte[] r = new byte[31];
        r[0] = 2; r[1] = 0x01; r[2] = 0x06;
        r[3] = 25; r[4] = (byte) 0xFF;
        System.arraycopy(advertising(), 0, r, 5, 24);
        return r;
    }

    // ------------------------------------------------------------------ connection

    private void accept(final BluetoothGatt gatt) {
        final Link l = new Link(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(l);
        for (BluetoothGattService s : l.services) {
            shadowOf(gatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
            }
        }
        main.post(() -> {
            if (shadowOf(gatt).isClosed()) return;
            link = l;
            shadowOf(gatt).notifyConnection(mac);
        });
    }

    /** One GATT connection: sees the app's writes before passing each callback on to the app. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<BluetoothGattService> services = new ArrayList<>();
        final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
        final Set<UUID> notifying = new HashSet<>();
        final Map<UUID, List<byte[][]>> held = new HashMap<>();
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            int w = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            int n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            services.add(service(LOCK_SERVICE, LOCK_WRITE, w, LOCK_NOTIFY, n));
            services.add(service(OAD_SERVICE, OAD_IMAGE_ID, w | n, OAD_BLOCK, w, OAD_CONTROL, w | n));
        }

        private BluetoothGattService service(UUID uuid, Object... charsAndProps) {
            BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < charsAndProps.length; i += 2) {
                int props = (Integer) charsAndProps[i + 1];
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) charsAndProps[i], props,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                s.addCharacteristic(c);
                chars.put(c.getUuid(), c);
            }
            return s;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) link = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (link == this) received(c.getUuid(), c.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            if (link != this || !CCC.equals(d.getUuid())) return;
            UUID c = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(c);
                return;
            }
            notifying.add(c);
            List<byte[][]> waiting = held.remove(c);
            if (waiting != null) for (byte[][] v : waiting) notify(c, v);
        }

        /**
         * Sends one answer (one or more notifications, back to back) a connection interval later,
         * or holds it until the app enables notifications there.
         */
        void notify(final UUID c, final byte[]... values) {
            if (!notifying.contains(c)) {
                if (!held.containsKey(c)) held.put(c, new ArrayList<byte[][]>());
                held.get(c).add(values);
                return;
            }
            main.postDelayed(() -> {
                BluetoothGattCharacteristic ch = chars.get(c);
                for (byte[] v : values) {
                    if (link != this) return;
                    ch.setValue(v);
                    app.onCharacteristicChanged(gatt, ch, v);
                }
            }, CONNECTION_INTERVAL_MS);
        }
    }

    private void received(UUID c, byte[] v) {
        if (v == null || v.length == 0) return;
        if (LOCK_WRITE.equals(c)) lockBytes(v);
        else if (OAD_IMAGE_ID.equals(c)) oadImageId(v);
        else if (OAD_CONTROL.equals(c)) oadControl(v[0]);
        else if (OAD_BLOCK.equals(c)) oadBlock(v);
    }

    /** Restarts: drops the connection, then advertises again, as image A or as the normal image. */
    private void reboot(final boolean intoImageA) {
        main.postDelayed(() -> {
            Link l = link;
            link = null;
            if (l != null) shadowOf(l.gatt).notifyDisconnection(mac);
            imageA = intoImageA;
        }, REBOOT_MS);
    }

    // ------------------------------------------------------------------ lock service

    /** Whole frames (0xAA...) or chunks [0xFF, index, 18 bytes]; [0xFE, 0x01] (cancel) is ignored. */
    private void lockBytes(byte[] v) {
        ByteArrayOutputStream f = link.frame;
        if (v[0] == (byte) 0xAA) {
            f.reset();
            f.write(v, 0, v.length);
        } else if (v[0] == (byte) 0xFF && v.length > 2) {
            if (v[1] == 0) f.reset();
            if (f.size() != (v[1] & 0xFF) * 18) {   // a chunk out of order: drop the frame
                f.reset();
                return;
            }
            f.write(v, 2, v.length - 2);
        } else {
            return;
        }
        byte[] b = f.toByteArray();
        if (b.length < 3 || b[0] != (byte) 0xAA) return;
        int length = ((b[1] & 0x0F) << 8 | (b[2] & 0xFF)) + 3;   // bit 0x10 of b[1] marks a secure frame
        if (b.length < length) return;
        f.reset();
        execute(Arrays.copyOf(b, length));
    }

    private void execute(byte[] f) {
        int last = f.length - 1;
        if (f.length < 7 || (byte) sum(f, 3, last) != f[last]) return;   // not a frame: ignored
        byte[] body;   // from byte 4 on: mode, sub, ...
        if ((f[1] & 0x10) != 0) {
            // secure frame: bytes 4 .. length-9 are AES/ECB ciphertext, then an 8-byte MAC and the checksum
            body = decrypt(Arrays.copyOfRange(f, 4, f.length - 9));
            if (body == null) return;
        } else {
            // plain frame: kind, 10 bytes of user id, then mode and sub
            if (f.length < 17) return;
            body = Arrays.copyOfRange(f, 14, f.length - 1);
        }
        if (body.length < 2) return;
        int mode = body[0] & 0xFF, sub = body[1] & 0xFF;
        switch (mode << 8 | sub) {
            case 0x0204:   // advertising
                reply(mode, sub, RESULT_OK, advertising());
                break;
            case 0x0202:   // lock time, minutes
                reply(mode, sub, RESULT_OK, int4(clockSeconds() / 60));
                break;
            case 0x0203:   // records
                reply(mode, sub, RESULT_OK, recordList());
                break;
            case 0x0311:   // unlock
            case 0x0312:   // lock
                turn(sub == 0x12 ? LOCKED : OPEN);
                reply(mode, sub, RESULT_OK, new byte[0]);
                break;
            case 0x0305:   // delete records
                records.clear();
                reply(mode, sub, RESULT_OK, new byte[0]);
                break;
            case 0x0103:   // set time, seconds at body[4..7]
                setClock(((body[4] & 0xFFL) << 24) | ((body[5] & 0xFF) << 16) | ((body[6] & 0xFF) << 8) | (body[7] & 0xFF));
                reply(mode, sub, RESULT_OK, new byte[0]);
                break;
            case 0x0106:   // configuration
                config = body;
                reply(mode, sub, RESULT_OK, new byte[0]);
                break;
            case 0x0108:   // key replaced
                reply(mode, sub, RESULT_OK, new byte[0]);
                break;
            case 0x0304:   // upgrade: restart into image A
                reply(mode, sub, RESULT_OK, new byte[0]);
                reboot(true);
                break;
            default:
                reply(mode, sub, RESULT_UNKNOWN_CMD, new byte[0]);
        }
    }

    private void turn(int state) {
        if (state == handle) return;
        handle = state;
        lockEvents++;
        records.add(new int[]{state == LOCKED ? RECORD_LOCK : RECORD_UNLOCK, (int) (clockSeconds() / 60)});
    }

    /** [0, count], then per record: index (2 bytes), type, minutes (4 bytes, big-endian). */
    private byte[] recordList() {
        int n = Math.min(records.size(), 100);
        byte[] p = new byte[2 + 7 * n];
        p[1] = (byte) n;
        for (int i = 0; i < n; i++) {
            int[] r = records.get(records.size() - n + i);
            p[2 + 7 * i + 1] = (byte) i;
            p[2 + 7 * i + 2] = (byte) r[0];
            System.arraycopy(int4(r[1]), 0, p, 2 + 7 * i + 3, 4);
        }
        return p;
    }

    /** [0xAA, length (2), mode, sub, result, payload, checksum], notified in pieces of at most 20. */
    private void reply(int mode, int sub, int result, byte[] payload) {
        byte[] r = new byte[7 + payload.length];
        r[0] = (byte) 0xAA;
        r[1] = (byte) ((r.length - 3) >> 8);
        r[2] = (byte) (r.length - 3);
        r[3] = (byte) mode;
        r[4] = (byte) sub;
        r[5] = (byte) result;
        System.arraycopy(payload, 0, r, 6, payload.length);
        r[r.length - 1] = (byte) sum(r, 3, r.length - 1);
        List<byte[]> pieces = new ArrayList<>();
        byte[] previous = null;
        for (int at = 0; at < r.length; ) {
            int n = Math.min(20, r.length - at);
            byte[] piece = Arrays.copyOfRange(r, at, at + n);
            if (n > 1 && Arrays.equals(piece, previous)) {   // the app drops a repeated value
                piece = Arrays.copyOf(piece, --n);
            }
            pieces.add(piece);
            previous = piece;
            at += n;
        }
        link.notify(LOCK_NOTIFY, pieces.toArray(new byte[0][]));
    }

    // ------------------------------------------------------------------ OAD service

    /** Image id: 8 bytes id, 2 versions, 4 info, 4 length (little-endian), 4 software version. */
    private void oadImageId(byte[] v) {
        if (!imageA || v.length < 18) {
            link.notify(OAD_IMAGE_ID, new byte[]{1});
            return;
        }
        int length = (v[14] & 0xFF) | (v[15] & 0xFF) << 8 | (v[16] & 0xFF) << 16 | (v[17] & 0xFF) << 24;
        image = new byte[length];
        nextBlock = 0;
        link.notify(OAD_IMAGE_ID, new byte[]{0});
    }

    private void oadControl(byte cmd) {
        if (image == null) return;
        if (cmd == 0x01) {          // block size
            link.notify(OAD_CONTROL, new byte[]{1, (byte) OAD_BLOCK_SIZE, (byte) (OAD_BLOCK_SIZE >> 8)});
        } else if (cmd == 0x03) {   // start: ask for block 0
            nextBlock = 0;
            askBlock();
        } else if (cmd == 0x04 && nextBlock * (OAD_BLOCK_SIZE - 4) >= image.length) {   // enable the image
            installedImage = image;
            image = null;
            reboot(false);
        }
    }

    private void oadBlock(byte[] v) {
        int index = (v[0] & 0xFF) | (v[1] & 0xFF) << 8 | (v[2] & 0xFF) << 16 | (v[3] & 0xFF) << 24;
        if (image == null || index != nextBlock || v.length < 5) return;
        int at = index * (OAD_BLOCK_SIZE - 4);
        System.arraycopy(v, 4, image, at, Math.min(v.length - 4, image.length - at));
        nextBlock++;
        if (nextBlock * (OAD_BLOCK_SIZE - 4) >= image.length) {
            link.notify(OAD_CONTROL, new byte[]{0x12, 0x0E});   // all blocks received
        } else {
            askBlock();
        }
    }

    private void askBlock() {
        int i = nextBlock;
        link.notify(OAD_CONTROL, new byte[]{0x12, 0x00, (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)});
    }

    // ------------------------------------------------------------------ bytes

    private byte[] decrypt(byte[] cipherText) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            return c.doFinal(cipherText);
        } catch (Exception e) {
            return null;
        }
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i];
        return s;
    }

    private static byte[] int4(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
