/*
 * Runs on IntentService's single worker thread, one intent at a time. It reads a saved cache map
 * from disk off the main thread, hands it to AudioCacheService's registry, and reports the outcome
 * as a local broadcast whose action is the prefix plus the result word. The cancelled flag is set
 * when the service is destroyed, and it keeps a map that finishes loading after that point from
 * being registered.
 */
package com.mivorio.dev230101.app214410;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra from the app's files directory and registers
 * the map under that name (AudioCacheService.registerCache) before broadcasting LOADED. Otherwise
 * it broadcasts FILE_NOT_FOUND, ERROR or CANCELLED. Every broadcast carries FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214410.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app214410.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.";
    /**
     * onDestroy writes this flag on the main thread and the worker thread reads it, hence
     * volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(file);
                if (this.cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is, for example, BROADCAST_PREFIX + "LOADED". Because the intent carries
        // CATEGORY_DEFAULT, a receiver's filter must list that category to match.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
