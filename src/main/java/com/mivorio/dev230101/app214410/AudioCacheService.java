/*
 * Keeps an in-memory map from audio URLs to cached files and drives downloading, loading, saving
 * and deleting by starting other services and listening for their local broadcasts. Requests
 * arrive through onStartCommand or the AudioCacheApi methods. download starts FileDownloader, and
 * four inner receivers turn the helpers' results into status changes on cacheMap and into this
 * service's own AudioCache broadcasts. A static filename-to-map registry is filled before the
 * saver starts and is read after the loader reports, so maps pass between them by filename alone.
 * Each started download raises a counter that keeps the service in the foreground; at zero,
 * unsaved changes are saved and the notification is removed.
 */
package com.mivorio.dev230101.app214410;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Preferences file holding one boolean per cache filename, stored under PREFS_NOTFOUND_PREFIX
     * followed by the filename; isNotFound reads these flags and markNotFound writes them.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";
    /**
     * One notification id is shared by the foreground notification and the progress updates, so
     * progress replaces the download notification instead of adding one per file.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * Capacity passed to each AudioCacheMap this service creates (field initializer, onCreate and
     * switchCache); other classes get it through defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Registry of maps keyed by cache filename; being static, it outlives a single service
     * instance. It stays null until the first registerCache call creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the service in the foreground: showForeground raises it for each
     * download started, and decrementDownloads lowers it and clamps it at zero.
     */
    private int downloadCount;
    /**
     * Stamped by internalStatusListener and by successful loads; hasChanges compares it with
     * lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in progress; it is copied into lastSaveTime only when the matching
     * SAVED broadcast arrives.
     */
    private long saveStartTime;
    // URLs whose downloads have been started and not yet finished
    private Set<String> pendingUrls;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the save in progress, or empty. startSaver drops a second request for the same
     * file, and saver broadcasts for other names are ignored.
     */
    private String savingFilename;
    /**
     * Filename whose load is in progress, or empty. loadCache skips a repeat request for it, and
     * most loader results are matched against it.
     */
    private String loadingFilename;
    /**
     * Filename of the cache now held in cacheMap, empty until switchCache sets it. Downloads are
     * tagged with it so their results can be matched back to this cache.
     */
    String currentFile = "";
    /**
     * A load to run once the current save ends; it is cleared whenever that load starts or that
     * file finishes loading.
     */
    private String pendingLoad = "";
    /**
     * Optional listener that receives each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Given to each map this service adopts, so deletions done inside the map are reported as
     * DELETED broadcasts, or as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                return;
            }
            AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Initial map used before any cache file is chosen; onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    /**
     * Attached to the active map. Each status change stamps lastChangeTime, which makes hasChanges
     * true and so triggers the next save, then broadcasts STATUS_CHANGE with the enum name and the
     * URI.
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app214410.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app214410.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Lets other classes in the package use the same capacity.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    // Tells whether a cache file was marked as already merged and removed
    static boolean isNotFound(Context context, String filename) {
        // filename must not be null, because length is called on it directly. An empty name
        // returns false without reading preferences.
        int length = filename.length();
        boolean notFound = false;
        if (length > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREFS_NOTFOUND_PREFIX + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Adds the entry for filename, or removes it when map is null; null or empty names are
     * ignored. Removal is used instead of storing null because ConcurrentHashMap rejects null
     * values.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for any name before the first registration, and for
     * an unknown name.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag so isNotFound reports true for this file from now on; apply writes the
     * preference asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Merges a loaded cache file into the current cache, then deletes the file
    private boolean mergeCache(String filename) {
        // Returns false, and the LOADED handler then broadcasts nothing, when the name is the
        // current file or when no map is registered under it.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.currentFile))) {
            AudioCacheMap map = getCache(filename);
            if (map != null) {
                if (map != null) {
                    // The loaded map becomes the active map, so it takes this service's callbacks.
                    // Entries of the previous active map are merged into it first, unless both are
                    // the same object.
                    map.deleteCallback = this.deleteCallback;
                    map.statusListener = this.internalStatusListener;
                    if ((map != this.cacheMap) && (this.cacheMap != null)) {
                        map.mergeFrom(this.cacheMap);
                    }
                    this.cacheMap = map;
                    // The merged map is registered under currentFile, not under the loaded
                    // filename, because it now holds the current cache.
                    registerCache(this.currentFile, this.cacheMap);
                }
                // The source file is deleted in the background, and the result is not checked. The
                // not-found mark and the registry removal below happen whether or not the file
                // existed.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                        }
                    }).execute(path);
                }
                // From now on isNotFound reports true for this file.
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Used when a download finished for a cache file other than the current one: AudioCacheUpdater
     * is started in the foreground to record the key and path in that file. All three strings must
     * be non-empty. The source intent's extras are copied first, so the explicit values written
     * after them take precedence.
     */
    private void sendSetDownloaded(String cacheFilename, String key, String path, Intent sourceIntent) {
        if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (key != null) && (!key.isEmpty()) && (path != null) && (!path.isEmpty())) {
            Intent intent = new Intent("com.mivorio.dev230101.app214410.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev230101.app214410.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.mivorio.dev230101.app214410.extra.KEY", key);
            intent.putExtra("com.mivorio.dev230101.app214410.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each call must be paired with a later decrementDownloads. Calling startForeground again with
     * the same id only updates the single notification.
     */
    private void showForeground(Notification notification) {
        this.downloadCount += 1;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The map is registered under filename before AudioCacheSaver starts, because the saver
     * receives only the name. A second request for the file already being saved is dropped.
     * saveStartTime is taken here, so changes made during the write still count as unsaved
     * afterward.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(this.savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.mivorio.dev230101.app214410.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns true when the URL is already pending, when it is already cached with an existing
     * file (ALREADY_IN_CACHE is sent), or when a download was started. Returns false when there is
     * no map, the URI is null or empty, or the network is unavailable. Example: overwrite is false
     * and isDownloaded is true, but the file is gone from disk, so a fresh download starts.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if ((this.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if ((!overwrite) && (this.cacheMap.isDownloaded(fromUri))) {
                String path = this.cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // Status moves to QUEUED before the directory and filename are prepared, so
                // listeners see the request at once.
                this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                new File(this.cacheMap.getCacheDirectory()).mkdirs();
                // The generated filename is stored in the map before getPath is called below, so
                // TO_PATH resolves to the new target file.
                String filename = this.cacheMap.createFilename(fromUri);
                this.cacheMap.setFilename(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev230101.app214410.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev230101.app214410.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY", autoplay);
                // Tagging the request with currentFile lets FileDownloaderReceiver tell whether a
                // result belongs to the cache still active or to one that was switched away.
                intent.putExtra("com.mivorio.dev230101.app214410.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.mivorio.dev230101.app214410.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev230101.app214410.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev230101.app214410.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Counted only for a download that really starts, as its end takes the count back.
                showForeground(notificationBuilder().setContentText("").build());
                startService(intent);
                // The URL is marked pending after the start; FileDownloaderReceiver adds it again
                // on DOWNLOADING, and the set absorbs the duplicate.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * This setter and the ones below forward to the active map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setProgress(String fromUri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setProgress(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Like the other broadcast helpers, this sends through LocalBroadcastManager, so only
     * receivers registered inside this app's process get it.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action with an empty FILE and no message, for cases where no detail is
     * available.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214410.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns an empty string rather than null when there is no map; getPath and getFilename
     * follow the same rule.
     */
    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * False for a null URI and whenever no download is pending, because removePending sets
     * pendingUrls to null once it is empty.
     */
    final boolean isPending(String fromUri) {
        return (this.pendingUrls != null) && (fromUri != null) && (this.pendingUrls.contains(fromUri));
    }

    /**
     * Returns true as soon as the URL qualifies, even though the file deletion finishes later in a
     * background task; the outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String fromUri) {
        if ((this.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && (NetworkState.isAvailable()) && (this.cacheMap.isDownloaded(fromUri))) {
            final String path = this.cacheMap.getPath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            // Only a successful delete marks the entry as not downloaded and
                            // resets it to READY. A failed delete leaves the map pointing at the
                            // file.
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
                                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone from disk, so the entry is reset at once and no
                    // broadcast is sent.
                    this.cacheMap.setDownloaded(fromUri, false);
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean contains(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final boolean isDownloaded(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getPath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getFilename(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilename(fromUri);
        }
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Starts AudioCacheLoader unless that same file is already loading. loadingFilename is set at
     * the start so the loader's broadcasts can be matched to this request. A matching pendingLoad
     * is cleared because this start satisfies it.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev230101.app214410.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.pendingLoad)) {
                this.pendingLoad = "";
            }
        }
    }

    /**
     * Saves the active map under filename; startSaver applies the guards on the name and on a save
     * already running.
     */
    final void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * With no registered map, a fresh empty map becomes active at once and is registered before
     * the loader starts, so the later LOADED call finds it. With a registered map, that map is
     * adopted, optionally merging the old active map into it. currentFile changes in both cases,
     * which redirects later downloads and saves.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteCallback);
            this.cacheMap.statusListener = this.internalStatusListener;
            registerCache(filename, this.cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = this.deleteCallback;
            map.statusListener = this.internalStatusListener;
            if ((merge) && (this.cacheMap != null) && (map != this.cacheMap)) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFile = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service, giving bound clients access to
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be obtained first, because the receivers registered below and every broadcast
        // helper depend on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification channels exist only from Android O. The channel has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A map set up before onCreate is kept, unless it is the shared EMPTY map, which is
        // replaced by a private one.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteCallback);
        }
        this.cacheMap.statusListener = this.internalStatusListener;
        // Each receiver is registered only if its field is null, and onDestroy unregisters and
        // nulls them, so a receiver is not registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214410.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app214410.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app214410.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app214410.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214410.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214410.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214410.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214410.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Reset together with the receiver so that a leftover filename cannot block the
                // first save.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214410.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214410.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214410.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Built once and reused. The progress handler changes the text and progress bar on this shared
     * builder before each build.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on the first add and dropped again by removePending once it is empty, so
     * isPending must handle null.
     */
    private void addPending(String fromUri) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(fromUri);
    }

    private void removePending(String fromUri) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(fromUri);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    /**
     * True when a status change or load happened after the start of the last acknowledged save.
     * Example: a save started at 1000 is acknowledged, then a change at 1500 gives 1500 > 1000,
     * which is true.
     */
    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Clamping at zero keeps an extra end report from driving the count below zero. At zero, the
     * cache is saved if it changed and the foreground notification is removed.
     */
    private void decrementDownloads() {
        this.downloadCount -= 1;
        if (this.downloadCount <= 0) {
            this.downloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result reaches the service while it shuts
        // down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // A last save of unsaved changes starts before the map is dropped. startSaver registers
        // the map, so the saver can still reach it after this field is cleared.
        saveIfChanged();
        // The listener and callback are detached because the map can remain in the static registry
        // after this service is gone.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START only keeps the service started, and SAVE_CACHE and
     * LOAD_CACHE use currentFile when no FILENAME extra is given. DOWNLOAD and DELETE forward to
     * the methods of the same name, and SET_ITEM is accepted with no effect here. The intent and
     * its action must be non-null. START_NOT_STICKY means the service is not restarted after being
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev230101.app214410.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev230101.app214410.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                    filename = this.currentFile;
                }
                // With ONLY_IF_CHANGED set, the save happens only if hasChanges is true; without
                // it, the save always happens.
                if ((!intent.getBooleanExtra("com.mivorio.dev230101.app214410.extra.ONLY_IF_CHANGED", false)) || (hasChanges())) {
                    saveCache(filename);
                }
            } else if (action.equals("com.mivorio.dev230101.app214410.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                    filename = this.currentFile;
                }
                loadCache(filename);
            } else if (!action.equals("com.mivorio.dev230101.app214410.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev230101.app214410.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FROM_URI"),
                            intent.getBooleanExtra("com.mivorio.dev230101.app214410.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev230101.app214410.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns the part after the last slash, and looks for a backslash only if there is no slash.
     * Example: /data/cache/a.mp3 gives a.mp3. A path with no separator comes back unchanged, and
     * null gives an empty string.
     */
    static String fileName(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            return path.substring(i + 1);
        }
        return path;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Maps FileDownloader events onto the active cache. A result counts as belonging to this cache
     * when its AUDIO_CACHE_FILENAME equals currentFile or when the active map already holds the
     * URL.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (cacheFilename != null) && (cacheFilename.equals(AudioCacheService.this.currentFile));
            if ("com.mivorio.dev230101.app214410.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrent) || (AudioCacheService.this.cacheMap.contains(fromUri)))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.TO_PATH");
                    // The entry moves to DOWNLOADING, and the event is re-announced as this
                    // service's own DOWNLOADING broadcast.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev230101.app214410.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev230101.app214410.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The active map is updated only when the result belongs here; other caches
                    // are updated through sendSetDownloaded below.
                    if ((isCurrent) || (AudioCacheService.this.cacheMap.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is no longer available
                                }
                            }
                        }
                        // The pending state is read before removePending clears it. A download for
                        // the current file, or one still pending, lowers the download count.
                        boolean wasPending = (isCurrent) || (AudioCacheService.this.isPending(fromUri));
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            AudioCacheService.this.decrementDownloads();
                        }
                    }
                    // For a download tagged with another cache file, AudioCacheUpdater records the
                    // result in that file. This also runs when the active map holds the URL.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.TO_PATH");
                        AudioCacheService.this.sendSetDownloaded(cacheFilename, fromUri, toPath, intent);
                    }
                }
                return;
            }
            if ("com.mivorio.dev230101.app214410.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrent) || (AudioCacheService.this.cacheMap.contains(fromUri)))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214410.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214410.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.TO_PATH");
                    String name = toPath != null ? AudioCacheService.fileName(toPath) : "";
                    // Updates the notification in place, with the target file's name as its text.
                    Notification notification = AudioCacheService.this.notificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(AudioCacheService.NOTIFICATION_ID, notification);
                }
                return;
            }
            if ("com.mivorio.dev230101.app214410.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FROM_URI");
                // Status becomes CANCELLED. The count drops only for a current or pending
                // download, the same rule the DOWNLOADED branch uses.
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrent) || (AudioCacheService.this.cacheMap.contains(fromUri)))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if ((isCurrent) || (AudioCacheService.this.isPending(fromUri))) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.decrementDownloads();
                    }
                }
                return;
            }
            if ("com.mivorio.dev230101.app214410.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrent) || (AudioCacheService.this.cacheMap.contains(fromUri)))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A non-empty message is forwarded with the URI; otherwise a generic ERROR
                    // without a file is sent.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        AudioCacheService.this.broadcastError(fromUri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastGenericError();
                    }
                    if ((isCurrent) || (AudioCacheService.this.isPending(fromUri))) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.decrementDownloads();
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Loads flagged MERGE_AND_DELETE are folded into the active cache by
                    // mergeCache. If the merge is refused, nothing is broadcast.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214410.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoad)) {
                            AudioCacheService.this.pendingLoad = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        // Another file's map is registered by the loader, and only its end is told.
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            // For a merge load, a missing file is only marked, so isNotFound reports it from then
            // on. For the tracked load, it becomes a generic ERROR.
            if ("com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev230101.app214410.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            // Errors from merge loads are dropped without a broadcast. Only the tracked load
            // reports ERROR and frees loadingFilename.
            if ("com.mivorio.dev230101.app214410.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                if ((!intent.getBooleanExtra("com.mivorio.dev230101.app214410.extra.MERGE_AND_DELETE", false))
                        && (filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Every ending of the tracked save clears savingFilename and
     * then runs any queued load, so a queued load waits until the save is over.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214410.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                // Only the save this service started is acknowledged. lastSaveTime is the time the
                // save began, so a change made while it was writing is saved next time.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev230101.app214410.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev230101.app214410.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.pendingLoad != null) && (AudioCacheService.this.pendingLoad.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so hasChanges stays true and the
            // next opportunity saves again.
            if ("com.mivorio.dev230101.app214410.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.pendingLoad != null) && (AudioCacheService.this.pendingLoad.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
                return;
            }
            // An error is handled the same way: the changes stay unsaved and a generic ERROR is
            // broadcast.
            if ("com.mivorio.dev230101.app214410.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.pendingLoad != null) && (AudioCacheService.this.pendingLoad.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214410.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.PATH");
                    // These are the AUTOPLAY extras that sendSetDownloaded copied from the
                    // downloader's intent into the updater intent.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is no longer available
                            }
                        }
                    }
                    // A pending key also lowers the download count. In both cases DOWNLOADED is
                    // broadcast, with the key as the URI.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.decrementDownloads();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            // Cancel and error only release a pending key and its count; no broadcast is sent.
            if ("com.mivorio.dev230101.app214410.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.KEY");
                if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPending(key))) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.decrementDownloads();
                }
                return;
            }
            if ("com.mivorio.dev230101.app214410.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.KEY");
                if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPending(key))) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.decrementDownloads();
                }
            }
        }
    }
}
