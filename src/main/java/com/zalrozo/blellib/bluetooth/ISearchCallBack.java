/*
 * Serializable callback receiving updated lists of found lock models and the end of a search.
 */
package com.zalrozo.blellib.bluetooth;

import com.zalrozo.blellib.datafactory.LockerModel;

import java.io.Serializable;
import java.util.List;

public interface ISearchCallBack extends Serializable {
    void updateDevicesList(List<LockerModel> lockerModelList);

    void onSearchStopped();

}
