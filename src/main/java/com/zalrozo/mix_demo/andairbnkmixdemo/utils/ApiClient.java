/*
 * Builds the HTTP client the app uses: the firmware-upgrade screen downloads its image with it.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.utils;

import android.content.Context;

import com.tamic.novate.Novate;

public class ApiClient {

    /** A Novate client on the service's base address with the app's timeouts; it caches nothing. */
    public static Novate buildNovateNoCache(Context context) {
        return new Novate.Builder(context)
                .baseUrl(NetworkConstant.BaseUrl)
                .connectTimeout(NetworkConstant.CONTECT_TIME_OUT_SECOND)
                .readTimeout(NetworkConstant.CONTECT_WRITE_OUT_SECOND)
                .build();
    }
}
