/*
 * Callback receiving firmware upgrade progress as a fraction of the image length.
 */
package com.zalrozo.blellib.bluetooth;

public interface ICBrecvProgress {
    void upgradeProgress(float progress);
}
