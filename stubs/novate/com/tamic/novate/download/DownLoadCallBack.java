/*
 * Stand-in for Novate (com.tamic.novate), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.tamic.novate.download;

/** Events of one download, all delivered on the main looper. */
public abstract class DownLoadCallBack {
    public void onStart(String url) {
    }

    public abstract void onError(com.tamic.novate.Throwable e);

    /** The file is complete: it is path + fileName (path ends with the separator). */
    public abstract void onSucess(String url, String path, String fileName, long fileSize);

    /** progress in percent of total bytes (total -1 when the server sends no length), speed in bytes per second. */
    public void onProgress(String url, int progress, long total, long speed) {
    }

    public void onCancel() {
    }
}
