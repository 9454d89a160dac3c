/*
 * Handles one SET_DOWNLOADED request at a time on IntentService's worker thread. It picks a map,
 * applies three setters to KEY's entry, and then saves unless the service was destroyed, echoing
 * every extra of the request in its result broadcast. onCreate goes to the foreground through
 * AudioCacheSaver.startForeground, using its own notification id.
 */
package com.mivorio.dev230101.app214410;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for another cache file than the active one: that file's map (the
 * registered one, else the one read from the file) marks KEY as downloaded at PATH and is saved.
 * The SAVED, ERROR and CANCELLED broadcasts carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app214410.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app214410.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 214412;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions end here with no broadcast at all.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file yields a new empty map, and save then writes it, creating the
                // file.
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // When the map is the registered one, these changes land in the live map and setStatus
            // can notify its statusListener; a loaded or new map has no listener.
            map.setFilename(key, AudioCacheService.fileName(path));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // If cancelled, a registered map keeps the changes in memory while the file stays as
            // it was.
            if (this.cancelled) {
                result = "CANCELLED";
            } else {
                map.save(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers tell which KEY and which cache file the result
        // belongs to.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
