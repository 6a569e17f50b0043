/*
 * Serializable callback reporting a connection outcome as an int status or failure code.
 */
package com.zalrozo.blellib.bluetooth;

import java.io.Serializable;

public interface IConnectCallBack extends Serializable {
    void onSuccess(int status);

    void onFailed(int failed);
}
