/*
 * Filters scan reports down to lock advertisements whose serial number matches a target. Each
 * match is passed to the registered IBeaconListContract as a LockerModel holding its advertising
 * bytes and MAC address.
 */
package com.zalrozo.blellib.bluetooth;

import android.app.Activity;

import com.inuker.bluetooth.library.search.SearchResult;
import com.zalrozo.blellib.datafactory.LockerAdvertising;
import com.zalrozo.blellib.datafactory.LockerModel;

import java.util.ArrayList;
import java.util.List;

public class BluetoothKitManager extends BluetoothKitAdapter {
    public List<LockerModel> list = new ArrayList<>();
    /**
     * Only devices whose decoded serial equals this value are reported, and a null target matches
     * none. It stays null with the isBLE constructor, and is set only after super has already
     * started the scan.
     */
    private String targetSerialNumber;
    private IBeaconListContract beaconListContract;

    public BluetoothKitManager(Activity activity, String targetSerialNumber) {
        super(activity);
        this.targetSerialNumber = targetSerialNumber;
    }

    public BluetoothKitManager(Activity activity, boolean isBLE) {
        super(activity, isBLE);
    }

    @Override
    protected void onDeviceFound(SearchResult device) {
        super.onDeviceFound(device);
        // Requires at least 29 bytes so that indices 5 to 28 exist, and byte 5 must be 0xAB or
        // 0xBA.
        if (device.scanRecord == null || device.scanRecord.length <= 28 || (device.scanRecord[5] != (byte) 0xAB && device.scanRecord[5] != (byte) 0xBA))
            return;
        String mMacAddress = device.device.getAddress();
        if (mMacAddress == null) return;
        byte[] bytes = new byte[24];
        // Copies scanRecord[5..28], 24 bytes; a 31-byte record gives its bytes from index 5 to 28.
        for (int i = 5; i < 5 + 24; ++i) {
            bytes[i - 5] = device.scanRecord[i];
        }
        LockerAdvertising lockerAdvertising = new LockerAdvertising(bytes);
        String serialNumber = lockerAdvertising.getSerialNumber();
        if (serialNumber == null || !serialNumber.equals(targetSerialNumber)) return;
        LockerModel model = new LockerModel();
        model.setBytes(bytes);
        model.setMacAddress(mMacAddress);
        // Matches found before a listener is set are dropped.
        if (beaconListContract != null)
            beaconListContract.updataBeaconListView(model);
    }


    public void setBeaconListContract(IBeaconListContract beaconListContract) {
        this.beaconListContract = beaconListContract;
    }

}
