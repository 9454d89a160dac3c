/*
 * Keeps the audio cache's entries, each keyed by its URL, in an access-ordered LinkedHashMap that
 * evicts the least recently used entry and deletes its file once maxSize is passed. load and save
 * move the map to and from a JSON file. The setters create entries on demand through obtain, and
 * setStatus and the three-argument setProgress report changes to statusListener after the lock is
 * released. mergeFrom takes each map's lock in turn, never both at once, so two maps merging into
 * each other cannot deadlock.
 */
package com.mivorio.dev230101.app214410;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URL, least recently used first, at most maxSize of them. Evicting an entry
 * deletes its file and reports it through deleteCallback. Every member locks the map, so it can be
 * used from the main thread and from worker threads; statusListener is called outside the lock.
 */
public class AudioCacheMap {
    /**
     * With maxSize 0, every put is evicted again at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final String CACHE_DIRECTORY = "/Android/data/com.mivorio.dev230101.app214410/cache/audio";

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Both callbacks are volatile so that a callback set on one thread is seen by work on another;
     * each is read once into a local before use.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile AudioCacheApi.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, orders entries by access. get, including the lookups in
        // getItem, getPath and obtain, moves an entry to the end, so the eldest entry is the least
        // recently used; containsKey does not count as an access.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after each insertion: with maxSize 2, adding a third URL evicts
                // the eldest entry and deletes its file before put returns.
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String url, CacheItem item) {
        // An entry without a file name has nothing on disk. The callback hears only of files that
        // existed, along with whether deleting them succeeded.
        if (item.fileName.length() > 0) {
            File file = new File(getCacheDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteCallback callback = this.deleteCallback;
                if (callback != null) {
                    callback.onDeleted(url, file.getPath(), success);
                }
            }
        }
    }

    /**
     * Reads a map written by save. The entries keep their order.
     */
    static AudioCacheMap load(File file) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                data.write(buffer, 0, read);
            }
        }
        // The loaded map gets the service's default size and no deleteCallback. If the file holds
        // more entries than that size, the earliest are evicted during loading and their files are
        // deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(data.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.optString("file");
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // missing "url" makes getString throw JSONException; both are turned into an
                // IOException below.
                item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
                item.persistent = object.optBoolean("persistent");
                item.progress = object.optInt("progress");
                map.items.put(object.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
        return map;
    }

    /**
     * Writes the entries as a JSON array to a temporary file, then renames it to the given file.
     */
    void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        // Only the JSON snapshot is built under the lock; the slower file write happens after the
        // lock is released.
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("url", entry.getKey()).put("file", item.fileName)
                            .put("status", item.status.name()).put("persistent", item.persistent).put("progress", item.progress));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        File tempFile = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tempFile)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
        // A write that fails throws before reaching the rename, so the target file keeps its
        // previous content.
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to rename " + tempFile + " to " + file);
        }
    }

    // Returns the entry, creating it when missing. The caller holds the lock.
    private CacheItem obtain(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    private void notifyStatus(String url, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * Adds copies of the entries of other that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        // Copies are taken under other's lock alone and then inserted under this map's lock, so
        // the added entries never share objects with other. Inserting them may evict entries here.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (!this.items.containsKey(entry.getKey())) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public String getCacheDirectory() {
        // The directory is on external storage, and nothing here creates it.
        return Environment.getExternalStorageDirectory() + CACHE_DIRECTORY;
    }

    /**
     * The name URLUtil guesses from the URL, with "-1", "-2"... before the extension when another
     * entry already uses it.
     */
    public synchronized String createFilename(String url) {
        // For example, if another URL already owns "song.mp3", the candidates run "song-1.mp3",
        // "song-2.mp3" and so on. A name whose only dot is at position 0, such as ".mp3", keeps
        // the whole name as the base.
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; isFilenameUsed(url, candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isFilenameUsed(String url, String name) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // The entry for url itself is skipped, so asking again for the same URL can return the
            // name it already holds.
            if ((!entry.getKey().equals(url)) && (name.equals(entry.getValue().fileName))) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean contains(String url) {
        return this.items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = this.items.get(url);
        return (item != null) && (item.persistent);
    }

    /**
     * The cache directory plus "/" and the entry's file name, or "" when it has none.
     */
    public synchronized String getPath(String url) {
        CacheItem item = this.items.get(url);
        if ((item == null) || (item.fileName.length() == 0)) {
            return "";
        }
        return getCacheDirectory() + "/" + item.fileName;
    }

    public synchronized String getFilename(String url) {
        CacheItem item = this.items.get(url);
        return (item != null) ? item.fileName : "";
    }

    /**
     * Returns a copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized void setFilename(String url, String name) {
        // Creating the entry here can evict the least recently used one.
        obtain(url).fileName = name;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).persistent = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        // Unlike the three-argument overload, this one never notifies statusListener.
        obtain(url).progress = progress;
    }

    public void setProgress(String url, int progress, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            item.progress = progress;
            // Comparing under the lock and notifying after it keeps the listener from running
            // while the map is locked.
            changed = (item.status != status);
            item.status = status;
        }
        if (changed) {
            notifyStatus(url, status);
        }
    }

    /**
     * Creates the entry when missing. statusListener hears of the change only when the status
     * differs from the stored one.
     */
    public void setStatus(String url, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = (item.status != status);
            item.status = status;
        }
        if (changed) {
            notifyStatus(url, status);
        }
    }
}
