/*
 * Formats a moment given in milliseconds since the epoch as a date-time text in the device's
 * time zone.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilTools {

    /**
     * 毫秒转本地时间，例如 "2024-01-31 08:05:00"
     */
    public static String utcToLocal(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(new Date(millis));
    }
}
