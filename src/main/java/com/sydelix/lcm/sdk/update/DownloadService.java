package com.sydelix.lcm.sdk.update;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Downloads an update file in the background: the URL and the target path come as the extras
 * KeyDownloadURL and KeyDownloadPATH.
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !DownloaderThread.isAlive) {
            new DownloaderThread(intent.getStringExtra("KeyDownloadURL"), intent.getStringExtra("KeyDownloadPATH"),
                    new Handler(getMainLooper())).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
