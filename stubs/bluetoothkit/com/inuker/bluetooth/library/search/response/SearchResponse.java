/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

/** Scan events, all delivered on the main looper. */
public interface SearchResponse {
    void onSearchStarted();

    /** Called for every advertisement received, repeats included. */
    void onDeviceFounded(SearchResult device);

    /** All rounds of the request have run. */
    void onSearchStopped();

    /** The scan was ended early by stopSearch or by a new search. */
    void onSearchCanceled();
}
