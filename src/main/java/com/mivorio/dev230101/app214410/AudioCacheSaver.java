/*
 * Saves a registered cache map on IntentService's worker thread and reports the outcome by local
 * broadcast, whose action is the prefix plus SAVED, CANCELLED or ERROR. startForeground is shared
 * with AudioCacheUpdater. onCreate calls it so that a service started as a foreground service
 * shows its notification in time. Once the service is destroyed, the volatile cancelled flag makes
 * it skip the save.
 */
package com.mivorio.dev230101.app214410;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra (AudioCacheService.getCache) to that file in
 * the app's files directory, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214410.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app214410.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 214411;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a service must go to the foreground on API 26 and
     * later. The notification uses the channel AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        // Below API 26 the service stays in the background and shows no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_cache_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR remains the result when no map is registered under the name or when save throws.
        String result = "ERROR";
        // The flag is checked before writing, so once onDestroy has run, no file is touched.
        if (this.cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
