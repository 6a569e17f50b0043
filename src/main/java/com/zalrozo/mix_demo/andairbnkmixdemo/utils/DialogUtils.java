/*
 * Holds the callback interface a dialog uses to return a text result.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.utils;

public class DialogUtils{
    public interface OnResult {
        void onResult(String text);
    }
}
