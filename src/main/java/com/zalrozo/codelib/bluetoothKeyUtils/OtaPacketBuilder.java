/*
 * Builds byte frames for a Bluetooth device link. A frame holds a 0xAA marker, a flag byte and a
 * length byte, the kind byte, then mode, sub and a mode-specific payload. Most branches add an
 * 8-byte tag, and every frame ends with a one-byte checksum from OtaHexCodec.sumBytes.
 * buildCommandFrame puts a 10-byte ID before mode and sub and sends its payloads in the clear.
 * buildSecureFrame and buildEncryptedFrame place mode and sub at index 4, and in many branches
 * AES-encrypt everything from index 4 onward before the tag is taken, so the tag covers
 * ciphertext. Tags come from hmacWithCounterAndMessage, keyed by raw DeviceInfo key bytes or by a
 * key derived through hmacWithCounter or buildEncryptedPayload; all three use the HMAC inner/outer
 * pad construction over HashUtils.hash. In the three DeviceInfo builders the steps run in a fixed
 * order (payload, optional encryption and zero fill, tag, checksum, then the length byte), which
 * is why tag input starts at index 3.
 */
package com.zalrozo.codelib.bluetoothKeyUtils;

import com.zalrozo.codelib.crypto.AesCipher;
import com.zalrozo.codelib.model.DeviceInfo;
import com.zalrozo.ota.OtaHexCodec;

import java.util.Arrays;

/**
 * Static helpers only, with no fields, so calls share nothing beyond the DeviceInfo objects passed
 * in and the arrays handed between helpers.
 */
public class OtaPacketBuilder {
    /*
      构建数据帧头部
      @param kind 数据包类别
      @param mode 数据包模式
      @param sub 数据包子类别
      @param deviceID 设备ID
      @return 返回构建好的数据帧头部数组
     */
    public static byte[] buildFrameHeader(int kind, int mode, int sub, String deviceID) {
        // 创建一个256字节长度的byte数组，用于存储构建好的数据帧头部
        byte[] bakedData = new byte[256];
        // 设置首字节为0xAA
        bakedData[0] = (byte) 0xAA;

        // 设置第二字节和第三字节为0和0x0E
        bakedData[1] = 0x00;
        // Byte 2 is the frame length minus the three leading bytes. The checksum lands at index
        // 16, so the frame spans 17 bytes and 17 - 3 = 14 = 0x0E. Byte 1 stays 0x00, as in
        // buildCommandFrame, while the other two builders put 0x10 there.
        bakedData[2] = 0x0E;
        // Kind, mode and sub are narrowed to one byte each, so only their low eight bits reach the
        // frame; a kind of 0x104 would be sent as 0x04.
        bakedData[3] = (byte) kind;
        bakedData[4] = (byte) mode;
        bakedData[5] = (byte) sub;
        // 设置第七到第十字节为0
        bakedData[6] = 0x00;
        // Indexes 6 to 9 are zero, and with the ID at 10 to 15 they make a fixed body before the
        // checksum at 16. The whole 256-byte buffer is returned, so callers see zeros after index
        // 16.
        bakedData[7] = 0x00;
        bakedData[8] = 0x00;
        bakedData[9] = 0x00;

        // 将设备ID转换为byte数组
        byte[] deviceIdBA = deviceID.getBytes();
        // 将设备ID复制到数据帧中
        for (int i = 0; i < 6; i++) {
            // The device ID fills indexes 10 to 15 from its platform-default-charset encoding. It
            // must encode to at least six bytes or the loop throws ArrayIndexOutOfBoundsException;
            // bytes past the sixth are ignored.
            bakedData[i + 4 + 6] = deviceIdBA[i];
        }

        // 计算校验和并添加到数据帧头部
        byte checkSum = (byte) OtaHexCodec.sumBytes(bakedData, 13, 3);
        // 设置校验和
        bakedData[16] = checkSum;
        // 返回构建好的数据帧头部数组
        return bakedData;
    }
    /**
     * 构建完整的OTA命令帧
     *
     * @param kind 命令类型
     * @param mode 命令模式
     * @param sub 子命令类型
     * @return 构建好的命令帧字节数组
     */
    public static byte[] buildCommandFrame(DeviceInfo deviceInfo, int kind, int mode, int sub) {
        // 提取设备信息中的密钥和ID字节数组
        byte[] bleKeyBA = deviceInfo.getMainKey().getBytes();
        // The lock serial becomes exactly 10 bytes: Arrays.copyOf zero-pads a shorter encoding and
        // cuts a longer one. A nine-character ASCII serial therefore yields nine bytes plus one
        // zero at index 13.
        byte[] userIDBA = Arrays.copyOf(deviceInfo.getLockSn().getBytes(), 10);
        // These keys are encoded with the platform default charset. Branches below read 20 bytes
        // from whichever key they use, so that key must encode to at least 20 bytes.
        byte[] homeIDBA = deviceInfo.getSecretKey().getBytes();
        byte[] revocationKeyBA = deviceInfo.getAuthKey().getBytes();
        // The serial is also read character by character in sub 4 and passed to
        // buildEncryptedPayload. Both take the low byte of each char rather than a charset
        // encoding.
        String executedUserID = deviceInfo.getLockSn();
        // Fresh Java arrays are zero-filled, so any index not written below reads as zero in the
        // tag input and the frame. This includes indexes 1 and 2 until the end of the method.
        byte[] bakedData = new byte[256];
        bakedData[0] = (byte) 0xAA;
        // Index 3 holds kind and is the first byte of every tag input range. The marker at 0 and
        // the length bytes at 1 and 2 are never part of the tag.
        bakedData[3] = (byte) kind;
        // The ten ID bytes occupy indexes 4 to 13, which pushes mode and sub to 14 and 15 and
        // gives a 16-byte header before any payload.
        for (int i = 0; i < 10; i++) {
            bakedData[i + 4] = userIDBA[i];
        }
        bakedData[14] = (byte) mode;
        bakedData[15] = (byte) sub;
        byte checkSum;
        // dataLength is the next free index, which equals the frame length so far. Each branch
        // writes at it and then advances it.
        int dataLength = 16;
        // Modes other than 1, 2 and 3 match no case, so the frame keeps just the 16-byte header,
        // gets no tag and ends with the checksum.
        switch (mode) {
            case 0x01:
                // Sub 1 carries 20 main-key bytes at 16 to 35, so the payload ends at 36.
                if (sub == 1) {
                    for (int i = 0; i < 20; i++) {
                        bakedData[i + 16] = bleKeyBA[i];
                    }
                    dataLength = 36;
                } else if (sub == 2) {
                    // Sub 2 sends the low 32 bits of the millisecond clock big-endian at 16 to 19.
                    // Higher bits are cut off, so t = 0x0000018A12345678 is sent as 12 34 56 78;
                    // the unsigned shift makes no difference to these four bytes.
                    long t = deviceInfo.getTimeMillis();
                    bakedData[16] = (byte) (t >>> 24);
                    bakedData[17] = (byte) (t >>> 16);
                    bakedData[18] = (byte) (t >>> 8);
                    bakedData[19] = (byte) (t);
                    dataLength = 20;
                } else if (sub == 3) {
                    // Sub 3 converts milliseconds to seconds and adds the time-zone offset times
                    // 3600, so an offset of 8 adds 28800 seconds. The sum is sent as four
                    // big-endian bytes, like sub 2.
                    long t = deviceInfo.getTimeMillis()/1000 + deviceInfo.getTimeZoneOffset() * 60 * 60;
                    bakedData[16] = (byte) (t >>> 24);
                    bakedData[17] = (byte) (t >>> 16);
                    bakedData[18] = (byte) (t >>> 8);
                    bakedData[19] = (byte) (t);
                    dataLength = 20;
                } else if (sub == 4) {
                    // Sub 4 writes the first nine serial characters at 16 to 24 and 20 secret-key
                    // bytes at 25 to 44, ending at 45. A serial shorter than nine characters
                    // throws StringIndexOutOfBoundsException.
                    for (int i = 0; i < 9; i++) {
                        bakedData[i + 16] = (byte) executedUserID.charAt(i);
                    }
                    for (int i = 0; i < 20; i++) {
                        bakedData[i + 16 + 9] = homeIDBA[i];
                    }
                    dataLength = 16 + 9 + 20;
                } else if (sub == 0x06) {
                    // Sub 6 puts the four period values, each cut to one byte, at 16 to 19. It
                    // leaves 20 and 21 zero and writes the timestamp big-endian at 22 to 25, so
                    // the payload ends at 26.
                    bakedData[16] = (byte) deviceInfo.getPeriodType();
                    bakedData[17] = (byte) deviceInfo.getRepeatType();
                    bakedData[18] = (byte) deviceInfo.getPeriodStart();
                    bakedData[19] = (byte) deviceInfo.getPeriodEnd();
                    long validFrom = deviceInfo.getTimestamp();
                    bakedData[18 + 4] = (byte) (validFrom >> 24);
                    bakedData[19 + 4] = (byte) (validFrom >> 16);
                    bakedData[20 + 4] = (byte) (validFrom >> 8);
                    bakedData[21 + 4] = (byte) (validFrom);
                    dataLength = 18 + 8;
                } else {
                    // Any other sub in mode 1 sends only the header but still receives a tag
                    // below.
                    dataLength = 16;
                }

                // The tag is keyed by the auth key bytes and the sequence number. It is computed
                // over the frame text from index 3, bounded by dataLength.
                // hmacWithCounterAndMessage reads the first 20 key bytes, so the auth key must
                // encode to at least 20 bytes.
                byte[] encryptedSegment = hmacWithCounterAndMessage(revocationKeyBA, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                // The 8 bytes from truncateDigest go right after the payload. For sub 2 they fill
                // 20 to 27 and dataLength becomes 28.
                System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                dataLength = dataLength + 8;
                break;
            case 0x02:
                // The 21-byte buffer matters only for kind 4, where 20 secret-key bytes are copied
                // and byte 20 stays zero. The tag function reads just the first 20 bytes, so that
                // extra byte has no effect.
                byte[] encryptedData = new byte[21];

                if (kind == 0x04) {
                    for (int i = 0; i < 20; i++) {
                        encryptedData[i] = homeIDBA[i];
                    }

                } else {
                    // Other kinds key the tag with the full digest of hmacWithCounter over the
                    // main key and the device counter.
                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                }

                // Mode 2 has no payload: the tag covers indexes 3 to 15 and is stored at 16 to 23,
                // giving dataLength 24.
                encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, 16));
                System.arraycopy(encryptedSegment, 0, bakedData, 16, encryptedSegment.length);
                dataLength = 16 + 8;
                break;
            case 0x03:
                encryptedData = new byte[21];
                // otpLength marks where the payload of subs 1 and 2 ends and the tag begins; it
                // stays 0 in the other subs, which use fixed offsets instead.
                int otpLength = 0;
                if (sub == 0x01 || sub == 0x02) {

                    int otp = 0;
                    // Kinds 0 and 1 send 12 payload bytes: a counter, a start time and an expiry
                    // time, big-endian at 16, 20 and 24. The counter is the user counter for kind
                    // 1 and the device counter for kind 0.
                    if ((kind == 0x00) || (kind == 0x01)) {
                        if (kind == 0x01) {
                            otp = deviceInfo.getUserCounter();
                        } else {
                            otp = deviceInfo.getCounter();
                        }
                        long startTime;
                        long expire;
                        // A zero start time is sent unchanged. A non-zero start and the expiry get
                        // the time-zone offset times 60, unlike the factor of 3600 in mode 1 sub
                        // 3; an offset of 480 adds 28800.
                        if (deviceInfo.getStartTime() == 0L) {
                            startTime = 0L;
                        } else {
                            startTime = deviceInfo.getStartTime()+deviceInfo.getTimeZoneOffset() * 60;
                        }
                        expire = deviceInfo.getExpireTime()+deviceInfo.getTimeZoneOffset() * 60;
                        bakedData[16] = (byte) (otp >> 24);
                        bakedData[17] = (byte) (otp >> 16);
                        bakedData[18] = (byte) (otp >> 8);
                        bakedData[19] = (byte) (otp);
                        bakedData[20] = (byte) (startTime >> 24);
                        bakedData[21] = (byte) (startTime >> 16);
                        bakedData[22] = (byte) (startTime >> 8);
                        bakedData[23] = (byte) (startTime);
                        bakedData[24] = (byte) (expire >> 24);
                        bakedData[25] = (byte) (expire >> 16);
                        bakedData[26] = (byte) (expire >> 8);
                        bakedData[27] = (byte) (expire);
                        otpLength = 28;
                    } else if (kind == 0x02 || kind == 0x03 || kind == 0x04) {
                        otp = deviceInfo.getCounter();
                        bakedData[16] = (byte) (otp >> 24);
                        bakedData[17] = (byte) (otp >> 16);
                        bakedData[18] = (byte) (otp >> 8);
                        bakedData[19] = (byte) (otp);
                        otpLength = 20;
                    } else {
                        otpLength = 16;
                    }

                    // The tag key depends on kind. Kinds 0 and 1 derive it from the hex text of
                    // the main key, the counter just written and the serial. Kinds 2 and 3 derive
                    // it from the main key and device counter. The rest copy the raw auth key into
                    // the 21-byte buffer, which throws if the auth key encodes to more than 21
                    // bytes.
                    if ((kind == 0x00) || (kind == 0x01)) {
                        encryptedData = buildEncryptedPayload(OtaHexCodec.bytesToHex(bleKeyBA), otp, executedUserID);

                    } else if (kind == 0x02 || kind == 0x03) {
                        encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                    } else {
                        for (int i = 0; i < revocationKeyBA.length; i++) {
                            encryptedData[i] = revocationKeyBA[i];
                        }

                    }

                    // For kind 0 the tag covers 3 to 27 and lands at 28 to 35, and dataLength
                    // becomes 36.
                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, otpLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, otpLength, encryptedSegment.length);
                    dataLength = otpLength + 8;
                } else if (sub == 0x03) {

                } else if (sub == 0x04) {
                    // Sub 4 has no payload and keys its tag with the first 20 auth-key bytes
                    // copied into the 21-byte buffer.
                    for (int i = 0; i < 20; i++) {
                        encryptedData[i] = revocationKeyBA[i];
                    }
                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, 16));
                    System.arraycopy(encryptedSegment, 0, bakedData, 16, encryptedSegment.length);
                    dataLength = 16 + 8;
                } else if (sub == 0x05) {
                    // Sub 5 works like mode 2 for kinds other than 4: a derived key and a tag over
                    // 3 to 15, stored at 16 to 23.
                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());

                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, 16));
                    System.arraycopy(encryptedSegment, 0, bakedData, 16, encryptedSegment.length);
                    dataLength = 16 + 8;
                } else if (sub == 0x11 || sub == 0x12) {
                    // Subs 0x11 and 0x12 send a 1 at 16, the timestamp at 17 to 20 and five zero
                    // bytes at 21 to 25. The 10-byte payload ends at 26, and the tag fills 26 to
                    // 33.
                    bakedData[16] = (byte) 0x01;
                    long timestamp = deviceInfo.getTimestamp();
                    bakedData[17] = (byte) (timestamp >> 24);
                    bakedData[18] = (byte) (timestamp >> 16);
                    bakedData[19] = (byte) (timestamp >> 8);
                    bakedData[20] = (byte) (timestamp);
                    bakedData[21] = (byte) 0x00;
                    bakedData[22] = (byte) 0x00;
                    bakedData[23] = (byte) 0x00;
                    bakedData[24] = (byte) 0x00;
                    bakedData[25] = (byte) 0x00;
                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, 16 + 10));
                    System.arraycopy(encryptedSegment, 0, bakedData, 16 + 10, encryptedSegment.length);
                    dataLength = 16 + 10 + 8;
                }
                break;
        }
        // The checksum goes right after the last byte, with sumBytes given dataLength - 3 and 3,
        // the same pattern as in buildFrameHeader. For mode 2, dataLength 24 gives
        // sumBytes(bakedData, 21, 3), stored at 24.
        checkSum = (byte) OtaHexCodec.sumBytes(bakedData, dataLength - 3, 3);
        bakedData[dataLength] = checkSum;
        // The returned array is one byte longer than dataLength so it includes the checksum.
        byte[] fixedSizeData = new byte[dataLength + 1];
        bakedData[1] = 0x00;
        // The length byte leaves out the three leading bytes, so a 25-byte mode 2 frame gets 22.
        // It is written only after the tag and checksum exist, so neither covers it.
        bakedData[2] = (byte) (dataLength + 1 - 3);
        for (int i = 0; i < fixedSizeData.length; i++) {
            fixedSizeData[i] = bakedData[i];
        }

        return fixedSizeData;
    }

    /**
     * The buffer is the serial length plus 8: the counter at 0 to 3, zeros at 4 to 6, the serial
     * from 7 and one trailing zero. A nine-character serial gives 17 bytes, with index 16 left
     * zero.
     */
    public static byte[] buildEncryptedPayload(String key, int counter, String userId) {
        byte[] bakedData = new byte[userId.length() + 8];

        // counter in the first four bytes, user id from offset 7
        bakedData[0] = (byte) (counter >> 24);
        bakedData[1] = (byte) (counter >> 16);
        bakedData[2] = (byte) (counter >> 8);
        bakedData[3] = (byte) (counter);
        // Each character is reduced to its low byte, so characters above 0xFF lose their upper
        // bits.
        for (int i = 0; i < userId.length(); i++) {
            bakedData[i + 7] = (byte) userId.charAt(i);
        }
        // The bytes go through bytesToString into hmac, which uses only the first 20 characters of
        // key. The full digest is returned, and the frame builders use it as a tag key.
        return hmac(key, OtaHexCodec.bytesToString(bakedData));
    }

    /**
     * XORs the first 64 bytes with 0x36 in place and returns the same array. Bytes past the copied
     * key are still zero and become 0x36, which gives the padded inner key block.
     */
    private static byte[] xorInnerPad(byte[] mBakedData) {
        for (int i = 0; i < 64; i++) {
            mBakedData[i] ^= 0x36;
        }
        return mBakedData;
    }

    /**
     * Same in-place 64-byte XOR with 0x5c, producing the outer key block for the second hashing
     * pass.
     */
    private static byte[] xorOuterPad(byte[] mBakedData) {
        for (int i = 0; i < 64; i++) {
            mBakedData[i] ^= 0x5c;
        }
        return mBakedData;
    }

    public static byte[] truncateDigest(byte[] b) {
        // picks eight bytes of the digest itself, indexed by the nibbles of bytes 16..19
        byte[] objs = new byte[8];
        // Each of digest bytes 16 to 19 yields two indexes, high nibble first. The & 0x0F keeps
        // each index in 0 to 15 even after sign extension of a negative byte. If b[16] is 0xA7,
        // objs[0] = b[10] and objs[1] = b[7]. The digest must hold at least 20 bytes.
        for (int i = 0; i < 4; i++) {
            objs[i * 2] = b[(b[16 + i] >> 4) & 0x0F];
            objs[i * 2 + 1] = b[b[16 + i] & 0x0F];
        }
        return objs;
    }

    /**
     * Hashes the padded inner key block followed by the message, then hashes the padded outer key
     * block followed by that inner digest.
     */
    public static byte[] hmac(String key, String message) {
        byte[] bakedData = new byte[64 + message.length()];

        // Only the first 20 key characters are used, each as its low byte. A shorter key throws
        // StringIndexOutOfBoundsException, and bytes 20 to 63 stay zero before padding.
        for (int i = 0; i < 20; i++) {
            bakedData[i] = (byte) key.charAt(i);
        }
        bakedData = xorInnerPad(bakedData);
        // Message characters are also taken as low bytes, so the string is meant to carry one byte
        // per char.
        for (int i = 0; i < message.length(); i++) {
            bakedData[i + 64] = (byte) message.charAt(i);
        }
        byte[] step1Result = HashUtils.hash(bakedData);

        // The new 84-byte buffer holds the 64-byte outer block plus room for a 20-byte inner
        // digest.
        bakedData = new byte[84];

        for (int i = 0; i < 20; i++) {
            bakedData[i] = (byte) key.charAt(i);
        }
        bakedData = xorOuterPad(bakedData);
        for (int i = 0; i < step1Result.length; i++) {
            bakedData[i + 64] = step1Result[i];
        }

        //Return result
        return HashUtils.hash(bakedData);
    }

    /**
     * Same two-pass construction as hmac, but keyed by a byte array over an 8-byte message: four
     * zero bytes, then the counter big-endian. Counter 5 gives 00 00 00 00 00 00 00 05.
     */
    public static byte[] hmacWithCounter(byte[] key, int counter) {
        byte[] bakedData = new byte[64 + 8];

        //Populate the message with key xor inner pad

        for (int i = 0; i < key.length; i++) {
            // Unlike hmac and hmacWithCounterAndMessage, this copies the whole key rather than
            // exactly 20 bytes, so the key length decides how much of the block carries key
            // material.
            bakedData[i] = key[i];
        }
        bakedData = xorInnerPad(bakedData);

        // append counter
        bakedData[64 + 4] = (byte) (counter >> 24);
        bakedData[64 + 5] = (byte) (counter >> 16);
        bakedData[64 + 6] = (byte) (counter >> 8);
        bakedData[64 + 7] = (byte) (counter);

        //Perform the inner hashing
        byte[] step1Result = HashUtils.hash(bakedData);
        //Re-initialize the baked data packet for the outer hashing stage
        bakedData = new byte[84];

        // The outer pass copies the same full key. The untruncated digest it returns serves as the
        // 20-byte key for hmacWithCounterAndMessage.
        for (int i = 0; i < key.length; i++) {
            bakedData[i] = key[i];
        }
        bakedData = xorOuterPad(bakedData);
        for (int i = 0; i < step1Result.length; i++) {
            bakedData[i + 64] = step1Result[i];
        }

        //Return result
        return HashUtils.hash(bakedData);
    }

    public static byte[] hmacWithCounterAndMessage(byte[] key, int counter, String message) {
        // The inner input is the 64-byte padded block, the message as low bytes, then the counter
        // as four big-endian bytes. A 13-character message gives 81 bytes, with the counter at 77
        // to 80.
        int bakedDataLength = 64 + message.length() + 4;
        byte[] bakedData = new byte[bakedDataLength];

        //Populate the message with key xor inner pad
        for (int i = 0; i < 20; i++) {
            // Exactly 20 key bytes are read, so callers must pass keys of at least 20 bytes, such
            // as the 21-byte buffers built in the frame builders.
            bakedData[i] = key[i];
        }
        bakedData = xorInnerPad(bakedData);

        // append message
        for (int i = 0; i < message.length(); i++) {
            bakedData[i + 64] = (byte) message.charAt(i);
        }

        // append counter
        bakedData[64 + message.length()] = (byte) (counter >> 24);
        bakedData[64 + message.length() + 1] = (byte) (counter >> 16);
        bakedData[64 + message.length() + 2] = (byte) (counter >> 8);
        bakedData[64 + message.length() + 3] = (byte) (counter);

        //Perform the inner hashing
        byte[] step1Result = HashUtils.hash(bakedData);
        //Re-initialize the baked data packet for the outer hashing stage
        bakedData = new byte[84];

        for (int i = 0; i < 20; i++) {
            bakedData[i] = key[i];
        }
        bakedData = xorOuterPad(bakedData);
        // The final digest is cut to 8 bytes by truncateDigest, the tag size that each frame
        // builder reserves after its payload.
        for (int i = 0; i < step1Result.length; i++) {
            bakedData[i + 64] = step1Result[i];
        }

        //Return result
        return truncateDigest(HashUtils.hash(bakedData));
    }

    public static int dynamicTruncate(byte[] x, int offset) {
        // Reads four bytes from offset big-endian and clears the top bit of the first, so the
        // result is a non-negative 31-bit int. Bytes 9A 12 34 56 give 0x1A123456.
        int A = x[offset] & 0x7F;
        // Masking with 0xFF stops sign extension, so each of these bytes contributes 0 to 255.
        int B = x[offset + 1] & 0xFF;
        int C = x[offset + 2] & 0xFF;
        int D = x[offset + 3] & 0xFF;
        return ((A << 24) | (B << 16) | (C << 8) | (D));
    }

    /**
     * 构建OTA（空中升级）命令帧。
     *
     * @param deviceInfo 设备信息对象，包含设备相关信息。
     * @param kind       命令类型。
     * @param mode       命令模式。
     * @param sub        子命令。
     * @return 返回构建好的字节数组，即OTA命令帧；如果遇到异常，返回null。
     */
    public static byte[] buildSecureFrame(DeviceInfo deviceInfo, int kind, int mode, int sub) {
        // Keys are encoded with the default charset. The secret key feeds sub 4 and the kind 4 tag
        // key; the auth key feeds mode 1 tags, AES and the kind 4 paths of mode 3.
        byte[] bleKeyBA = deviceInfo.getMainKey().getBytes();
        byte[] haloKeyBA = deviceInfo.getSecretKey().getBytes();
        byte[] revocationKeyBA = deviceInfo.getAuthKey().getBytes();
        String executedUserID = deviceInfo.getLockSn();

        // Allocate space for the packet
        byte[] bakedData = new byte[256];
        byte checkSum;

        //Create skeleton
        bakedData[0] = (byte) 0xAA;
        bakedData[3] = (byte) kind;

        // There is no ID field here: mode and sub sit at 4 and 5, zero bytes at 6 and 7, and any
        // payload starts at 8.
        bakedData[4] = (byte) mode;
        bakedData[5] = (byte) sub;

        bakedData[6] = 0x00;
        bakedData[7] = 0x00;

        byte[] encryptedData;
        byte[] encryptedSegment;
        // Starting at 8 means a branch with no payload tags just the 8-byte header.
        int dataLength = 8;


        // Modes other than 1, 2 and 3 skip the switch and get only the checksum after the 8-byte
        // header.
        switch (mode) {
            case 0x01:
                dataLength = 8;
                if (sub == 1) {
                    // Sub 1 sends 20 main-key bytes at 8 to 27 without encryption.
                    dataLength = 28;
                    for (int i = 0; i < 20; i++) {
                        bakedData[8 + i] = bleKeyBA[i];
                    }
                } else if (sub == 2) {
                    // Sub 2 sends the low 32 bits of the millisecond clock at 8 to 11.
                    dataLength = 12;
                    long t = deviceInfo.getTimeMillis();
                    bakedData[8] = (byte) (t >>> 24);
                    bakedData[9] = (byte) (t >>> 16);
                    bakedData[10] = (byte) (t >>> 8);
                    bakedData[11] = (byte) (t);
                } else if (sub == 3) {
                    // Sub 3 sends seconds plus the offset times 3600, as buildCommandFrame does,
                    // at 8 to 11.
                    dataLength = 12;
                    long t = deviceInfo.getTimeMillis() / 1000 + deviceInfo.getTimeZoneOffset() * 60 * 60;
                    bakedData[8] = (byte) (t >>> 24);
                    bakedData[9] = (byte) (t >>> 16);
                    bakedData[10] = (byte) (t >>> 8);
                    bakedData[11] = (byte) (t);
                } else if (sub == 4) {
                    // Sub 4 puts nine serial characters at 8 to 16 and 20 secret-key bytes at 17
                    // to 36, ending at 37.
                    dataLength = 8 + 9 + 20;
                    for (int i = 0; i < 9; i++) {
                        bakedData[i + 8] = (byte) executedUserID.charAt(i);
                    }
                    for (int i = 0; i < 20; i++) {
                        bakedData[17 + i] = haloKeyBA[i];
                    }
                } else if (sub == 0x06) {
                    // Sub 6 writes the period values at 8 to 11, leaves 12 and 13 zero and writes
                    // the timestamp at 14 to 17, giving 18. This is the only mode 1 sub here that
                    // is encrypted.
                    dataLength = 8 + 10;
                    bakedData[8] = (byte) deviceInfo.getPeriodType();
                    bakedData[9] = (byte) deviceInfo.getRepeatType();
                    bakedData[10] = (byte) deviceInfo.getPeriodStart();
                    bakedData[11] = (byte) deviceInfo.getPeriodEnd();
                    long validFrom = deviceInfo.getTimestamp();
                    bakedData[14] = (byte) (validFrom >> 24);
                    bakedData[15] = (byte) (validFrom >> 16);
                    bakedData[16] = (byte) (validFrom >> 8);
                    bakedData[17] = (byte) (validFrom);

                    // Bytes 4 to 17 are copied out for encryption: 14 bytes covering mode, sub,
                    // the two zero bytes and the payload.
                    encryptedSegment = new byte[dataLength - 4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, (dataLength - 4));
                    try {
                        // trimming depends on the plaintext length
                        int plainLength = encryptedSegment.length;
                        // The AES key is the first 16 characters of the auth key. A shorter auth
                        // key makes substring throw, which the catch turns into a null return.
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getAuthKey().substring(0, 16));
                        // Trimming rule: a 16-byte plaintext keeps the first 16 cipher bytes, and
                        // other non-zero multiples of 16 drop the last 16 cipher bytes. A
                        // zero-length plaintext gives nothing, and any other length, such as 14
                        // here, keeps the whole cipher output.
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        // Any exception prints its trace and returns null, so callers must handle
                        // a null frame.
                        e.printStackTrace();
                        return null;
                    }

                    // The cipher bytes overwrite the plaintext from index 4, so mode and sub are
                    // no longer sent in the clear.
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }
                    // The frame length now follows the cipher output, not the plaintext. Zeroing
                    // everything after it leaves no plaintext bytes where the tag and checksum are
                    // about to be written.
                    dataLength = encryptedSegment.length + 4;
                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }
                } else {
                    dataLength = 8;
                }
                // The tag covers kind at 3 plus whatever now sits from 4 to dataLength, keyed by
                // the auth key bytes and the sequence number.
                encryptedSegment = hmacWithCounterAndMessage(revocationKeyBA, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                dataLength = dataLength + 8;
                break;
            case 0x02:
                // Mode 2 encrypts only header bytes 4 to 7. A plainLength of 4 is not a multiple
                // of 16, so the whole cipher output is kept.
                encryptedSegment = new byte[4];
                System.arraycopy(bakedData, 4, encryptedSegment, 0, 4);

                try {
                    int plainLength = encryptedSegment.length;
                    encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getAuthKey().substring(0, 16));
                    if (plainLength == 16) {
                        byte[] tempBA = new byte[16];
                        System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                        encryptedSegment = tempBA;
                    } else if (plainLength % 16 == 0) {
                        if (plainLength != 0) {
                            byte[] tempBA = new byte[encryptedSegment.length - 16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                            encryptedSegment = tempBA;
                        } else {
                            encryptedSegment = new byte[0];
                        }
                    } else if (plainLength % 16 != 0) {
                        // keep the whole ciphertext
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                for (int i = 0; i < encryptedSegment.length; i++) {
                    bakedData[i + 4] = encryptedSegment[i];
                }
                dataLength = encryptedSegment.length + 4;
                if (bakedData.length > dataLength) {
                    for (int i = dataLength; i < bakedData.length; i++) {
                        bakedData[i] = 0x00;
                    }
                }
                encryptedData = new byte[21];

                // Kind 4 keys the tag with 20 secret-key bytes; other kinds use the main-key
                // digest derived with the device counter.
                if (kind == 0x04) {
                    for (int i = 0; i < 20; i++) {
                        encryptedData[i] = haloKeyBA[i];
                    }
                } else {
                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                }

                encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                dataLength = dataLength + 8;
                break;
            case 0x03:
                encryptedData = new byte[21];
                if (sub == 0x01 || sub == 0x02) {

                    int otp = 0;
                    // Kinds 0 and 1 write the counter at 6 to 9, overwriting the zero bytes after
                    // sub. Start and expiry follow at 10 to 13 and 14 to 17. dataLength 20 leaves
                    // 18 and 19 zero inside the tagged range.
                    if ((kind == 0x00) || (kind == 0x01)) {
                        if (kind == 0x01) {
                            otp = deviceInfo.getUserCounter();
                        } else {
                            otp = deviceInfo.getCounter();
                        }
                        long startTime;
                        long expire;
                        if (deviceInfo.getStartTime() == 0L) {
                            startTime = 0L;
                        } else {
                            // As in buildCommandFrame, a zero start stays zero and the offset is
                            // multiplied by 60 for both start and expiry.
                            startTime = deviceInfo.getStartTime() +deviceInfo.getTimeZoneOffset()  * 60;
                        }
                        expire = deviceInfo.getExpireTime() + deviceInfo.getTimeZoneOffset() * 60;
                        bakedData[6] = (byte) (otp >> 24);
                        bakedData[7] = (byte) (otp >> 16);
                        bakedData[8] = (byte) (otp >> 8);
                        bakedData[9] = (byte) (otp);
                        bakedData[10] = (byte) (startTime >> 24);
                        bakedData[11] = (byte) (startTime >> 16);
                        bakedData[12] = (byte) (startTime >> 8);
                        bakedData[13] = (byte) (startTime);
                        bakedData[14] = (byte) (expire >> 24);
                        bakedData[15] = (byte) (expire >> 16);
                        bakedData[16] = (byte) (expire >> 8);
                        bakedData[17] = (byte) (expire);
                        dataLength = 20;
                    } else if (kind == 0x02 || kind == 0x03 || kind == 0x04) {
                        otp = deviceInfo.getCounter();
                        bakedData[6] = (byte) (otp >> 24);
                        bakedData[7] = (byte) (otp >> 16);
                        bakedData[8] = (byte) (otp >> 8);
                        bakedData[9] = (byte) (otp);
                        dataLength = 12;
                    }

                    // This path is not encrypted, and its tag-key choice matches
                    // buildCommandFrame.
                    if ((kind == 0x00) || (kind == 0x01)) {
                        encryptedData = buildEncryptedPayload(OtaHexCodec.bytesToHex(bleKeyBA), otp, executedUserID);
                    } else if (kind == 0x02 || kind == 0x03) {
                        encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                    } else {
                        for (int i = 0; i < revocationKeyBA.length; i++) {
                            encryptedData[i] = revocationKeyBA[i];
                        }
                    }

                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                } else if (sub == 0x03) {

                } else if (sub == 0x04) {
                    // Sub 4 encrypts header bytes 4 to 7 with the first 16 auth-key characters,
                    // then keys the tag with 20 auth-key bytes.
                    encryptedSegment = new byte[4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, 4);

                    try {
                        int plainLength = encryptedSegment.length;
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getAuthKey().substring(0, 16));
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }
                    dataLength = encryptedSegment.length + 4;
                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }
                    encryptedData = new byte[21];

                    for (int i = 0; i < 20; i++) {
                        encryptedData[i] = revocationKeyBA[i];
                    }
                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                } else if (sub == 0x05) {
                    // Sub 5 sends the header in the clear and tags indexes 3 to 7 with the derived
                    // key, storing the tag at 8 to 15.
                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());

                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                } else if (sub == 0x11 || sub == 0x12) {
                    // Subs 0x11 and 0x12 build a 10-byte payload at 8 to 17 (a 1, the timestamp
                    // and five zeros), then encrypt the 14 bytes from index 4.
                    dataLength = 8;
                    bakedData[dataLength] = (byte) 0x01;
                    dataLength += 1;
                    long timestamp = deviceInfo.getTimestamp();
                    bakedData[dataLength] = (byte) (timestamp >> 24);
                    bakedData[dataLength + 1] = (byte) (timestamp >> 16);
                    bakedData[dataLength + 2] = (byte) (timestamp >> 8);
                    bakedData[dataLength + 3] = (byte) (timestamp);
                    bakedData[dataLength + 4] = (byte) 0x00;
                    bakedData[dataLength + 5] = (byte) 0x00;
                    bakedData[dataLength + 6] = (byte) 0x00;
                    bakedData[dataLength + 7] = (byte) 0x00;
                    bakedData[dataLength + 8] = (byte) 0x00;
                    dataLength += 9;

                    encryptedSegment = new byte[dataLength - 4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, (dataLength - 4));
                    try {
                        int plainLength = encryptedSegment.length;
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getAuthKey().substring(0, 16));
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }

                    dataLength = encryptedSegment.length + 4;

                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }

                    // The tag key is the main-key digest derived with the device counter, applied
                    // to kind plus the cipher bytes.
                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));

                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                }
                break;
        }
        // The checksum is computed over the finished frame and stored at dataLength, after the
        // tag.
        checkSum = (byte) OtaHexCodec.sumBytes(bakedData, dataLength - 3, 3);
        //Update packet with checkSum and return result

        bakedData[dataLength] = checkSum;

        // dataLength now counts the checksum byte as well.
        dataLength = dataLength + 1;

        //  Fill in length of data
        bakedData[1] = 0x10;
        // The length byte excludes the marker and both length bytes. Byte 1 is 0x10 here, not the
        // 0x00 of buildCommandFrame. Sub 5 of mode 3 ends with dataLength 17, giving 14.
        bakedData[2] = (byte) (dataLength - 3);

        byte[] returnResult = new byte[dataLength];
        System.arraycopy(bakedData, 0, returnResult, 0, dataLength);
        return returnResult;
    }

    public static byte[] generateOtp(byte[] message) {
        // The low nibble of byte 19 picks an offset of 0 to 15, so reads reach at most index 18.
        // The input must still hold at least 20 bytes because byte 19 is read.
        int offset = message[19]  & 0x0F;
        // Keeping the last eight decimal digits of the 31-bit value gives 0 to 99,999,999.
        int trunKey = dynamicTruncate(message, offset) % 100000000;
        // eight ASCII digits, zero padded on the left
        byte[] ascii = new byte[8];
        // Digits are written from the right, least significant first. 1234567 becomes the ASCII
        // bytes for 01234567, since leading positions get '0' once trunKey reaches zero.
        for (int i = 0; i < 8; i++) {
            if (i == 0) {
                ascii[7 - i] = 0x30;
            }
            ascii[7 - i] = (byte) ((trunKey % 10) + 0x30);
            trunKey = trunKey / 10;
        }
        return ascii;
    }

    public static byte[] buildEncryptedFrame(DeviceInfo deviceInfo, int kind, int mode, int sub) {
        // Both states on the caller's DeviceInfo are reset before anything else, so the object
        // changes even when the method later returns null.
        deviceInfo.setSendState(0);
        deviceInfo.setReceiveState(0);
        // The main key feeds subs 1 and 4 and derived tag keys. The secret key is the AES key and
        // the kind 4 tag key. The auth key keys several mode 3 tags.
        byte[] bleKeyBA = deviceInfo.getMainKey().getBytes();
        byte[] haloKeyBA = deviceInfo.getSecretKey().getBytes();
        byte[] revocationKeyBA = deviceInfo.getAuthKey().getBytes();
        String executedUserID = deviceInfo.getLockSn();

        // Allocate space for the packet
        byte[] bakedData = new byte[256];
        byte checkSum;

        //Create skeleton
        bakedData[0] = (byte) 0xAA;
        // Same skeleton as buildSecureFrame: kind at 3, mode and sub at 4 and 5, zeros at 6 and 7,
        // payload from 8.
        bakedData[3] = (byte) kind;

        bakedData[4] = (byte) mode;
        bakedData[5] = (byte) sub;

        bakedData[6] = 0x00;
        bakedData[7] = 0x00;

        byte[] encryptedData;
        byte[] encryptedSegment;
        int dataLength = 8;

        // In mode 1, each listed sub and any unlisted sub (bare header) is encrypted below with
        // the full secret key string.
        switch (mode) {
            case 0x01:
                // Sub 1 places 20 main-key bytes at 8 to 27.
                if (sub == 0x01) {
                    for (int i = 0; i < 20; i++) {
                        bakedData[8 + i] = bleKeyBA[i];
                    }
                    dataLength = 28;
                } else if (sub == 0x08) {
                    // Sub 8 sends 20 dual-key bytes in the same slot as sub 1, so the dual key
                    // must encode to at least 20 bytes.
                    byte[] replacementKeyBA = deviceInfo.getDualKey().getBytes();
                    for (int i = 0; i < 20; i++) {
                        bakedData[8 + i] = replacementKeyBA[i];
                    }
                    dataLength = 28;
                } else if (sub == 0x02) {
                    long t = deviceInfo.getTimeMillis();
                    bakedData[8] = (byte) (t >>> 24);
                    bakedData[9] = (byte) (t >>> 16);
                    bakedData[10] = (byte) (t >>> 8);
                    bakedData[11] = (byte) (t);
                    dataLength = 12;
                } else if (sub == 0x03) {
                    // Sub 3 here sends the DeviceInfo timestamp as is, with no time-zone
                    // arithmetic.
                    long t = deviceInfo.getTimestamp();
                    bakedData[8] = (byte) (t >>> 24);
                    bakedData[9] = (byte) (t >>> 16);
                    bakedData[10] = (byte) (t >>> 8);
                    bakedData[11] = (byte) (t);
                    dataLength = 12;
                } else if (sub == 0x04) {
                    // A seven-character serial fills 8 to 14, followed by zeros at 15 to 17; other
                    // serials give nine characters at 8 to 16. The secret key then fills 17 to 36,
                    // overwriting index 17, for dataLength 37.
                    if (executedUserID.length() == 7) {
                        for (int i = 0; i < 7; i++) {
                            bakedData[8 + i] = (byte) executedUserID.charAt(i);
                        }
                        bakedData[16] = 0x00;
                        bakedData[17] = 0x00;
                    } else {
                        for (int i = 0; i < 9; i++) {
                            bakedData[8 + i] = (byte) executedUserID.charAt(i);
                        }
                    }

                    for (int i = 0; i < 20; i++) {
                        bakedData[17 + i] = haloKeyBA[i];
                    }
                    dataLength = 37;
                } else if (sub == 0x06) {
                    dataLength = 18;
                    bakedData[8] = (byte) deviceInfo.getPeriodType();
                    bakedData[9] = (byte) deviceInfo.getRepeatType();
                    // The secure flag sets the meaning of bytes 10 to 13. When it is true they
                    // hold validFrom, periodStart, uploadTime and offline, each cut to one byte.
                    // Otherwise period start and end sit at 10 and 11, and 12 and 13 stay zero.
                    if (deviceInfo.isSecure()) {
                        bakedData[10] = (byte) deviceInfo.getValidFrom();
                        bakedData[11] = (byte) deviceInfo.getPeriodStart();
                        bakedData[12] = (byte) deviceInfo.getUploadTime();
                        bakedData[13] = (byte) deviceInfo.getOffline();
                    } else {
                        bakedData[10] = (byte) deviceInfo.getPeriodStart();
                        bakedData[11] = (byte) deviceInfo.getPeriodEnd();
                    }
                    long validFrom = deviceInfo.getTimestamp();
                    bakedData[14] = (byte) (validFrom >> 24);
                    bakedData[15] = (byte) (validFrom >> 16);
                    bakedData[16] = (byte) (validFrom >> 8);
                    bakedData[17] = (byte) (validFrom);
                } else if (sub == 0x31 || sub == 0x32) {
                    byte[] endDateBA = deviceInfo.getEndDate().getBytes();
                    byte[] startDateBA = deviceInfo.getStartDate().getBytes();
                    byte[] extraDataBA = deviceInfo.getExtraData().getBytes();

                    // Extra data follows the same 7-or-9 rule as the serial in sub 4; any length
                    // other than 7 must be at least nine bytes. Start and end dates then add 20
                    // bytes each at 17 to 36 and 37 to 56, so dataLength is 57.
                    if (extraDataBA.length == 7) {
                        for (int i = 0; i < 7; i++) {
                            bakedData[i + 8] = extraDataBA[i];
                        }
                        for (int i = 0; i < 2; i++) {
                            bakedData[i + 16] = 0x00;
                        }
                    } else {
                        for (int i = 0; i < 9; i++) {
                            bakedData[i + 8] = extraDataBA[i];
                        }
                    }
                    for (int i = 0; i < 20; i++) {
                        bakedData[17 + i] = startDateBA[i];
                    }
                    for (int i = 0; i < 20; i++) {
                        bakedData[17 + 20 + i] = endDateBA[i];
                    }
                    dataLength = 37 + 20;
                }
                // Mode 1 encrypts everything from index 4: 24 plaintext bytes for sub 1, 33 for
                // sub 4, 53 for subs 0x31 and 0x32, 14 for sub 6 and 4 for an unlisted sub.
                encryptedSegment = new byte[dataLength - 4];
                System.arraycopy(bakedData, 4, encryptedSegment, 0, (dataLength - 4));
                try {
                    // trimming depends on the plaintext length
                    int plainLength = encryptedSegment.length;
                    // Here the whole secret key string is the AES key, whereas mode 3 subs 1 and 2
                    // pass only its first 16 characters.
                    encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getSecretKey());
                    if (plainLength == 16) {
                        byte[] tempBA = new byte[16];
                        System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                        encryptedSegment = tempBA;
                    } else if (plainLength % 16 == 0) {
                        if (plainLength != 0) {
                            byte[] tempBA = new byte[encryptedSegment.length - 16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                            encryptedSegment = tempBA;
                        } else {
                            encryptedSegment = new byte[0];
                        }
                    } else if (plainLength % 16 != 0) {
                        // keep the whole ciphertext
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures, including a too-short key or an exception from AesCipher, print
                    // the trace and end the method with null.
                    return null;
                }

                for (int i = 0; i < encryptedSegment.length; i++) {
                    bakedData[i + 4] = encryptedSegment[i];
                }
                // As in buildSecureFrame, the length follows the cipher output, and every byte
                // after it is zeroed before the tag is placed.
                dataLength = encryptedSegment.length + 4;
                if (bakedData.length > dataLength) {
                    for (int i = dataLength; i < bakedData.length; i++) {
                        bakedData[i] = 0x00;
                    }
                }
                encryptedData = new byte[21];

                // Kind 4 keys the tag with 20 secret-key bytes; other kinds use the main-key
                // digest derived with the device counter.
                if (kind == 0x04) {
                    for (int i = 0; i < 20; i++) {
                        encryptedData[i] = haloKeyBA[i];
                    }
                } else {
                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                }
                encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                dataLength = dataLength + 8;
                break;
            case 0x02:
                // Mode 2 encrypts only header bytes 4 to 7, here with the full secret key, and
                // otherwise matches buildSecureFrame.
                encryptedSegment = new byte[4];
                System.arraycopy(bakedData, 4, encryptedSegment, 0, 4);
                try {
                    int plainLength = encryptedSegment.length;
                    encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getSecretKey());
                    if (plainLength == 16) {
                        byte[] tempBA = new byte[16];
                        System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                        encryptedSegment = tempBA;
                    } else if (plainLength % 16 == 0) {
                        if (plainLength != 0) {
                            byte[] tempBA = new byte[encryptedSegment.length - 16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                            encryptedSegment = tempBA;
                        } else {
                            encryptedSegment = new byte[0];
                        }
                    } else if (plainLength % 16 != 0) {
                        // keep the whole ciphertext
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                for (int i = 0; i < encryptedSegment.length; i++) {
                    bakedData[i + 4] = encryptedSegment[i];
                }
                dataLength = encryptedSegment.length + 4;
                if (bakedData.length > dataLength) {
                    for (int i = dataLength; i < bakedData.length; i++) {
                        bakedData[i] = 0x00;
                    }
                }
                encryptedData = new byte[21];

                if (kind == 0x04) {
                    for (int i = 0; i < 20; i++) {
                        encryptedData[i] = haloKeyBA[i];
                    }
                } else {
                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                }
                encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                dataLength = dataLength + 8;
                break;
            case 0x03:

                if (sub == 0x01 || sub == 0x02) {
                    // The counter slot at 6 to 9 is filled with zero, so this frame carries no
                    // counter. Start and expiry follow at 10 to 17, with the same times-60 offset
                    // rule.
                    if ((kind == 0x00) || (kind == 0x01)) {
                        long startTime;
                        long expire;
                        if (deviceInfo.getStartTime() == 0L) {
                            startTime = 0L;
                        } else {
                            startTime = deviceInfo.getStartTime() +deviceInfo.getTimeZoneOffset()  * 60;
                        }
                        expire = deviceInfo.getExpireTime() + deviceInfo.getTimeZoneOffset() * 60;
                        bakedData[6] = (byte) (0 >> 24);
                        bakedData[7] = (byte) (0 >> 16);
                        bakedData[8] = (byte) (0 >> 8);
                        bakedData[9] = (byte) (0);
                        bakedData[10] = (byte) (startTime >> 24);
                        bakedData[11] = (byte) (startTime >> 16);
                        bakedData[12] = (byte) (startTime >> 8);
                        bakedData[13] = (byte) (startTime);
                        bakedData[14] = (byte) (expire >> 24);
                        bakedData[15] = (byte) (expire >> 16);
                        bakedData[16] = (byte) (expire >> 8);
                        bakedData[17] = (byte) (expire);
                        dataLength = 20;
                    } else if (kind == 0x02 || kind == 0x03 || kind == 0x04) {
                        bakedData[6] = (byte) (0 >> 24);
                        bakedData[7] = (byte) (0 >> 16);
                        bakedData[8] = (byte) (0 >> 8);
                        bakedData[9] = (byte) (0);
                        dataLength = 12;
                    }
                    // For kinds 0 and 1 the span 4 to 19 is exactly 16 bytes, so the first 16
                    // cipher bytes are kept and dataLength returns to 20. Kinds 2 to 4 encrypt 8
                    // bytes; other kinds encrypt only the 4 header bytes.
                    encryptedSegment = new byte[dataLength - 4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, (dataLength - 4));
                    try {
                        int plainLength = encryptedSegment.length;
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getSecretKey().substring(0, 16));
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }
                    dataLength = encryptedSegment.length + 4;
                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }

                    if ((kind == 0x00) || (kind == 0x01)) {
                        String key = OtaHexCodec.bytesToHex(bleKeyBA);
                        // The derived key is built with counter 0, matching the zero written in
                        // the payload slot.
                        encryptedData = buildEncryptedPayload(key, 0, executedUserID);
                    } else if (kind == 0x02 || kind == 0x03) {
                        encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                    } else {
                        encryptedData = new byte[21];
                        for (int i = 0; i < revocationKeyBA.length; i++) {
                            encryptedData[i] = revocationKeyBA[i];
                        }
                    }
                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                } else if (sub == 0x03) {

                } else if (sub == 0x04) {
                    // Sub 4 encrypts header bytes 4 to 7, then keys the tag with 20 auth-key bytes
                    // in a 21-byte buffer.
                    encryptedSegment = new byte[4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, 4);
                    try {
                        int plainLength = encryptedSegment.length;
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getSecretKey());
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }
                    dataLength = encryptedSegment.length + 4;
                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }

                    encryptedData = new byte[21];
                    for (int i = 0; i < 20; i++) {
                        encryptedData[i] = revocationKeyBA[i];
                    }
                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                } else if (sub == 0x05) {
                    // Sub 5 encrypts the header; kind 4 keys the tag with the raw auth key array,
                    // of which only the first 20 bytes are read, and other kinds use the derived
                    // key.
                    encryptedSegment = new byte[4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, 4);
                    try {
                        int plainLength = encryptedSegment.length;
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getSecretKey());
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }
                    dataLength = encryptedSegment.length + 4;
                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }

                    byte[] key;
                    if (kind == 0x04) {
                        key = revocationKeyBA;
                    } else {
                        key = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                    }
                    encryptedSegment = hmacWithCounterAndMessage(key, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                } else if (sub == 0x11 || sub == 0x12) {
                    // Subs 0x11 and 0x12 write 0 at index 8, where the other builders write 1. The
                    // timestamp and five zeros follow, giving 14 bytes to encrypt.
                    bakedData[8] = (byte) 0x00;
                    long timestamp = deviceInfo.getTimestamp();
                    bakedData[9] = (byte) (timestamp >> 24);
                    bakedData[9 + 1] = (byte) (timestamp >> 16);
                    bakedData[9 + 2] = (byte) (timestamp >> 8);
                    bakedData[9 + 3] = (byte) (timestamp);
                    bakedData[9 + 4] = (byte) 0x00;
                    bakedData[9 + 5] = (byte) 0x00;
                    bakedData[9 + 6] = (byte) 0x00;
                    bakedData[9 + 7] = (byte) 0x00;
                    bakedData[9 + 8] = (byte) 0x00;
                    dataLength = 18;

                    encryptedSegment = new byte[dataLength - 4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, (dataLength - 4));
                    try {
                        int plainLength = encryptedSegment.length;
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getSecretKey());
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }

                    dataLength = encryptedSegment.length + 4;

                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }

                    encryptedData = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));

                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                } else if (sub == 0x06 || sub == 0x31) {
                    // Subs 6 and 0x31 in mode 3 handle the header exactly like sub 5, including
                    // the kind-dependent tag key.
                    encryptedSegment = new byte[4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, 4);
                    try {
                        int plainLength = encryptedSegment.length;
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getSecretKey());
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }
                    dataLength = encryptedSegment.length + 4;
                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }

                    byte[] key;
                    if (kind == 0x04) {
                        key = revocationKeyBA;
                    } else {
                        key = hmacWithCounter(bleKeyBA, deviceInfo.getCounter());
                    }
                    encryptedSegment = hmacWithCounterAndMessage(key, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                } else if (sub == 0x32) {
                    // Sub 0x32 sends the key scope. Scope 0 appends bytes 2 and 3 of the array
                    // BaseUtils.intToButeArray returns for the key id, at 9 and 10, giving 11;
                    // otherwise dataLength is 9. The encrypted spans are 7 and 5 bytes.
                    bakedData[8] = (byte) deviceInfo.getKeyScope();
                    if (deviceInfo.getKeyScope() == 0) {
                        byte[] keyID = BaseUtils.intToButeArray(deviceInfo.getKeyId());
                        for (int i = 0; i < 2; i++) {
                            bakedData[8 + 1 + i] = keyID[i + 2];
                        }
                        dataLength = 11;
                    } else {
                        dataLength = 9;
                    }

                    encryptedSegment = new byte[dataLength - 4];
                    System.arraycopy(bakedData, 4, encryptedSegment, 0, (dataLength - 4));
                    try {
                        int plainLength = encryptedSegment.length;
                        encryptedSegment = AesCipher.encrypt(encryptedSegment, deviceInfo.getSecretKey());
                        if (plainLength == 16) {
                            byte[] tempBA = new byte[16];
                            System.arraycopy(encryptedSegment, 0, tempBA, 0, 16);
                            encryptedSegment = tempBA;
                        } else if (plainLength % 16 == 0) {
                            if (plainLength != 0) {
                                byte[] tempBA = new byte[encryptedSegment.length - 16];
                                System.arraycopy(encryptedSegment, 0, tempBA, 0, encryptedSegment.length - 16);
                                encryptedSegment = tempBA;
                            } else {
                                encryptedSegment = new byte[0];
                            }
                        } else if (plainLength % 16 != 0) {
                            // keep the whole ciphertext
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    for (int i = 0; i < encryptedSegment.length; i++) {
                        bakedData[i + 4] = encryptedSegment[i];
                    }
                    dataLength = encryptedSegment.length + 4;
                    if (bakedData.length > dataLength) {
                        for (int i = dataLength; i < bakedData.length; i++) {
                            bakedData[i] = 0x00;
                        }
                    }
                    // The tag is keyed directly with the auth key bytes, which must encode to at
                    // least 20 bytes.
                    encryptedData = revocationKeyBA;

                    encryptedSegment = hmacWithCounterAndMessage(encryptedData, deviceInfo.getSequence(), OtaHexCodec.bytesRangeToString(bakedData, 3, dataLength));
                    System.arraycopy(encryptedSegment, 0, bakedData, dataLength, encryptedSegment.length);
                    dataLength = dataLength + 8;
                }
                break;
        }

        // The checksum is computed over the finished frame, including the tag, and stored at
        // dataLength.
        checkSum = (byte) OtaHexCodec.sumBytes(bakedData, dataLength - 3, 3);
        //Update packet with checkSum and return result

        bakedData[dataLength] = checkSum;
        // The length now counts the checksum byte.
        dataLength = dataLength + 1;
        //  Fill in length of data
        bakedData[1] = 0x10;
        // As in buildSecureFrame, the length byte excludes the three leading bytes and is written
        // only after the tag and checksum exist.
        bakedData[2] = (byte) (dataLength - 3);
        // The trimmed copy drops the unused tail of the 256-byte buffer.
        byte[] returnResult = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            returnResult[i] = bakedData[i];
        }
        return returnResult;
    }
}
