/*
 * Runs a screen that lists audio tracks, plays them through a bound audio service, and lets each
 * track be shared, downloaded into a cache, shown in a track info dialog, or set as ringtone,
 * notification or alarm sound. onCreate either asks the playlist manager service to load the saved
 * JSON playlist or builds the playlist directly from resource arrays. Manager results come back as
 * local broadcasts, which install the playlist, reconcile it with the service's playlist and
 * redraw the list. The `playlist`, `audioService` and `cacheService` fields are shared by every
 * handler, and the two pending fields carry a sound request across permission dialogs. Receivers
 * and the audio binding start in onStart and end in onStop, and the cache binding ends in
 * onDestroy.
 */
package com.mivorio.dev230101.app214410;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio20779 extends MivorioActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // An intent extra indicating the request is from a notification.
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    // An intent extra indicating a specific track should be started from the
    // beginning.
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";

    /**
     * Name of the file the playlist manager loads from and saves to; loadPlaylist, expandPlaylist,
     * savePlaylist and the download-then-play path all pass this same name, so changing it moves
     * the stored playlist for every one of them.
     */
    static final String PLAYLIST_FILENAME = "Audio20779_playlist.json";

    private static boolean defaultEnabled = true;

    // Our activity index in the array of activities.
    int activityIndex = -1;

    // A reference to our cache service.
    private AudioCacheService cacheService;
    // Whether we have bound to it.
    private boolean cacheBound;
    private CacheObserver cacheObserver;

    /**
     * Each receiver field doubles as a registration flag: onStart registers a receiver only while
     * its field is null, and onStop unregisters it and sets the field back to null, so a
     * start/stop cycle never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The running background fetch for the track info dialog, or null. It is cleared when a result
     * arrives, when the progress dialog is cancelled and in onDestroy, so a non-null value means a
     * fetch can still be cancelled.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Kept across recreation under the "LastBad7Html" key; a live item whose URL equals this value
     * skips the network fetch and shows an empty info dialog instead.
     */
    volatile String lastBadHtml;
    /**
     * The track* strings hold the text shown by the track info dialog; fillTrackInfo writes them,
     * onPrepareDialog reads them, and they are saved and restored with the instance state so the
     * dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the info dialog (id 2) is up; it is set before showDialog(2), cleared by the OK
     * button or cancel, and saved so a recreated activity reloads the playlist with a max age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows; onPrepareDialog
     * reads it to pick a loader, and it is parcelled into saved state so the fetch can restart
     * after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * True when a stored playlist exists, so the playlist is handled by the manager service
     * (loaded, expanded, saved on stop, reloaded on restart) rather than built in place from
     * resources.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when track 0 should start once both the service and the playlist are ready; onCreate
     * clears it, and the service connection and refreshList each consume it, with autoPlayTrack
     * taking precedence.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
     * onUserLeaveHint leave playback running while it is true.
     */
    private boolean retainingInstance;
    private static MivorioActivity.MivorioHelper parentChecker = new MivorioActivity.MivorioHelper();
    private String statusText;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu sees it and starts the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the options menu keeps the refresh item; onCreateOptionsMenu removes the
     * item and nulls refreshItem when this is false.
     */
    private boolean needRefreshAction;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and applied
     * by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    // Provides layout for track info dialog.
    private View trackInfoView;
    /**
     * Replaced in onStart with the value PodcastPreferences.load returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The cache status sync task, if one is running; onStop cancels it and clears the field so its
     * results are not applied after the screen stops.
     */
    private CacheSyncTask cacheTask;
    // The playlist being played.
    private Playlist playlist;
    // A broadcast event manager.
    private LocalBroadcastManager localBroadcastManager;
    // The sound type waiting for a permission answer, or -1.
    private int pendingPermissionRequest = -1;
    // The track waiting for a permission answer, or -1.
    private int pendingTrackPosition = -1;
    // Our last toast message, if any.
    private Toast toast = null;
    private int defaultPositionA = -536870913;
    private int defaultPositionB = -536870913;
    // Whether we are currently bound to the audio service.
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while an earlier bind has not connected yet; onStart and
     * playTrack set it before binding, and onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu actions; onCreateContextMenu adds an entry only when
     * its flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // Whether options menu item should be Action item.
    private boolean shareAsAction = true;
    private TextView titleView;
    private int toolbarSwatch;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible, so a handler that
     * reposts it makes the time blink; it does nothing until currentTimeView has been looked up.
     */
    private BlinkTask blinkRunnable = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; the service connection
     * and refreshList each start this track and then reset it to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Updates the seek bar and time label from the service's position, and reposts itself on the
     * seek bar only while a track plays, so the loop ends on its own when playback pauses or
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Runs again one second from now, as long as the
                    // current track is playing.
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next run to that view; onStop nulls
                        // seekBar, so a later run falls through to initSeekBar instead of touching
                        // the old view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Reached only when the seek bar has not been set; the service must also be
                // non-null, or nothing happens.
                initSeekBar();
            }
        }
    };
    // A reference to our audio player service.
    private AudioService audioService;

    // Connection to the service, for accessing public methods and data.
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder carries the service through a reference held by ServiceBinder; serviceBound
        // is set before any playlist work so playTrack, called below for autoplay, does not bind a
        // second time.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.service.get();
            serviceBound = true;
            initSeekBar();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist is adopted only when it matches ours; a
                // non-matching one is left untouched, while an empty or null one receives our
                // playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Swapping to the service's instance means index and state changes made by the
                    // service appear in the list without copying.
                    if (playlist.matches(servicePlaylist)) {
                        // The service already has this playlist; use its
                        // instance so we have a current view.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setPlayerFlag(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist, so ours becomes its playlist before any
                    // autoplay below uses it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayerFlag(updateCacheStatus());
                }
                updateCacheStatus();
                // An explicit track from the intent wins over the general autoplay flag, and both
                // flags are cleared so reconnecting does not replay. For example, autoPlayTrack 4
                // plays index 4 and resets to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Connection to the cache service, for accessing public methods and data.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs once the cache service is bound; it points the service at the shared cache file,
        // saving the file it had open first when that file has a name, then asks the loader to
        // merge this screen's own cache file.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.service.get();
            cacheBound = true;

            // Switch the service over to the shared cache file, saving
            // the one it has open, if any.
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFile.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(cacheFile, true);
                        } else {
                            // The saver reads the map from the registry once it runs, so the
                            // old file's map stays registered.
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchCache(cacheFile, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFile, false);
                }
            }

            // Hand this screen's own cache file to the loader for merging.
            String moduleCacheFile = "Audio20779_cache.dat";
            // The merge is requested only when the module file is not known to be missing and is
            // not already the open file, so the service never merges its current file into itself.
            if (moduleCacheFile.length() > 0 && !AudioCacheService.isNotFound(cacheService, moduleCacheFile)
                    && !moduleCacheFile.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app214410.extra.FILENAME", moduleCacheFile);
                intent.putExtra("com.mivorio.dev230101.app214410.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            updateCacheStatus();
        }

        // Dropping cacheObserver on disconnect keeps no observer tied to a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
            updateCacheStatus();
        }
    };

    /**
     * Builds the share text for a track, e.g. title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets a space and its URL appended. With no title
     * the URL alone is used, and the text is then passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // trackTitle is non-empty here because the branch requires a title, so the length
                // check always adds the separating space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
                text = trackTitle;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = url;
                }
            }
        }
        // Even for a null item the format string is applied with an empty argument, so the result
        // is the bare listening_to text.
        return getString(R.string.listening_to, text);
    }

    // Request codes for the sound types a track can be set as.
    private static final int RING_IT = 1;
    /**
     * These values are also the request codes passed to requestPermissions, which is how
     * onRequestPermissionsResult maps an answer back to a sound type.
     */
    private static final int RING_NOTIFY_IT = 2;
    private static final int RING_ALARM_IT = 3;

    /**
     * Records the request in the pending fields first, because the permission dialog and system
     * prompt return later through callbacks that read them. With storage permission granted it
     * sets the sound at once; otherwise it shows a rationale dialog or asks the system directly.
     */
    void setItemAsSound(int whichSound, int trackIndex) {
        pendingPermissionRequest = whichSound;
        pendingTrackPosition = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown only when the platform says one is due; Cancel, dismiss
            // and any other button clear the pending request so a later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesOrNoClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingTrackPosition = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending sound type, so
                                    // onRequestPermissionsResult sees RING_IT, RING_NOTIFY_IT or
                                    // RING_ALARM_IT.
                                    ActivityCompat.requestPermissions(Audio20779.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    return;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackPosition = -1;
                                    return;
                            }
                        }
                    };
                DialogInterface.OnCancelListener yesOrNoCancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                        }
                    };
                showConfirmDialog(message, yesOrNoClickListener, yesOrNoCancelListener);
                return;
            }
            // The pending fields stay set here; onRequestPermissionsResult uses
            // pendingTrackPosition and clears both once the user answers.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                whichSound);
            return;
        }
        // A whichSound outside the three constants does nothing but still clears the pending state
        // below.
        switch (whichSound) {
            case RING_IT:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case RING_NOTIFY_IT:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RING_ALARM_IT:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing after success keeps onActivityResult from repeating the request on a later
        // settings return.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Starts an asynchronous load of PLAYLIST_FILENAME. The result comes back as a PlaylistManager
     * broadcast. Callers pass DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        // A maxAgeInMillis of 0 is what onCreate passes when restoring a track info dialog or a
        // pending info fetch; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
        // latter leading to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.action.LOAD", null, this,
                Audio20779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    // Copies the item and the stream info into the track info fields.
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Artist, album and year are always set empty here, so the dialog hides those sections for
        // a fresh fetch; only values restored from saved state can fill them.
        String shoutcast;
        // The comparison is by reference against ShoutcastInfo.empty(), so only that instance or
        // null counts as no stream info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty stream song title is placed under the item title after two line
            // separators, e.g. "Radio" and "Live Song" become "Radio", a blank line, then "Live
            // Song".
            trackTitle = info.getSongTitle().length() > 0
                ? item.title + newLine + newLine + info.getSongTitle()
                : item.title;
            shoutcast = new StringBuilder()
                .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(newLine)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(newLine)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(newLine)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(newLine)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows the track info dialog for the given item on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and item first marks the fetch as finished, so cancelling the progress
        // dialog afterwards cannot cancel anything.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed, not just dismissed, so its next
                    // showing runs onPrepareDialog and starts a fresh fetch.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // No-op in this activity.
    private static boolean initSeekBar() {
        return false;
    }

    /**
     * Returns false for an unbound cache service or a null or empty name, and otherwise checks the
     * file inside the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null URL returns false, so a live item without a URL takes the empty-info path in
     * onPrepareDialog.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when system settings cannot be written; it stores the request, and OK opens the system
     * write-settings screen with request code 50, which onActivityResult uses to retry
     * setItemAsSound.
     */
    private void promptWriteSettings(int whichSound, int trackIndex) {
        pendingPermissionRequest = whichSound;
        pendingTrackPosition = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesOrNoClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The data URI targets this app's package so the settings screen opens
                            // on its own permission toggle.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev230101.app214410"));
                            startActivityForResult(intent, 50);
                            return;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                            return;
                    }
                }
            };
        DialogInterface.OnCancelListener yesOrNoCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
            };
        showConfirmDialog(message, yesOrNoClickListener, yesOrNoCancelListener);
    }

    // Brings the given playlist in line with the one the service is playing
    // and hands it to the service.
    private void rethink(Playlist newPlaylist) {
        // Hands newPlaylist to the service and, where the service is already playing a matching
        // playlist from another instance, carries over which track is current and the playback
        // state.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service already holds our own playlist, index syncing is skipped and
                // only the playback state is copied below.
                if (!current.equals(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if it points at the
                    // item the service is playing; otherwise the item is looked up in the new
                    // playlist.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // A second pass matches by URL ignoring case, so a track whose other
                            // fields changed in the reloaded playlist is still found. If neither
                            // pass finds it, index stays -1 and the current index is left alone.
                            if (index == -1) {
                                String url = item.url;
                                if (newPlaylist.tracks != null && url != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValid guards the -1 case and indexes past the end of the new playlist.
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the list shows the same
                // play/pause state after a reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The title view is looked up lazily and cached; onStop and playTrack null it, so the next
     * call finds it again in the current layout.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // No-op in this activity.
    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Resolves the item through the adapter, so a missing adapter or index gives no item and
     * nothing starts. Otherwise the service gets our playlist and a play intent carrying the
     * index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist's current index changes even when the service is null, so the list
            // highlight moves anyway.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.itemAt(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlayerFlag(false);
            // The intent is built from the running service's play action and class, so the same
            // intent can bind to that service below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev230101.app214410.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clear the view so it is looked up again.
            titleView = null;
            // Also bind to the service if we are not bound yet.
            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play intent makes onServiceConnected reconcile playlists once
                // the connection arrives.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, track not
     * live, and telephony for ringtones; the first that fails shows a toast and stops. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int sourceIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValid(sourceIndex)
                    ? playlist.itemAt(sourceIndex)
                    : null;
                if (track != null) {
                    // Live streams have no file to copy, so every sound type is refused for them.
                    if (track.kind.isLive()) {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, 
                                soundTypeLabel(soundType)), 
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // may be set on devices without a phone.
                        Toast.makeText(this, 
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service's result comes back as RINGTONE_SET or ERROR broadcasts,
                        // which SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev230101.app214410.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev230101.app214410.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev230101.app214410.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, 
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, 
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not mounted
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, 
                    soundTypeLabel(soundType)), 
                Toast.LENGTH_LONG).show();
        }
    }

    // No-op in this activity.
    private static boolean updateCacheStatus() {
        return false;
    }

    /**
     * Returns the label for a given sound type.
     * @param type  a RingtoneManager.TYPE_xxxx constant
     * @return      a String label for the sound
     */
    private String soundTypeLabel(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
        // so callers must pass only those.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // No-op in this activity.
    private static boolean updatePlaylistControls() {
        return false;
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and then save it,
     * publishing an empty expander-built playlist as the current one beforehand.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.action.EXPAND", 
            null, getApplicationContext(), Audio20779_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio20779/playlist_0";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClass = this.getClass().getName();
        // The manager reads its working playlist from this static slot, so it must be set before
        // startService; savePlaylist relies on the same slot.
        Audio20779_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio20779_track_files);
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio20779_track_titles);
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio20779_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio20779_track_types);
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the manager writes the expanded playlist to PLAYLIST_FILENAME, which is
        // why a later start finds it and takes the load path.
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver.
        startRefreshProgress();
    }

    // Refreshes the RecyclerView so it matches the current Playlist.
    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // restores the scroll position and runs any pending autoplay.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restoring after the adapter is set lets the saved index refer to rows that now exist.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay does not interrupt other playback: it starts only when the service is idle,
            // or paused on a different playlist. For example, with autoPlayTrack 2 and the service
            // playing, nothing starts but the request is still discarded.
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                // A service paused on this same playlist is left paused, so returning to the
                // screen does not restart a track the user paused.
                if (audioService.isIdle() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved preference is read first; because loadRepeatMode falls back to OFF for a missing
     * key, the playlist and service modes are used only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // The saved preference takes precedence over everything else.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // mode starts as SEQUENTIAL, so the method returns SEQUENTIAL and expanded or loaded
        // playlists get sequential order.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Preferences are shared under a fixed name with setRepeatMode; a stored name that is not
        // a RepeatMode constant makes valueOf throw IllegalArgumentException.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app214410.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The view is cached after the first lookup and left null if the layout has no time_current
     * view, in which case the text is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Restores our most recent scroll position.
    private void restoreScrollPosition() {
        // Reads the row index saved by saveScrollPosition from this activity's private
        // preferences, defaulting to the top row.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // Saves the first completely visible position.
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0 so restoring
            // never scrolls to an invalid row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist matches ours; the receivers and the prev/next buttons
     * use it to decide whether to control the service or just move our own index.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            return (playlist.matches(audioService.getPlaylist()));
        }
        return false;
    }

    /**
     * Applies the mode to the service, the playlist and the stored preference, so
     * currentRepeatMode returns it on the next read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit writes synchronously, so the new mode is on disk before any later read of the
        // preference.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app214410.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is reused, so pressing the repeat indicator several times changes the
            // showing text instead of queuing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns whether we can call Settings.System.putString.
     */
    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so this returns
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
        // reports no phone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager != null) ? (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
    }

    private static boolean isExternalStorageMounted() {
        // Read-only media counts as not mounted here, since a sound file must be written.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Replaces the refresh item's view with a progress bar; when the menu is not built yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag too stops a later menu build from restarting a spinner that was already
     * stopped.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    // Saves the current playlist to a file
    private void savePlaylist() {
        // Publishes the playlist through the manager's static slot and asks it to write
        // PLAYLIST_FILENAME; a PLAYLIST_SAVED broadcast is received but causes no action.
        Intent intent = new Intent("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.action.SAVE", null, this,
                Audio20779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio20779_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Negative indices, such as a click on a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id is the action (1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid index adds
     * no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValid(trackIndex)) {
            AudioItem track = playlist.itemAt(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without telephony, matching the refusal in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20779_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen from promptWriteSettings; with permission now granted
     * the stored request is retried, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent pickedContent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, because a dialog cancel may have cleared
                // them while the settings screen was open.
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    setItemAsSound(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, pickedContent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by sending actions to the running service, or for prev and next
     * moves only our playlist's index when the service is playing something else.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over our playlist first, so it starts this list even when
                    // the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent, or 0 when there is no playlist;
                    // playlist.currentIndex() may itself return -1, which is passed through
                    // unchanged.
                    intent.putExtra("com.mivorio.dev230101.app214410.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev230101.app214410.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When our playlist is not the playing one, previous only moves the highlight, and
                // the whole list is redrawn to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // This prev path requires recyclerView to be set.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
                // its message in the reused toast.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched; both
     * are filled in onPrepareDialog, so contents change on every show without recreating them.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                // Cancelling the progress dialog is the only way for the user to stop a fetch
                // before it finishes.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a live task is cancelled; removing dialog 3 makes the next request
                        // build and prepare a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share item is promoted to an always-shown action or removed, and the refresh item is
     * kept only when a stored playlist exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // shareAsAction is never changed from true in this class.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is started now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, and
     * releases the fetch task and cache binding; the audio binding is already released in onStop.
     */
    @Override
    public void onDestroy() {
        // retainingInstance is set only after onPause, so it is true here exactly for a recreation
        // such as rotation.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        // The cache binding lives from onCreate to here, unlike the audio binding, which follows
        // onStart and onStop.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    /**
     * Decodes the context menu item: the item id is the track index and the group id picks the
     * action. Handled groups return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 carries no track index, so such items go straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows the progress dialog, whose onPrepareDialog starts the info fetch for the
        // stored item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.itemAt(itemId);
                if (track != null) {
                    gettingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Sound groups go through setItemAsSound when system settings are writable, otherwise
        // through promptWriteSettings, which retries after the settings screen returns.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(RING_IT, itemId);
                    } else {
                        promptWriteSettings(RING_IT, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(RING_NOTIFY_IT, itemId);
                    } else {
                        promptWriteSettings(RING_NOTIFY_IT, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(RING_ALARM_IT, itemId);
                    } else {
                        promptWriteSettings(RING_ALARM_IT, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(itemId);
                        if (track != null) {
                            // describeItem applies the listening_to format; the activity label
                            // fallback is used only when that yields an empty string.
                            String text = describeItem(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityLabels.label(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: {
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(itemId);
                    if (track != null && track.isDownloadable() && !track.kind.isLive()) {
                        // A fresh id from IdGenerator for each PendingIntent keeps separate
                        // download requests from being merged into one pending intent.
                        int autoplayId = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev230101.app214410.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app214410.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev230101.app214410.extra.PLAYER_TYPE", 1);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app214410.extra.PLAYLIST_ID",
                                selectedPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev230101.app214410.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio20779_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev230101.app214410.extra.TITLE", title);
                        }
                        // The service gets a pending load intent as well, so after the download it
                        // can have the manager reload the playlist file before playing.
                        Intent pending = Audio20779_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev230101.app214410.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), pending, 0));
                        // If the download finishes, this pending intent starts AudioService on the
                        // chosen track; a null result shows an error and starts no download.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayId, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev230101.app214410.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queue the track for download.
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(itemId);
                    if (track != null && track.isDownloadable() && !track.kind.isLive()) {
                        // Without a bound cache service the download goes through a
                        // started-service intent with autoplay off; otherwise the bound service is
                        // called directly.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev230101.app214410.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev230101.app214410.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(track.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel a queued or running download.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.itemAt(itemId);
                    if (track != null) {
                        String url = track.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cacheMap.getItem(url).status;
                            // Only queued or downloading entries are cancelled; the cancel intent
                            // carries the current time and the open cache file name for the
                            // downloader.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev230101.app214410.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214410.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app214410.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop only act when our playlist is the playing one and the playlist
                // says this track can be controlled.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canControl(itemId)) {
                    audioService.playerType = 1;
                    audioService.setPlayerFlag(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canControl(itemId)) {
                    audioService.playerType = 1;
                    audioService.setPlayerFlag(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Return the track to its start.
                if (audioService != null && playlist != null) {
                    // On the playing playlist, pending service work is also cleared; otherwise
                    // only the stored progress is reset. The list is redrawn only if a reset
                    // happened.
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canControl(itemId)) {
                        audioService.playerType = 1;
                        audioService.setPlayerFlag(false);
                        audioService.clearPending();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Like downloads, deletion goes through the bound service when available and through a
            // DELETE intent otherwise.
            case 19: {
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev230101.app214410.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev230101.app214410.extra.FROM_URI", track.url);
                            startService(intent);
                        } else {
                            cacheService.delete(track.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, finds this activity's index, restores dialog and menu state, then either
     * starts a playlist load or builds the playlist from resources, and finally binds the cache
     * service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20779_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The index is the position whose entry, after the package name and a dot, equals this
        // class name; with no match it stays -1.
        if (activityIndex == -1) {
            final String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisName = this.getClass().getName();
            String prefix = getPackageName() + '.';
            for (int i=0,n=activityClassNames.length; i<n; ++i) {
                if (thisName.equals(prefix + activityClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        boolean rebuildPlaylist = false;
        // A restored dialog or pending fetch sets rebuildPlaylist, which forces a zero max age on
        // the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            rebuildPlaylist = showingTrackInfo;
            // The key name must stay the same as in onSaveInstanceState, or the stored value is
            // lost across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                rebuildPlaylist = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every create, so recreating from the same intent requests the autoplay track
            // again.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Autoplay of track 0 starts off; only autoPlayTrack from the intent can trigger play
        // here.
        autoPlayPending = false;
        // While the manager is already loading, no second load starts; the spinner is shown only
        // if it is expanding.
        if (!Audio20779_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.exists(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A rebuild after the track info dialog or a pending fetch passes a max age of 0
                // instead of one day.
                loadPlaylist(!showingTrackInfo && !rebuildPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // With no stored playlist, the list is built at once from the four resource
                // arrays, so the first start needs no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio20779/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources resources = getResources();
                expander.expand(
                    resources.getStringArray(R.array.Audio20779_track_files),
                    resources.getStringArray(R.array.Audio20779_track_titles),
                    resources.getStringArray(R.array.Audio20779_track_descriptions),
                    resources.getStringArray(R.array.Audio20779_track_types)
                );

                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClass = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Without saved state the expandable flags are worked out again; with saved state the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.exists(this);
            }
            if (Audio20779_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The START action is sent through the bind, and cacheConnection finishes setup once the
        // service connects.
        bindService(new Intent("com.mivorio.dev230101.app214410.AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection, BIND_AUTO_CREATE);
        AdHelper.show(this, findViewById(R.id.contentAdLayout));
        // The rotation captured here is what onPause compares against.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Stops playback when the screen is left without rotating, saves the scroll row, and clears
     * retainingInstance so only a retain call after this pause counts.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                // Example: created at rotation 0 and paused at 0 means the screen is being left,
                // so playback stops; paused at rotation 1 keeps it running.
                int currentRotation = display.getRotation();
                // Stop playback unless we are only being rotated.
                if (displayRotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // Saving on each pause gives refreshList a row to restore on the next create or reload.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track* fields, or for dialog 3 starts the fetch that suits the
     * stored item. Every section of dialog 2 is hidden when its value is null or empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view exists, so a dialog
            // prepared without fetched info keeps its old contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;

                // Title
                text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View heading;
                View line;
                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                // A section shows its heading, divider line and text together, so all three must
                // be toggled to keep the layout consistent.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                //Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                //Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                //trackDescription
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is applied only when the description is shown, through a
                // posted scrollTo that runs after layout.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // The fetch path depends on the item: live URLs use ShoutcastLoader, local assets use
            // AssetLoader, and anything else uses HtmlLoader; all three report through
            // showTrackInfo.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // A live URL equal to lastBadHtml is not fetched again; the dialog opens with
                // empty stream info.
                if (item.kind.isLive()) {
                    if (differsFromLastBad(item.url)) {
                        gettingTrackItem = item;
                        TrackInfoTask.OnTaskCompleted onTaskCompleted = new TrackInfoTask.OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(TrackInfoTask task, int result, ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastLoader task = new ShoutcastLoader(onTaskCompleted);
                        trackInfoTask = task;
                        task.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackItem = item;
                TrackInfoTask.OnTaskCompleted onTaskCompleted = new TrackInfoTask.OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(TrackInfoTask task, int result, ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // An asset is opened as a file descriptor here on the UI thread and the open
                // descriptor is handed to the task.
                if (item.isLocalAsset()) {
                    // The track is read from the assets folder in the APK.
                    AssetLoader task = new AssetLoader(onTaskCompleted);
                    trackInfoTask = task;
                    try {
                        String url = item.url;
                        // A dialog restored before the playlist is back looks in the default folder.
                        String folder = (playlist != null) ? playlist.folder : Playlist.DEFAULT_FOLDER;
                        // The asset path is the folder and URL joined with "/", e.g. folder
                        // "sounds" and "a.mp3" give "sounds/a.mp3"; a null or empty folder uses
                        // the URL alone.
                        String file = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        task.execute(getAssets().openFd(file));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If opening fails, the dialog still appears with empty info instead of
                        // leaving the progress dialog up.
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlLoader task = new HtmlLoader(onTaskCompleted);
                trackInfoTask = task;
                task.execute(item.url);
                return;
            }
            // With no item to fetch, for example after a cancel, dialog 3 is removed on a later
            // pass instead of being left open.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Marks the repeat submenu entry matching currentRepeatMode; any mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm = currentRepeatMode();
                int currentId = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(currentId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; unhandled ones, including repeat items with no playlist and
     * both shuffle items, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        boolean handled = true;
        switch (menuId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding so refreshList returns to it after the
                // rebuilt list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Share text prefers what the service is playing, then our playlist's current track,
            // then the activity label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    // The service's placeholder no_track title is excluded, so an empty player
                    // does not share that text.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // Only reached without a service track; a current index of -1 skips this step.
                    text = describeItem(playlist.itemAt(playlist.currentIndex()));
                }
                // Shared text is never empty: the activity label fills in when neither source gave
                // text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityLabels.label(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        // handled short-circuits the superclass call, which runs only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The request code is the sound type given to requestPermissions in setItemAsSound; a grant
     * sets the pending track, and a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RING_IT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RING_NOTIFY_IT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RING_ALARM_IT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, so a stale index can never be reused.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * When a stored playlist is used, the manager's last status decides: EXPANDED expands again,
     * SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();

            // The status is read from storage by the manager, so it reflects work done while this
            // screen was stopped.
            LoadStatus loadStatus = Audio20779_PlaylistManager.readStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change, which onDestroy and
     * onUserLeaveHint check before stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, dialog flags and menu flags under the keys onCreate reads; the
     * item being fetched is saved only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service, registers the three local receivers, and loads the player
     * type; each of these is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The loaded value replaces the STREAM default each time the screen starts.
        playerType = PodcastPreferences.load(this);

        // Binding is skipped when bound or when a bind is already in flight, such as one from
        // playTrack.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev230101.app214410.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app214410.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214410.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214410.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214410.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214410.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214410.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214410.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app214410.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist, cancels the cache sync task, unbinds the audio service, unregisters the
     * receivers and drops cached views so nothing acts on a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two writes to the
        // same file do not overlap.
        if (playlistExpandable && !Audio20779_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next lookup uses the current layout.
        titleView = null;
        seekBar = null;
        
        // The spinner is stopped since no PLAYLIST_EXPANDED broadcast can arrive while the
        // receiver is unregistered.
        stopRefreshProgress();
    }

    /**
     * A swatch number of -1 leaves the stored value unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchNumber, int iconTypePropertyId) {
        if (swatchNumber != -1) {
            toolbarSwatch = swatchNumber;
        }
    }

    /**
     * Leaving the app through Home stops playback, unless the instance is being kept for a
     * configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR results of SetRingtoneService while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev230101.app214410.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev230101.app214410.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces ours, a
     * missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced, so it says whether the service was on
                // the old playlist or had none; only then does it get the new one below.
                boolean playlistMatch = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The user may have changed repeat mode or shuffle mode
                // while we were loading.
                Playlist.RepeatMode rm = currentRepeatMode();
                Playlist.ShuffleMode sm = currentShuffleMode();
                // The manager passes the loaded playlist through its static slot rather than in
                // the broadcast.
                Playlist loadedPlaylist = Audio20779_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // rethink carries the service's current track and state into the new playlist
                    // before the list is redrawn from it.
                    rethink(playlist);
                    refreshList();
                    savePlaylist();
                    // A service with no playlist counts as matching, so it receives the loaded one
                    // here.
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistControls();
                    initSeekBar();
                    updateCacheStatus();
                }
            } else if ("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a rebuild from resources, which also saves
                // the file again.
                expandPlaylist();
            } else if ("com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = currentRepeatMode();
                Playlist.ShuffleMode sm = currentShuffleMode();
                Playlist expandedPlaylist = Audio20779_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    rethink(playlist);
                    refreshList();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheStatus();
                }
                // Stopped whether or not a playlist arrived, so a null result does not leave the
                // spinner running.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev230101.app214410.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status string makes valueOf throw IllegalArgumentException; among
                    // known statuses only ERROR_EXPANDING changes anything.
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Responds to any intent it receives by calling updateCacheStatus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Turns the audio service's broadcasts into list, seek bar and status updates, but only while
     * the service is playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events from a service playing another playlist are dropped, so they never move this
            // screen's seek bar or status.
            if (!isPlaylistPlaying()) {
                // This is an event on a player that is not what we
                // are currently playing, so we will ignore it.
                return;
            }

            if ("com.mivorio.dev230101.app214410.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev230101.app214410.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app214410.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so play and pause markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev230101.app214410.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Use the position from the intent instead of
                    // asking the service.
                    int position = intent.getIntExtra("com.mivorio.dev230101.app214410.extra.SEEK_POSITION", 0);

                    // The position broadcast is used directly, saving a call into the service on
                    // every update.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    initSeekBar();
                }
            } else if ("com.mivorio.dev230101.app214410.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if (!"com.mivorio.dev230101.app214410.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev230101.app214410.broadcast.ERROR".equals(action)) {
                // Only ERROR with a message changes the status text; TRACK_CHANGED causes no
                // action.
                String msg = intent.getStringExtra("com.mivorio.dev230101.app214410.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Brings each track's cache entry in line with the files on storage and with what the service
     * is playing, in the background; it returns whether anything changed so the list is redrawn
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio20779 activity;

        @Override
        protected Object doInBackground(Object[] parameters) {
            // The loop checks isCancelled on each track so onStop's cancel ends the pass early.
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {

                String externalStorageState = Environment.getExternalStorageState();
                // Read-only media counts as mounted here, because the task only checks that cached
                // files exist.
                boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean wifiConnected = NetworkState.isWifiConnected();

                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When our playlist is not the playing one, the empty item stands in for the
                    // current item, so no track counts as current.
                    if (playlistMatch) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    for (int i=0; i<n && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.itemAt(i);
                        if (track != null) {
                            String url = track.url;
                            boolean urlIsCurrentItem = false;
                            if (currentItem != null && track.url != null && currentItem.url != null) {
                                // URLs are compared after normalizeUrl and ignoring case, so two
                                // spellings of the same address match.
                                urlIsCurrentItem = AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }

                            // If it's in the cache, update its kept status.
                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // A persistent entry whose file is gone is marked not downloaded;
                                // a present file changes nothing for it.
                                if (item.persistent) {
                                    boolean fileAlive = false;
                                    if (externalStorageMounted) {
                                        fileAlive = activity.cachedFileExists(item.fileName);
                                    }
                                    if (!fileAlive) {
                                        activity.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A plain DOWNLOADED entry is re-marked downloaded if its file
                                    // exists, else reset to NONE, and counts as modified either
                                    // way.
                                    boolean fileAlive = false;
                                    if (externalStorageMounted) {
                                        fileAlive = activity.cachedFileExists(item.fileName);
                                    }
                                    if (fileAlive) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Queued downloads start only on Wi-Fi and only for downloadable,
                                // non-live tracks.
                                if (wifiConnected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.kind.isLive()) {
                                        activity.cacheService.download(track.url);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing is stale and becomes STOPPED.
                                    if (!playlistMatch || !urlIsCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The playing track gets STREAMING, PLAYING or PAUSED from the live
                            // service state; a stopped service leaves its entry unchanged.
                            if (playlistMatch && urlIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run, since no track can
                    // be current.
                    int n = activity.playlist.size();
                    for (int i=0; i<n && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.itemAt(i);
                        if (track != null) {
                            String url = track.url;

                            // If it's in the cache, update its kept status.
                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.persistent) {
                                    boolean fileAlive = false;
                                    if (externalStorageMounted) {
                                        fileAlive = activity.cachedFileExists(item.fileName);
                                    }
                                    if (!fileAlive) {
                                        activity.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileAlive = false;
                                    if (externalStorageMounted) {
                                        fileAlive = activity.cachedFileExists(item.fileName);
                                    }
                                    if (fileAlive) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean.
            Boolean modified = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
