/*
 * One shared loading dialog for the whole app. showLoadingDialog closes any dialog still showing
 * and opens a new one with the given message; loadDialogDismiss closes it. Both are static, so
 * the code that waits for a lock reply can close the dialog without holding a reference to it.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.views;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingStaticDialog {
    private static ProgressDialog loadingDialog;

    public static void showLoadingDialog(Context context, String message) {
        loadDialogDismiss();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        // 等待锁的回复时不可取消
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void loadDialogDismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
