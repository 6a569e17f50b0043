/*
 * Serializable callback reporting write completion with data or a failure code.
 */
package com.zalrozo.blellib.bluetooth;

import java.io.Serializable;

public interface IWriteCallBack extends Serializable {
    void onSuccess(byte[] data);

    void onFailed(int failed);
}
