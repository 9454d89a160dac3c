/*
 * Drives one MediaPlayer through four states: IDLE, PREPARING, PLAYING and PAUSED. The current
 * state is kept in state, mirrored into the playlist and broadcast on each change. onStartCommand
 * turns action intents into play, pause, stop, rewind or skip. play builds a fresh player for a
 * track and prepares it asynchronously, and the callbacks onPrepared, onCompletion and onError
 * then move it on to playing, to the next track or to idle. Bound screens read the state through
 * the public getters, and a PLAY intent for an unknown playlist waits for that playlist's loaded
 * broadcast.
 */
package com.mivorio.dev230101.app214410;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with a MediaPlayer: local tracks from the playlist's assets
 * folder, remote tracks from their downloaded file when the cache holds one, others streamed from
 * their URL. It takes PLAY, PAUSE, STOP, REWIND and
 * SKIP intents, is bound by the screens that show its state, and reports by local broadcast.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String PREFIX = "com.mivorio.dev230101.app214410.";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * EXTRA_STATE carries these values as strings, "0" to "3".
	 */
	static final int STATE_IDLE = 0;
	static final int STATE_PREPARING = 1;
	static final int STATE_PLAYING = 2;
	static final int STATE_PAUSED = 3;

	// The cache file the screens share, whose map AudioCacheService registers under this name.
	private static final String CACHE_FILENAME = "audio_cache.dat";

	// The playlists loaded in this process, by id, for PLAY intents that name one.
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<> ();

	// The kind of player the last client asked for (1: the soundboard's).
	public int playerType;
	private boolean playerFlag;
	private Playlist playlist;
	private MediaPlayer player;
	private int state = STATE_IDLE;
	// Whether the loaded remote track plays from its URL rather than from its downloaded file.
	private boolean streaming;
	// A PLAY intent waiting for its playlist to be loaded.
	private Intent pendingPlay;
	private BroadcastReceiver loadReceiver;
	private LocalBroadcastManager broadcastManager;

	static void addPlaylist (Playlist playlist)
	{
		playlists.put (playlist.id, playlist);
	}

	static void removePlaylist (Playlist playlist)
	{
		if (playlist.id != null)
		{
			playlists.remove (playlist.id);
		}
	}

	// The actions are named after the service, so that each player gets only its own.
	protected String actionPrefix ()
	{
		return PREFIX + "audio.action.";
	}

	public String getPlayAction ()
	{
		return actionPrefix () + "PLAY";
	}

	public String getPauseAction ()
	{
		return actionPrefix () + "PAUSE";
	}

	public String getStopAction ()
	{
		return actionPrefix () + "STOP";
	}

	public String getRewindAction ()
	{
		return actionPrefix () + "REWIND";
	}

	public String getSkipAction ()
	{
		return actionPrefix () + "SKIP";
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return new ServiceBinder<> (this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction () : null;
		if (getPlayAction ().equals (action))
		{
			onPlay (intent);
		}
		else if (getPauseAction ().equals (action))
		{
			// Pausing applies only while playing; a track that is still preparing ignores PAUSE.
			if (state == STATE_PLAYING)
			{
				player.pause ();
				setState (STATE_PAUSED);
				broadcastPosition (player.getCurrentPosition ());
			}
		}
		else if (getStopAction ().equals (action))
		{
			stop ();
		}
		else if (getRewindAction ().equals (action))
		{
			// moveTo runs only when previous or advance returns true, and it then uses the
			// playlist's new current index.
			if (playlist != null && playlist.previous ())
			{
				moveTo (playlist.currentIndex ());
			}
		}
		else if (getSkipAction ().equals (action))
		{
			if (playlist != null && playlist.advance (Playlist.AdvanceMode.MANUAL))
			{
				moveTo (playlist.currentIndex ());
			}
		}
		// With START_NOT_STICKY, the system does not restart the service after its process is
		// killed.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY intent that names a playlist plays from that one: the one known by that id, or, when
	 * none is, the one its load intent loads. Playing the paused track again resumes it.
	 */
	private void onPlay (Intent intent)
	{
		String playlistId = intent.getStringExtra (EXTRA_PLAYLIST_ID);
		// A PLAY for the playlist already loaded skips the lookup. One that names another id
		// switches to that playlist if it is registered; otherwise the intent waits.
		if (playlistId != null && (playlist == null || !playlistId.equals (playlist.id)))
		{
			Playlist known = playlists.get (playlistId);
			if (known != null)
			{
				playlist = known;
			}
			else
			{
				waitForPlaylist (intent);
				return;
			}
		}
		if (playlist == null)
		{
			return;
		}
		// Without a TRACK_INDEX extra, the current track is meant. Playback resumes only from
		// PAUSED on that same index; any other case, even the track that is already playing,
		// restarts through play.
		int index = intent.getIntExtra (EXTRA_TRACK_INDEX, playlist.currentIndex ());
		if (state == STATE_PAUSED && index == playlist.currentIndex ())
		{
			player.start ();
			setState (STATE_PLAYING);
		}
		else
		{
			play (index);
		}
	}

	private void waitForPlaylist (Intent intent)
	{
		PendingIntent loadIntent = intent.getParcelableExtra (EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra (EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Both the load intent and the manager's broadcast prefix are needed; without either one,
		// the PLAY is dropped.
		if (loadIntent == null || managerPrefix == null)
		{
			return;
		}
		// Only one PLAY waits at a time: a newer one replaces the older one and its receiver.
		forgetPendingPlay ();
		pendingPlay = intent;
		loadReceiver = new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context context, Intent loaded)
			{
				Intent play = pendingPlay;
				forgetPendingPlay ();
				// The receiver runs once: it unregisters itself first, then replays the PLAY only
				// if the loaded playlist is now registered, so onPlay takes the known-playlist
				// path instead of waiting again.
				if (play != null && playlists.containsKey (play.getStringExtra (EXTRA_PLAYLIST_ID)))
				{
					onPlay (play);
				}
			}
		};
		IntentFilter filter = new IntentFilter (managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		// Registering before sending the load intent means a quick PLAYLIST_LOADED broadcast
		// cannot be missed.
		broadcastManager.registerReceiver (loadReceiver, filter);
		try
		{
			loadIntent.send ();
		}
		catch (PendingIntent.CanceledException e)
		{
			forgetPendingPlay ();
		}
	}

	// Forgets a PLAY intent that waits for its playlist, and returns the loaded track to its start.
	public void clearPending ()
	{
		forgetPendingPlay ();
		// seekTo works only on a prepared player, so a track that is still preparing is left
		// alone.
		if (state == STATE_PLAYING || state == STATE_PAUSED)
		{
			player.seekTo (0);
			broadcastPosition (0);
		}
	}

	private void forgetPendingPlay ()
	{
		pendingPlay = null;
		if (loadReceiver != null)
		{
			broadcastManager.unregisterReceiver (loadReceiver);
			loadReceiver = null;
		}
	}

	private void play (int index)
	{
		// The previous player is released before anything else, so at most one MediaPlayer exists
		// at a time.
		releasePlayer ();
		AudioItem item = playlist.itemAt (index);
		if (item == null)
		{
			setState (STATE_IDLE);
			return;
		}
		// The current index moves before preparing, so getCurrentItem and the TRACK_CHANGED
		// receivers already see the new track.
		playlist.setCurrentIndex (index);
		player = new MediaPlayer ();
		player.setAudioStreamType (AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener (this);
		player.setOnCompletionListener (this);
		player.setOnErrorListener (this);
		try
		{
			if (item.isLocalAsset ())
			{
				String folder = playlist.folder;
				// The asset path is the playlist's folder, then "/", then the URL, or the URL
				// alone when there is no folder. The descriptor may be closed right after
				// setDataSource, because the player keeps its own.
				try (AssetFileDescriptor asset = getAssets ().openFd (folder != null && folder.length () > 0 ? folder + "/" + item.url : item.url))
				{
					player.setDataSource (asset.getFileDescriptor (), asset.getStartOffset (), asset.getLength ());
				}
			}
			else
			{
				String source = cachedPath (item.url);
				// streaming is true exactly when no downloaded file replaced the URL. It is not
				// reset for local assets, and isStreaming excludes those through isRemote.
				streaming = source.equals (item.url);
				player.setDataSource (source);
			}
			player.prepareAsync ();
		}
		catch (IOException | RuntimeException e)
		{
			// A track that cannot be opened leaves the service idle with an ERROR broadcast, and
			// no TRACK_CHANGED is sent.
			fail (item);
			return;
		}
		broadcast (new Intent (BROADCAST_TRACK_CHANGED));
		broadcast (new Intent (BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		setState (STATE_PREPARING);
	}

	// The downloaded file of a remote track when the cache holds it, else the track's URL.
	private static String cachedPath (String url)
	{
		AudioCacheMap cache = AudioCacheService.getCache (CACHE_FILENAME);
		String path = (cache != null && cache.isDownloaded (url)) ? cache.getPath (url) : "";
		// For example, a track marked as downloaded whose file was deleted from disk still streams
		// from its URL.
		return (path.length () > 0 && new File (path).exists ()) ? path : url;
	}

	// A rewind or skip plays the new current track, unless nothing was playing: then it only tells the screens.
	private void moveTo (int index)
	{
		if (state == STATE_IDLE)
		{
			// Setting IDLE again only re-broadcasts the state, so the screens refresh to show the
			// new current track.
			setState (STATE_IDLE);
		}
		else
		{
			play (index);
		}
	}

	private void stop ()
	{
		releasePlayer ();
		if (state != STATE_IDLE)
		{
			setState (STATE_IDLE);
			broadcastPosition (0);
		}
	}

	private void releasePlayer ()
	{
		if (player != null)
		{
			player.release ();
			player = null;
		}
	}

	private void fail (AudioItem item)
	{
		releasePlayer ();
		setState (STATE_IDLE);
		Intent error = new Intent (BROADCAST_ERROR);
		// The message fills error_unable_to_play with the track's title; onError uses the empty
		// item when no track is current.
		error.putExtra (EXTRA_ERROR_MESSAGE, getString (R.string.error_unable_to_play, item.title));
		broadcast (error);
	}

	@Override
	public void onPrepared (MediaPlayer mediaPlayer)
	{
		mediaPlayer.start ();
		setState (STATE_PLAYING);
	}

	// At a track's end the playlist's repeat mode tells whether a track plays next.
	@Override
	public void onCompletion (MediaPlayer mediaPlayer)
	{
		if (playlist != null && playlist.advance (Playlist.AdvanceMode.COMPLETED))
		{
			play (playlist.currentIndex ());
		}
		else
		{
			stop ();
		}
	}

	@Override
	public boolean onError (MediaPlayer mediaPlayer, int what, int extra)
	{
		AudioItem item = getCurrentItem ();
		fail (item != null ? item : AudioItem.empty ());
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void setState (int newState)
	{
		state = newState;
		if (playlist != null)
		{
			// The playlist keeps its own copy of the state for code that reads the playlist rather
			// than this service.
			playlist.playbackState = newState;
		}
		Intent intent = new Intent (BROADCAST_STATE_CHANGED);
		intent.putExtra (EXTRA_STATE, String.valueOf (newState));
		intent.putExtra (EXTRA_PLAYER_TYPE, playerType);
		broadcast (intent);
	}

	private void broadcastPosition (int position)
	{
		Intent intent = new Intent (BROADCAST_POSITION_CHANGED);
		intent.putExtra (EXTRA_SEEK_POSITION, position);
		broadcast (intent);
	}

	private void broadcast (Intent intent)
	{
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast (intent);
	}

	@Override
	public void onDestroy ()
	{
		// Unregistering the waiting receiver and releasing the player keep neither one alive past
		// the service.
		forgetPendingPlay ();
		releasePlayer ();
		super.onDestroy ();
	}

	public Playlist getPlaylist ()
	{
		return playlist;
	}

	public void setPlaylist (Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setPlayerFlag (boolean flag)
	{
		playerFlag = flag;
	}

	// The playback position in ms, or -1 when no track is loaded.
	public int getPosition ()
	{
		// Only PLAYING and PAUSED read the player's position, so PREPARING gives -1 just as IDLE
		// does.
		return (state == STATE_PLAYING || state == STATE_PAUSED) ? player.getCurrentPosition () : -1;
	}

	// A track being prepared counts as playing.
	public boolean isPlaying ()
	{
		return state == STATE_PLAYING || state == STATE_PREPARING;
	}

	public boolean isPaused ()
	{
		return state == STATE_PAUSED;
	}

	public boolean isIdle ()
	{
		return state == STATE_IDLE;
	}

	public boolean isStreaming ()
	{
		AudioItem item = getCurrentItem ();
		return item != null && item.isRemote () && streaming;
	}

	// The track being played or paused, or null when the player is idle.
	public AudioItem getCurrentItem ()
	{
		// PREPARING counts as having a track, because play moved the current index before
		// preparing.
		return (state != STATE_IDLE && playlist != null) ? playlist.itemAt (playlist.currentIndex ()) : null;
	}

	public boolean hasTrack ()
	{
		return getCurrentItem () != null;
	}

	public String getTitle ()
	{
		AudioItem item = getCurrentItem ();
		return item != null ? item.title : getString (R.string.no_track);
	}

	public int getPlaybackState ()
	{
		return state;
	}

	public Playlist.RepeatMode getRepeatMode ()
	{
		// Without a playlist, the defaults OFF and SEQUENTIAL are reported, and setRepeatMode has
		// nothing to store the mode in.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode (Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode ()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
