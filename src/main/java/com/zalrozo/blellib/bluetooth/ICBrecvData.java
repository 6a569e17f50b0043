/*
 * Callback for a completed received packet, or null with false on failure.
 */
package com.zalrozo.blellib.bluetooth;

public interface ICBrecvData {
    void recv(byte[] recvByte, boolean isSucess);
}
