/*
 * Streams one URL to a file on its own thread and posts progress and errors to LCMUpdater's
 * current listener through the given main-thread handler. The static isAlive flag is raised on
 * construction and cleared when the download ends or fails. DownloadService checks that flag and
 * does not start a second download while one runs.
 */
package com.sydelix.lcm.sdk.update;

import android.os.Handler;

import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file and reports its progress, on the main thread, to the updater's listener.
 */
public class DownloaderThread extends Thread {
    private static final String TAG = DownloaderThread.class.getSimpleName();
    public static volatile boolean isAlive = false;
    private final String mUrl;
    private final String mPath;
    private final Handler mHandler;

    public DownloaderThread(String url, String path, Handler handler) {
        mUrl = url;
        mPath = path;
        mHandler = handler;
        isAlive = true;
    }

    /**
     * The listener is looked up when the posted task runs, not when it is queued, so a listener
     * set or cleared in between is honored.
     */
    private void report(final long total, final long current) {
        mHandler.post(new Runnable() {
            public void run() {
                LCMUpdater.ProcessChangeListener listener = LCMUpdater.getProcessChangeListener();
                if (listener != null) {
                    listener.onProcessChange(total, current);
                }
            }
        });
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(LCMUpdater.CONNECTION_TIMEOUT_MS);
            // Any non-200 answer takes the same error path as an I/O failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + mUrl);
            }
            // getContentLength returns -1 when the size is unknown; then current < total never
            // holds, and only the final report is sent.
            long total = connection.getContentLength();
            File file = new File(mPath);
            file.getParentFile().mkdirs();
            long current = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                    current += n;
                    // Stops reporting once current reaches total, leaving the completion report to
                    // the call below.
                    if (current < total) {
                        report(total, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            isAlive = false;
            // Completion is reported as (current, current), so total equals the bytes actually
            // written, e.g. (52000, 52000).
            report(current, current);
        } catch (final IOException e) {
            LCMLog.e(TAG, "Download failed: " + mUrl, e);
            isAlive = false;
            mHandler.post(new Runnable() {
                public void run() {
                    LCMUpdater.ProcessChangeListener listener = LCMUpdater.getProcessChangeListener();
                    if (listener != null) {
                        listener.onError(new LCMError(LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR, e.getMessage()));
                    }
                }
            });
        }
    }
}
