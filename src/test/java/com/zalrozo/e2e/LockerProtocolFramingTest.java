/*
 * Connects to the lock through the library's ClientManager and then wraps the GATT callback in
 * Recorder, which logs every write to the write characteristic. Recorder can also report those
 * writes as failed. Frames go out through LockerProtocol.otaSend. Replies, or null on failure,
 * reach the replies list through the receive callback, and send() takes them from there. The
 * checks cover a short frame, a chunked unlock, a long record reply, and a failed chunk, in that
 * order, since each step relies on the lock state the one before it left.
 */
package com.zalrozo.e2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.zalrozo.blellib.bluetooth.ClientManager;
import com.zalrozo.blellib.bluetooth.LockerProtocol;
import com.zalrozo.blellib.datafactory.PowerOffRecord;
import com.zalrozo.codelib.LockPackageBuilder;
import com.zalrozo.ota.LockFrameParser;
import com.zalrozo.ota.OtaHexCodec;
import com.zalrozo.standin.ExampleKeys;
import com.zalrozo.standin.LockStandIn;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LockerProtocol against the lock: frames up to 20 bytes go out whole, longer ones in chunks
 * [0xFF, index, 18 bytes]; replies longer than 20 bytes come back in pieces and are put together.
 */
public class LockerProtocolFramingTest extends LockRig {
    /**
     * Filled by Recorder as raw written bytes and cleared before each send whose writes are
     * checked.
     */
    private final List<byte[]> writes = new ArrayList<>();
    private final List<byte[]> replies = new ArrayList<>();
    private LockerProtocol protocol;
    /**
     * Once set, every later write is reported to the app as GATT_FAILURE, whatever the real
     * status.
     */
    private boolean failWrite;

    @Test
    public void framesGoOutInChunksAndLongRepliesComeBackWhole() {
        boolean[] up = new boolean[1];
        ClientManager.getClient(app).connect(ExampleKeys.MAC, new BleConnectOptions.Builder().build(),
                (code, profile) -> up[0] = code == 0);
        waitFor("the connection", () -> up[0]);
        BluetoothGatt gatt = gatts().get(0);
        // Wrapping must come after the connection, since the callback being wrapped is the one
        // connect installed.
        shadowOf(gatt).setGattCallback(new Recorder(shadowOf(gatt).getGattCallback()));
        protocol = new LockerProtocol(app, ExampleKeys.MAC);
        // A failed receive is stored as null, so send() and the last check can tell a failure from
        // a reply.
        protocol.registerRecvCB((data, ok) -> replies.add(ok ? data : null));

        // 19 bytes: written as they are; the 31-byte advertising reply arrives whole
        byte[] advertising = send(OtaHexCodec.hexToBytes(OtaHexCodec.hexPayload));
        assertArrayEquals(OtaHexCodec.hexToBytes(OtaHexCodec.hexPayload), writes.get(0));
        assertEquals(31, advertising.length);
        assertTrue(LockFrameParser.isAckFrame(advertising));
        assertEquals(ExampleKeys.SERIAL, LockFrameParser.createAdvertising(ExampleKeys.SERIAL, advertising).getSerialNumber());
        String adv = LockFrameParser.createAdvertising(ExampleKeys.SERIAL, advertising).getData();

        // an unlock frame longer than 20 bytes goes out in numbered 20-byte chunks
        byte[] unlock = OtaHexCodec.hexToBytes(LockPackageBuilder.buildResponsePackage(adv, ExampleKeys.SN_INFO, 1, ExampleKeys.KEY));
        assertTrue(unlock.length > 20);
        writes.clear();
        byte[] reply = send(unlock);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Each chunk is 20 bytes: 0xFF, its index, then 18 bytes of frame, which are appended in
        // order.
        for (int i = 0; i < writes.size(); i++) {
            byte[] w = writes.get(i);
            assertEquals(20, w.length);
            assertEquals((byte) 0xFF, w[0]);
            assertEquals(i, w[1]);
            joined.write(w, 2, 18);
        }
        // A ceiling division: a 40-byte frame gives (40 + 17) / 18 = 3 chunks. The last chunk is
        // padded, so only the first unlock.length joined bytes are compared.
        assertEquals((unlock.length + 17) / 18, writes.size());
        assertArrayEquals(unlock, Arrays.copyOf(joined.toByteArray(), unlock.length));
        assertEquals(1, LockFrameParser.getFrameType(reply));
        assertEquals(LockStandIn.OPEN, lock.handleState());

        // eight lock and unlock records make a reply of 65 bytes, four notifications
        for (int i = 0; i < 7; i++) {
            // The third argument runs 2, 1, 2, …; together with the first unlock, that makes eight
            // records of alternating types.
            send(OtaHexCodec.hexToBytes(LockPackageBuilder.buildResponsePackage(adv, ExampleKeys.SN_INFO, 2 - i % 2, ExampleKeys.KEY)));
        }
        writes.clear();
        byte[] records = send(OtaHexCodec.hexToBytes(LockPackageBuilder.buildLandlordPackage(adv, ExampleKeys.SN_INFO, ExampleKeys.KEY)));
        assertEquals(65, records.length);
        List<PowerOffRecord> list = LockFrameParser.parsePowerOffRecords(records);
        assertEquals(8, list.size());
        for (int i = 0; i < 8; i++) assertEquals(i % 2 == 0 ? "01" : "02", list.get(i).getType());
        // Writes were cleared before the records request, so only cancels sent while that reply
        // came back are counted.
        long cancels = writes.stream().filter(w -> Arrays.equals(w, new byte[]{(byte) 0xFE, 0x01})).count();
        assertEquals("a cancel after each partial reply", 3, cancels);

        // a chunk the lock does not acknowledge ends the send, and the caller hears of it
        failWrite = true;
        int before = replies.size();
        // The unlock is sent directly rather than through send(), which would fail on the null
        // reply.
        protocol.otaSend(unlock);
        waitFor("the failure", () -> replies.size() > before);
        assertEquals(null, replies.get(before));
    }

    /**
     * Waits for exactly one new reply past the count taken before sending and insists it is not a
     * failure.
     */
    private byte[] send(byte[] frame) {
        int before = replies.size();
        protocol.otaSend(frame);
        waitFor("the reply", () -> replies.size() > before);
        byte[] r = replies.get(before);
        assertTrue("a whole reply", r != null);
        return r;
    }

    /** Sees each write to the lock's write characteristic, then passes the callback on. */
    private final class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback next;

        Recorder(BluetoothGattCallback next) {
            this.next = next;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The clone keeps each recorded write apart from later changes to the characteristic's
            // value.
            if (c.getUuid().equals(LockerProtocol.WriteCharacteristicUUID)) writes.add(c.getValue().clone());
            next.onCharacteristicWrite(g, c, failWrite ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            next.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            next.onConnectionStateChange(g, status, newState);
        }
    }
}
