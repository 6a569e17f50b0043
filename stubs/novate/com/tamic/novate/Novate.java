/*
 * Stand-in for Novate (com.tamic.novate), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.tamic.novate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tamic.novate.download.DownLoadCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client. downloadMin fetches a file with HttpURLConnection (GET, no cache) on a background
 * thread into the app's files folder, "download/"; the callback's events are posted to the main looper.
 */
public class Novate {
    private static final String TAG = "Novate";

    private final Context context;
    private final String baseUrl;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final Handler main = new Handler(Looper.getMainLooper());

    private Novate(Builder b) {
        Context app = b.context.getApplicationContext();
        context = app != null ? app : b.context;
        baseUrl = b.baseUrl;
        connectTimeoutMs = b.connectTimeoutSeconds * 1000;
        readTimeoutMs = b.readTimeoutSeconds * 1000;
    }

    /**
     * Downloads url (resolved against the base URL when relative) to the download folder under
     * fileName. onStart, onProgress as the percentage grows, then onSucess(url, folder + "/",
     * fileName, size) or onError. tag names the download in the log and the thread.
     */
    public void downloadMin(final String tag, final String url, final String fileName, final DownLoadCallBack callBack) {
        // This stub runs each download on its own plain Thread and uses HttpURLConnection, whereas
        // the Novate library is built on Retrofit, OkHttp and RxJava.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(tag, url, fileName, callBack);
            }
        }, "Novate-" + tag).start();
    }

    private void download(String tag, final String url, final String fileName, final DownLoadCallBack callBack) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart(url);
            }
        });
        File folder = new File(context.getFilesDir(), "download");
        File target = new File(folder, fileName);
        File partial = new File(folder, fileName + ".part");
        HttpURLConnection connection = null;
        try {
            URL address = baseUrl == null ? new URL(url) : new URL(new URL(baseUrl), url);
            connection = (HttpURLConnection) address.openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + address);
            }
            final long total = connection.getContentLength();
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
            long done = 0;
            int lastPercent = -1;
            long started = SystemClock.elapsedRealtime();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        long ms = Math.max(1, SystemClock.elapsedRealtime() - started);
                        final long speed = done * 1000 / ms;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onProgress(url, percent, total, speed);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (total > 0 && done != total) throw new IOException("got " + done + " of " + total + " bytes");
            if (target.exists() && !target.delete()) throw new IOException("cannot replace " + target);
            if (!partial.renameTo(target)) throw new IOException("cannot write " + target);
            final long size = done;
            final String path = folder.getAbsolutePath() + File.separator;
            Log.i(TAG, tag + ": " + url + " -> " + target + " (" + size + " bytes)");
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSucess(url, path, fileName, size);
                }
            });
        } catch (IOException | RuntimeException e) {
            partial.delete();
            Log.w(TAG, tag + ": download of " + url + " failed", e);
            final Throwable error = new Throwable(e.toString(), e);
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onError(error);
                }
            });
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static class Builder {
        private final Context context;
        private String baseUrl;
        private int connectTimeoutSeconds = 15;
        private int readTimeoutSeconds = 15;

        public Builder(Context context) {
            this.context = context;
        }

        /** Relative download URLs are resolved against this one. */
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder connectTimeout(int seconds) {
            connectTimeoutSeconds = seconds;
            return this;
        }

        public Builder readTimeout(int seconds) {
            readTimeoutSeconds = seconds;
            return this;
        }

        public Novate build() {
            return new Novate(this);
        }
    }
}
