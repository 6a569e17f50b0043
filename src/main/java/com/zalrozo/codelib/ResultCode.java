package com.zalrozo.codelib;

/**
 * The key file's "returnCode": 200 when the key file was issued.
 */
public enum ResultCode {
    OK(200);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
