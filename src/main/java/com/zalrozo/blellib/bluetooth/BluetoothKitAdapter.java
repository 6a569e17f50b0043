/*
 * Scans for Bluetooth LE devices through the client from ClientManager and hands each scan report
 * to the onDeviceFound hook that subclasses override. Each constructor first checks the adapter.
 * If Bluetooth is off it asks the user to enable it and starts no scan, so the caller must later
 * call searchDevice or searchBleDevice itself. All scan callbacks go through one SearchResponse,
 * which also keeps a de-duplicated list of results for the current scan.
 */
package com.zalrozo.blellib.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.util.ArrayList;
import java.util.List;

public class BluetoothKitAdapter {
    public static int NoInList = -1;
    private static String logTag = "BluetoothKitAdapter";
    private static int REQUEST_ENABLE_CODE = 1111;
    /**
     * Passed as the second LE search argument by searchBleDevice; searchDevice passes 12 in its
     * place.
     */
    private static int leSearchDuration = 0x4380;
    private List<SearchResult> searchResults = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    protected Activity activity;

    public BluetoothKitAdapter(Activity activity) {
        this.activity = activity;
        // When Bluetooth is off, the enable request's result goes to the activity under
        // REQUEST_ENABLE_CODE and no scan starts here.
        if (checkBluetoothDisabled()) {
            Intent bluetoothOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.activity.startActivityForResult(bluetoothOnIntent, REQUEST_ENABLE_CODE);
        } else {
            searchDevice();
        }
    }

    public BluetoothKitAdapter(Activity activity, boolean isBLE) {
        this.activity = activity;
        if (checkBluetoothDisabled()) {
            Intent bluetoothOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.activity.startActivityForResult(bluetoothOnIntent, REQUEST_ENABLE_CODE);
        } else {
            if (isBLE) {
                searchBleDevice();
            } else {
                searchDevice();
            }
        }
    }

    /**
     * Besides answering, caches the system adapter in bluetoothAdapter.
     */
    private Boolean checkBluetoothDisabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        return !bluetoothAdapter.isEnabled();
    }

    private final SearchResponse searchResponse = new SearchResponse() {

        @Override
        public void onSearchStarted() {
            BluetoothLog.w("MainActivity.onSearchStarted");
            // Clearing at each start limits searchResults to the scan in progress.
            searchResults.clear();
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            // SearchResult equality keeps duplicates out of the list, yet onDeviceFound still runs
            // for every report, repeats included.
            if (!searchResults.contains(device)) {
                searchResults.add(device);
            }
            onDeviceFound(device);
        }

        @Override
        public void onSearchStopped() {
            BluetoothLog.w("MainActivity.onSearchStopped");
        }

        @Override
        public void onSearchCanceled() {
            BluetoothLog.w("MainActivity.onSearchCanceled");
        }
    };

    public void searchBleDevice() {
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, leSearchDuration).build();
        ClientManager.getClient(activity).search(request, searchResponse);
    }

    /**
     * Empty hook called for every scan report; subclasses override it to filter devices.
     */
    protected void onDeviceFound(SearchResult device) {
    }

    /**
     * Builds an LE search like searchBleDevice, differing only in the second argument.
     */
    public void searchDevice() {
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 12).build();
        ClientManager.getClient(activity).search(request, searchResponse);
    }

}
