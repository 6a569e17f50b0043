/*
 * Callback that receives each LockerModel matched during a scan.
 */
package com.zalrozo.blellib.bluetooth;

import com.zalrozo.blellib.datafactory.LockerModel;

public interface IBeaconListContract {
    void updataBeaconListView(LockerModel lockerModel);
}
