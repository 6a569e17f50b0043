/*
 * Sends a byte message to a lock over the fff2 characteristic and collects the reply from fff3
 * notifications. otaSend copies the message and writes the first frame. Each successful write
 * callback then writes the next frame from nextOtaFrame, so frames go out one at a time until the
 * data runs out. Notifications are appended to recvBuffer until LockFrameParser reports a complete
 * or broken packet, and the outcome goes to the callback from registerRecvCB, which should be
 * registered before otaSend.
 */
package com.zalrozo.blellib.bluetooth;

import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.inuker.bluetooth.library.utils.proxy.ProxyInterceptor;
import com.zalrozo.ota.OtaHexCodec;
import com.zalrozo.ota.LockFrameParser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public class LockerProtocol implements ProxyInterceptor {
    public static final UUID ServiceUUID
            = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CmdCharacteristicUUID
            = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WriteCharacteristicUUID
            = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID ReadCharacteristicUUID
            = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID NotifyCharacteristicUUID
            = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final int REQUEST_SUCCESS = 0x00;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_CANCELED = -2;
    private Context context;
    private String macAddress;
    /**
     * Index of the next unsent byte of otaData; nextOtaFrame advances it and otaSend resets it.
     */
    private int sendOffset;
    /**
     * String form of the last notification, used to spot an identical repeat.
     */
    private String lastNotifyValue;
    private byte[] recvBuffer;
    private int recvLength = 0;
    private ICBrecvData recvCallback;
    /**
     * Set once per instance, so notifications are subscribed only on the first otaSend.
     */
    private boolean notifyEnabled;
    private byte[] otaData;

    public LockerProtocol(Context context, String macAddress) {
        this.context = context;
        this.macAddress = macAddress;
    }

    private final BleWriteResponse writeResponse = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            // A successful write, including the two-byte FE 01 frame, pulls the next frame, which
            // does nothing once otaData is used up. A failed write reports failure and ends the
            // chain.
            if (code == REQUEST_SUCCESS) {
                sendNextFrame();
            } else if (recvCallback != null) {
                recvCallback.recv(null, false);
            }
        }
    };

    private void writeFrame(byte[] value) {
        Log.i("LockLib", "----------- writeCharacteristic ----------  frame -> " + OtaHexCodec.bytesToHex(value));
        ClientManager.getClient(context).write(this.macAddress, ServiceUUID, WriteCharacteristicUUID, value, this.writeResponse);
    }

    private final BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        public void onNotify(UUID service, UUID character, byte[] value) {
            Log.e("LockLib", "onNotify  value -> " + ByteUtils.byteToString(value));
            if (service.equals(ServiceUUID) && character.equals(NotifyCharacteristicUUID)) {
                // A notification equal to the previous one is not appended again; the FE 01 frame
                // is written instead.
                if (lastNotifyValue == null || !lastNotifyValue.equals(ByteUtils.byteToString(value))) {
                    lastNotifyValue = ByteUtils.byteToString(value);
                    receiveData(value);
                } else {
                    sendCancelCommand();
                }
            }
        }

        @Override
        public void onResponse(int code) {
            Log.e("LockLib", "onResponse  code -> " + code);
        }
    };

    /**
     * Returns null once all data is sent, and data of at most 20 bytes goes out raw in one frame.
     * Longer data is split into 20-byte frames: 0xFF, the frame index sendOffset / 18 truncated to
     * a byte, then up to 18 payload bytes, with the last frame zero-padded. For 40 bytes, the
     * frames start at offsets 0, 18 and 36 with indices 0, 1 and 2, and the third carries 4 data
     * bytes and 14 zeros.
     */
    private byte[] nextOtaFrame() {

        int otaFrameSize = 18;
        int otaLength = 20;
        int sendCommandType = 0xFF;

        int dataLength = otaData.length;
        int transByte = dataLength - sendOffset; // 待传输
        Log.i("LockLib", "------------ subPackageOTAData");
        if (transByte <= 0) {
            return null;
        } else if (dataLength <= otaLength) {
            byte[] tem = Arrays.copyOfRange(otaData, sendOffset, dataLength);
            sendOffset = dataLength;
            Log.i("LockLib", "tem -> " + OtaHexCodec.bytesToHex(tem));
            return tem;
        } else {
            if (transByte > otaFrameSize) {
                transByte = otaFrameSize;
            }

            byte[] bytes = new byte[otaLength];
            bytes[0] = (byte) sendCommandType;
            bytes[1] = (byte) (sendOffset / otaFrameSize);

            for (int i = 0; i < transByte; ++i) {
                bytes[2 + i] = otaData[sendOffset + i];
            }

            sendOffset = sendOffset + transByte;
            return bytes;
        }
    }

    @Override
    public boolean onIntercept(Object o, Method method, Object[] objects) {
        return false;
    }

    private void sendCancelCommand() {
        int sendCommandType = 0xFE;
        int length = 0x01;
        byte[] bytes = new byte[]{(byte) sendCommandType, (byte) length};
        writeFrame(bytes);
    }

    private void receiveData(byte[] recvBytes) {

        // A reply packet may span several notifications but must fit in 1024 bytes in total.
        int maxNumRecvBuffer = 1024;

        if (recvBytes == null || recvBytes.length == 0) {
            if (this.recvCallback != null) {
                this.recvCallback.recv(null, false);
            }
            return;
        }
        if (this.recvBuffer == null) {
            this.recvBuffer = new byte[maxNumRecvBuffer];
            this.recvLength = 0;
        }
        // On overflow the length is reset but the array kept, so the next notification starts a
        // new packet in it.
        if (recvBytes.length > maxNumRecvBuffer - this.recvLength) {
            if (this.recvCallback != null) {
                this.recvCallback.recv(null, false);
            }
            recvLength = 0;
            return;
        }

        for (int i = 0; i < recvBytes.length; i++) {
            this.recvBuffer[this.recvLength + i] = recvBytes[i];
        }
        this.recvLength = this.recvLength + recvBytes.length;
        // The parser sees the whole accumulated packet; for example, notifications of 20, 20 and 5
        // bytes give a length of 45.
        LockFrameParser.PackState checkResult = LockFrameParser.checkPackState(this.recvBuffer, this.recvLength);
        if (checkResult == LockFrameParser.PackState.PackError) {

            if (this.recvCallback != null) {
                this.recvCallback.recv(null, false);
            }
            recvLength = 0;
        } else if (checkResult == LockFrameParser.PackState.PackOK) {
            if (this.recvCallback != null) {
                // Copies exactly recvLength bytes, not the whole 1024-byte buffer, before the
                // buffer is dropped.
                byte[] bytes = new byte[this.recvLength];
                for (int i = 0; i < recvLength; i++) {
                    bytes[i] = this.recvBuffer[i];
                }
                this.recvCallback.recv(bytes, true);
            }
            this.recvBuffer = null;
            recvLength = 0;
        } else if (checkResult == LockFrameParser.PackState.PackNoFull) {
            // An incomplete packet keeps its bytes for the next notification and writes the FE 01
            // frame.
            sendCancelCommand();
        }
    }

    public void otaSend(byte[] sendByte) {
        Log.i("LockLib", "----------- otaSend  sendByte -> " + OtaHexCodec.bytesToHex(sendByte));

        // Clearing the repeat check and the buffer starts each call fresh; the buffer is
        // reallocated with length 0 on the next notification.
        this.lastNotifyValue = null;
        this.recvBuffer = null;

        if (sendByte == null || sendByte.length == 0) {
            return;
        }
        if (sendOffset != 0) {
            sendOffset = 0;
        }
        // The copy keeps later changes to the caller's array out of frames still to be sent.
        otaData = new byte[sendByte.length];
        for (int i = 0; i < sendByte.length; i++) {
            this.otaData[i] = sendByte[i];
        }
        sendNextFrame();
        if (!this.notifyEnabled) {
            this.notifyEnabled = true;
            ClientManager.getClient(context).notify(macAddress, ServiceUUID, NotifyCharacteristicUUID, notifyResponse);
        }
    }

    private void sendNextFrame() {
        Log.i("LockLib", "----------- sendNextFrame ----------");
        byte[] frame = nextOtaFrame();

        if (frame == null || frame.length == 0) {
            return;
        }
        Log.i("LockLib", "frame -> " + OtaHexCodec.bytesToHex(frame));
        // With no MAC address the frame is consumed, since sendOffset has already advanced, but it
        // is never written, and no callback follows to continue.
        if (this.macAddress != null) {
            writeFrame(frame);
        }
    }

    public void registerRecvCB(ICBrecvData icBrecvData) {
        this.recvCallback = icBrecvData;
    }
}
