/*
 * Hex and byte helpers for lock frames, plus a step that turns an encrypted string into text.
 * decryptToHex passes the input and key to Decryptor, keeps the first 40 characters of the result,
 * reads them as hex and turns those bytes back into characters. The remaining methods are
 * stateless conversions between byte arrays, hex text and integers.
 */
package com.zalrozo.ota;

import android.util.Log;

public class OtaHexCodec {
    final public static String hexPayload = "FF00AA000E0000000000000000000000020406";
    public static String secretKey = "YOUR_SECRET_KEY";

    /**
     * Any exception is printed and null is returned. 40 hex characters decode to 20 bytes, so a
     * result has at most 20 characters.
     */
    public static String decryptToHex(String decryptString, String secretKey) {
        com.zalrozo.blellib.datafactory.Decryptor decryptor = new com.zalrozo.blellib.datafactory.Decryptor();
        String hexString = null;

        try {
            String decryptStr = bytesToString(decryptor.decrypt(decryptString, secretKey));
            // 只保留前40个字符
            if (decryptStr.length() > 40)
                decryptStr = decryptStr.substring(0, 40);
            Log.i("OTAFactory", "DECRYPT_STRING -> " + decryptStr);
            String result = bytesToString(hexToBytes(decryptStr));
            Log.i("OTAFactory", "HEX_STRING -> " + result);
            hexString = result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return hexString;
    }

    private static final byte[] hexDigits = "0123456789ABCDEF".getBytes();

    /**
     * Upper-case, two characters per byte: {0x0F, 0xA0} gives "0FA0"; null gives null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            byte[] text = new byte[2 * bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                text[2 * i] = hexDigits[(bytes[i] >> 4) & 0xf];
                text[2 * i + 1] = hexDigits[bytes[i] & 0xf];
            }
            return new String(text);
        }
        return null;
    }

    /**
     * Each byte becomes one char; a negative byte is sign-extended, so 0x80 becomes U+FF80 rather
     * than U+0080.
     */
    public static String bytesToString(byte[] bytes) {
        String str = "";
        for (int i = 0, length = bytes.length; i < length; i++) {
            str += (char) bytes[i];
        }
        return str;
    }

    /**
     * end is exclusive; an end below start throws NegativeArraySizeException.
     */
    public static String bytesRangeToString(byte[] bytes, int start , int end) {
        byte[] dest = new byte[end - start];
        for (int i = start; i < end; i++) {
            dest[i - start] = bytes[i];
        }
        return bytesToString(dest);
    }

    /**
     * Bytes are sign-extended before they are added and the char sum wraps modulo 65536, so {0x01,
     * 0xFF} adds 1 and 65535 and returns 0.
     */
    public static char sumBytes(byte[] bytes, int length, int start) {
        char crc = 0;
        for (int i = 0; i < length; i++) {
            crc += bytes[i + start];
        }
        return crc;
    }

    /**
     * Big-endian: 00 00 01 00 gives 256; four bytes from offset must exist.
     */
    public static int byte4ToInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
    }

    //HEX String to Byte Array.
    public static byte[] hexToBytes(String str) {
        // Only 0-9 and upper-case A-F are recognised; any other character counts as -1, so "1A"
        // gives 26 but "1a" gives 15. With an odd length the last character is ignored.
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (("0123456789ABCDEF".indexOf(chars[i * 2]) * 16 + "0123456789ABCDEF".indexOf(chars[i * 2 + 1])) & 0xff);
        }
        return bytes;
    }
}
