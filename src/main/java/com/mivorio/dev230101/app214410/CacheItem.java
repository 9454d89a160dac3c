/*
 * Holds the mutable state of one cached audio entry: its file name in the cache, its download or
 * playback status, whether it is kept, and a stored position. A new entry, from the constructor or
 * empty(), has an empty name and status NONE.
 */
package com.mivorio.dev230101.app214410;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // The file's name inside the cache directory, "" when none was assigned
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    // Set while the downloaded file is kept in the cache
    public boolean persistent;
    // The stored play position
    public int progress;

    public CacheItem() {
    }

    /**
     * All four fields are strings, enums or primitives, so the copy shares nothing with the
     * original that can later change.
     */
    CacheItem(CacheItem other) {
        this.fileName = other.fileName;
        this.status = other.status;
        this.persistent = other.persistent;
        this.progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
