/*
 * Runs a block-by-block firmware upload over the F000FFC0 service, paced entirely by device
 * notifications. oadUpgrade copies the image, subscribes to FFC5 and FFC1 notifications and writes
 * a 22-byte image header to FFC1. onOtaReceived then answers each notification. A zero status on
 * FFC1 brings control command 1, the device's block size reply brings command 3, and each block
 * request is answered with that block written to FFC2 plus a progress report. blockSize, imageData
 * and progressCallback are set by oadUpgrade or by notifications, and are read when building
 * blocks.
 */
package com.zalrozo.blellib.bluetooth;

import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.utils.proxy.ProxyInterceptor;
import com.zalrozo.ota.OtaHexCodec;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public class OadLockerProtocol implements ProxyInterceptor {

    public static final UUID ServiceUUID
            = UUID.fromString("F000FFC0-0451-4000-B000-000000000000");

    public static final UUID CmdCharacteristicUUID
            = UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
    public static final UUID WriteCharacteristicUUID
            = UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
    public static final UUID NotifyCharacteristicUUID
            = UUID.fromString("F000FFC5-0451-4000-B000-000000000000");

    public static final int REQUEST_SUCCESS = 0x00;

    /**
     * Block size in bytes, including the 4-byte block number, used until the device reports its
     * own.
     */
    public static final int DEFAULTBLOCKSIZE = 0x0010;

    private ICBrecvProgress progressCallback;
    private String logTag = "OadLockerProtocol";
    private int blockSize;
    private int currentBlock;
    private byte[] imageData;
    private Context context;
    private String macAddress;

    /**
     * Write outcomes are only logged; no write is retried or chained, because the device's next
     * request drives the transfer.
     */
    private final BleWriteResponse writeResponse = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            if (code == REQUEST_SUCCESS) {
                Log.i(logTag, "BleWriteResponse -> success");
            } else {
                Log.i(logTag, "BleWriteResponse -> failed");
            }
        }
    };

    private final BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        public void onNotify(UUID service, UUID character, byte[] value) {
            if (service.equals(ServiceUUID)) {
                onOtaReceived(character, value);
            }
        }

        @Override
        public void onResponse(int code) {
            if (code == REQUEST_SUCCESS) {
                Log.i(logTag, "mNotifyRsp -> success");
            } else {
                Log.i(logTag, "mNotifyRsp -> failed");
            }
        }
    };

    /**
     * Handles FFC1 notifications with the same dispatch as notifyResponse; onOtaReceived tells the
     * two apart by characteristic UUID.
     */
    private final BleNotifyResponse cmdNotifyResponse = new BleNotifyResponse() {
        public void onNotify(UUID service, UUID character, byte[] value) {
            if (service.equals(ServiceUUID)) {
                onOtaReceived(character, value);
            }
        }

        @Override
        public void onResponse(int code) {
            if (code == REQUEST_SUCCESS) {
                Log.i(logTag, "mCmdNotifyRsp -> success");
            } else {
                Log.i(logTag, "mCmdNotifyRsp -> failed");
            }
        }
    };

    public OadLockerProtocol(Context context, String macAddress) {
        this.context = context;
        this.macAddress = macAddress;
        this.blockSize = DEFAULTBLOCKSIZE;
    }

    /**
     * Control commands are single bytes written to FFC5, the same characteristic that carries the
     * device's notifications.
     */
    private void sendOadControlCmd(byte cmd) {
        byte[] bytes = new byte[]{cmd};
        Log.i(logTag, "------------ OADControlCmd ------------" + " \n" + "startOad -> " + OtaHexCodec.bytesToHex(bytes));
        writeValue(bytes, NotifyCharacteristicUUID);
    }

    @Override
    public boolean onIntercept(Object o, Method method, Object[] objects) {
        return false;
    }

    private void onOtaReceived(UUID characteristicUUID, byte[] value) {

        Log.i(logTag, "------------ otaRecv ------------" + " recvBytes = " + OtaHexCodec.bytesToHex(value));
        Log.i(logTag, "characteristicUUID.toString() -> " + characteristicUUID.toString());

        if (characteristicUUID.equals(CmdCharacteristicUUID)) {
            // A first byte of zero on FFC1 is answered with control command 1.
            if (value[0] == REQUEST_SUCCESS) {
                sendOadControlCmd((byte) 1);
            }
        } else if (characteristicUUID.equals(NotifyCharacteristicUUID)) {
            switch (value[0]) {
                case (byte) 0x01:
                    // The block size arrives little-endian in bytes 1 and 2; for example, 0xF0
                    // 0x00 gives 240. It replaces the default before command 3 is sent.
                    int block = (value[1] & 0xFF) + (value[2] & 0xFF) * 256;
                    Log.i(logTag, "deviceBlockSize -> " + block);
                    if (block != blockSize) {
                        this.blockSize = block;
                    }
                    sendOadControlCmd((byte) 3);
                    break;
                case (byte) 0x12:
                    // The sub-status in byte 1 selects the reply; unlisted codes are ignored.
                    switch (value[1]) {
                        case 0x00:
                            // The requested block index is little-endian in bytes 2 to 5, so this
                            // notification must be at least 6 bytes long.
                            int index = ((value[5] & 0xFF) << 24)
                                    | ((value[4] & 0xFF) << 16)
                                    | ((value[3] & 0xFF) << 8)
                                    | value[2] & 0xFF;
                            Log.i(logTag, "index -> " + index);
                            byte[] bytes = buildBlock(index);
                            Log.i(logTag, "block[] -> " + OtaHexCodec.bytesToHex(bytes));
                            if (this.progressCallback != null) {
                                // Progress counts the payload bytes sent through this block. With
                                // blockSize 16 and a 30-byte image, block 2 carries 6 bytes, and
                                // (6 + 12 * 2) / 30 gives 1.0.
                                this.progressCallback.upgradeProgress((float) ((bytes.length - 4) + (blockSize - 4) * index) / (float) (imageData.length));
                            }
                            writeValue(bytes, WriteCharacteristicUUID);
                            break;
                        case 0x03:
                            // Sub-status 0x03 is answered with command 1 again.
                            sendOadControlCmd((byte) 1);
                            break;
                        case 0x04:
                            Log.i(logTag, "OAD_ALREADY_STARTED-------------------");
                            break;
                        case 0x05:
                            Log.i(logTag, "OAD_NOT_STARTED-----------------------");
                            break;
                        case 0x0E:
                            Log.i(logTag, "固件下载完成，需要一个指令啊啊啊啊啊a");
                            // Sub-status 0x0E is answered with control command 0x04.
                            sendOadControlCmd((byte) 0x04);
                            break;
                        case 0x01:
                            Log.i(logTag, "CRC-----------------------------------");
                            break;
                    }
                    break;
            }
        }
    }

    private void writeValue(byte[] frame, UUID characterUUID) {
        Log.i(logTag, "------------ writeValue ------------" +

                " \n" +
                "frame -> " + OtaHexCodec.bytesToHex(frame) + "\n" +
                "characteristicUUID.toString -> " + characterUUID.toString());
        ClientManager.getClient(context).write(macAddress, ServiceUUID, characterUUID, frame, this.writeResponse);
    }

    /**
     * The frame is the block number in 4 little-endian bytes, followed by blockSize - 4 image
     * bytes starting at block * (blockSize - 4). The last block is cut at the image end: with
     * blockSize 16 and a 30-byte image, block 2 takes bytes 24 to 29 and gives a 10-byte frame.
     * The work array holds at most 252 payload bytes, so blockSize must not exceed 256. A block
     * starting past the image end makes copyOfRange throw.
     */
    private byte[] buildBlock(int block) {

        byte[] tembyte = new byte[1 + 4 + 252];
        tembyte[0] = (byte) block;
        tembyte[1] = (byte) (block >> 8);
        tembyte[2] = (byte) (block >> 16);
        tembyte[3] = (byte) (block >> 24);
        int subLength = blockSize - 4;

        int startIndex = block * subLength;
        int endIndex = startIndex + subLength;

        if ((startIndex + subLength) > imageData.length) {
            endIndex = imageData.length;
            subLength = endIndex - startIndex;
        }
        byte[] tem = Arrays.copyOfRange(imageData, startIndex, endIndex);

        for (int i = 0; i < subLength; ++i) {
            tembyte[i + 4] = tem[i];
        }

        // Trims the frame to 4 plus the actual payload length.
        tem = Arrays.copyOfRange(tembyte, 0, subLength + 4);
        return tem;
    }

    public void oadUpgrade(byte[] firmware, ICBrecvProgress icBrecvProgress) {

        // An empty image is ignored, and the image must be at least 76 bytes, since the header
        // copy below reads that many.
        if (firmware.length == 0) {
            return;
        }

        this.progressCallback = icBrecvProgress;

        if (this.currentBlock != 0) {
            this.currentBlock = 0;
        }
        // The copy keeps later changes to the caller's array out of blocks built during the
        // transfer.
        imageData = new byte[firmware.length];
        for (int i = 0; i < firmware.length; i++) {
            imageData[i] = firmware[i];
        }
        byte[] headData = new byte[76];
        for (int i = 0; i < 76; i++) {
            headData[i] = imageData[i];
        }

        // The image header is 22 bytes taken from header offsets 0-7, 12-13, 16-19, 24-27 and
        // 32-35.
        byte[] imageID = new byte[(8 + 2 + 4 + 4 + 4)];
        for (int i = 0; i < 8; i++) {
            imageID[i] = headData[i];
        }
        for (int i = 0; i < 2; i++) {
            imageID[8 + i] = headData[12 + i];
        }
        for (int i = 0; i < 4; i++) {
            imageID[10 + i] = headData[16 + i];
        }
        for (int i = 0; i < 4; i++) {
            imageID[14 + i] = headData[24 + i];
        }
        for (int i = 0; i < 4; i++) {
            imageID[18 + i] = headData[32 + i];
        }
        Log.i(logTag, "-------- oadUpgrade -------- \n" +
                "imageID -> " + OtaHexCodec.bytesToHex(imageID) + "\n" +
                "image.length -> " + firmware.length);

        // Both subscriptions are requested before the header is written, since the device's
        // replies to it arrive as notifications.
        ClientManager.getClient(context).notify(macAddress, ServiceUUID, NotifyCharacteristicUUID, this.notifyResponse);
        ClientManager.getClient(context).notify(macAddress, ServiceUUID, CmdCharacteristicUUID, this.cmdNotifyResponse);
        writeValue(imageID, CmdCharacteristicUUID);
    }

}
