package com.zalrozo.codelib.security;

import com.zalrozo.codelib.bluetoothKeyUtils.BaseUtils;

import java.security.NoSuchAlgorithmException;

/**
 * A key file is its JSON followed by the 32 lowercase hex characters of the JSON's MD5.
 */
public class SignatureVerifier {
    public static boolean verify(String json, String md5) {
        try {
            return BaseUtils.MD5(json, "").equals(md5);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
