/*
 * Helpers for key files and frames: reading a key file's top-level JSON fields into a map,
 * checking text by its salted MD5 hex, and turning an int into frame bytes.
 */
package com.zalrozo.codelib.bluetoothKeyUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaseUtils {

    //密钥文件的JSON转为Map,无法解析时为空Map
    public static Map<String, Object> dispose(String json) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep the types JSONObject gives, such as Integer for "returnCode":200, so
                // callers must cast them.
                map.put(key, object.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    //MD5(text + salt),32位小写十六进制
    public static String MD5(String text, String salt) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest((text + salt).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // The & 0xff stops negative bytes from sign-extending, and %02x pads, so 0x0a gives
            // "0a" and each digest byte gives exactly two characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    //大端序4字节
    public static byte[] intToButeArray(int i) {
        // For example, 0x01020304 gives {1, 2, 3, 4}; each cast keeps only the low 8 bits of its
        // shift.
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }
}
