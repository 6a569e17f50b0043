package com.zalrozo.blellib.datafactory;

import com.zalrozo.ota.OtaHexCodec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reverses codelib's AesCipher: AES/ECB/PKCS5Padding with the key text's bytes, taking the
 * cipher text as upper-case hex.
 */
public class Decryptor {
    public byte[] decrypt(String hexCipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        return cipher.doFinal(OtaHexCodec.hexToBytes(hexCipherText));
    }
}
