/*
 * Shows a short toast with the given text.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.utils;

import android.content.Context;
import android.widget.Toast;

public class XToastUtil {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
