/*
 * Groups the callback that AudioCacheMap calls when an entry's status changes.
 */
package com.mivorio.dev230101.app214410;

/**
 * The audio cache as AudioCacheService offers it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
