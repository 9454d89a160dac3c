/*
 * Runs playlist loading, expanding and saving as a queued background IntentService: callers start
 * it with LOAD, EXPAND, SAVE or CANCEL intents and hear the outcome through local broadcasts. Each
 * step records a LoadStatus in a volatile field and in a private SharedPreferences file, so
 * readStatus and the is helpers can poll progress from any context. LOAD reads a playlist file and
 * registers it with AudioService. EXPAND and SAVE act on the static current playlist, which a
 * successful load or expand sets, as does setCurrentPlaylist. CANCEL is acted on in onStartCommand
 * on the main thread, because onHandleIntent handles one intent at a time.
 */
package com.mivorio.dev230101.app214410;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20779_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.";
	
	/**
	 * Actions are matched by exact string in onHandleIntent; CANCEL is also intercepted earlier,
	 * in onStartCommand.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_PREFIX = "com.mivorio.dev230101.app214410.PlaylistManager.extra.";
	
	/**
	 * Age limit for LOAD in milliseconds; zero or less accepts a file of any age, and a missing
	 * extra defaults to one day.
	 */
	static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";	
	
	/**
	 * Honoured only when EXTRA_FILENAME is not empty; the expanded playlist is then saved to that
	 * file in the same request.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Each of these four ids must name a string-array resource, because getStringArray is called
	 * with whatever arrives, and the default 0 names none.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Sent with the filename and playlist id once the loaded playlist has become the current one.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Carries the filename and the status name, which is STALE, NOT_FOUND or ERROR_LOADING when a
	 * load ends with no playlist and no cancel.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Carries the status name, plus the filename or playlist id when known, for bad input, cancels
	 * and failed expands or saves.
	 */
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Name of the preferences file holding the status under LOAD_MANAGER_KEY; readStatus and
	 * saveStatusPref must use the same pair.
	 */
	private static final String LOAD_MANAGER_PREFIX = "com.mivorio.dev230101.app214410.Audio20779.PlaylistManager";
	private static final String LOAD_MANAGER_KEY = "STATUS";

	/**
	 * Mirrors the stored preference; broadcasts and onDestroy read this copy instead of the file.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Set by CANCEL in onStartCommand; nothing here clears it, so later LOAD or EXPAND requests on
	 * this instance take the cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while the
	 * worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// the playlist most recently loaded or expanded
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio20779_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio20779_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio20779_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return(loadIntent);
	}
	
	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; valueOf needs a LoadStatus constant name,
	 * which is the form saveStatusPref writes.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper)
	{
		// get the last stored value
		LoadStatus value = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(LOAD_MANAGER_PREFIX, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(LOAD_MANAGER_KEY)))
		{
			value = LoadStatus.valueOf
			(
					prefs.getString(LOAD_MANAGER_KEY, LoadStatus.UNKNOWN.name())
			); 
		}
		return(value);
	}

	/**
	 * Returns true for EXPANDING as well as LOADING, so an expansion also counts as a load in
	 * progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		LoadStatus loadManagerStatus = readStatus(contextWrapper);
		return((loadManagerStatus == LoadStatus.LOADING) || (loadManagerStatus == LoadStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		LoadStatus loadManagerStatus = readStatus(contextWrapper);
		return(loadManagerStatus == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		LoadStatus loadManagerStatus = readStatus(contextWrapper);
		return((loadManagerStatus == LoadStatus.SAVING) || (loadManagerStatus == LoadStatus.EXPANDING));
	}
	
	/**
	 * Each branch persists its starting status first, so pollers see the work begin before it
	 * ends.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			// this code depends on the incoming action
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// initialise the state
				setStatus(LoadStatus.LOADING);
					
				// get the intent parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
				
				// create and load the playlist
				Playlist playlist = null;
				if ((filename != null) && (!"".equals(filename)))
				{
					// loadPlaylist sets the final status itself; a cancelled file leaves it at
					// LOADING, which the branch below replaces.
					playlist = loadPlaylist(filename, maxAgeMs);
					
					// A playlist that finished loading as CANCEL arrived is still reported as
					// cancelled, although loadPlaylist has already added it to AudioService.
					if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// broadcast fresh playlist loaded if one was loaded
						if (playlist != null)
						{
							broadcastLoadSuccess(filename, playlist);
						}
						else
						{
							// Passes the field status that loadPlaylist left behind.
							broadcastLoadFail(filename, playlist, status);
						}
					}
				}
				else
				{
					// A null or empty filename is rejected before any file work.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// initialise the state
				setStatus(LoadStatus.EXPANDING);
					
				// get the intent parameters
				Playlist oldPlaylist = currentPlaylist;
				// Expansion needs a current playlist from an earlier load, expand or
				// setCurrentPlaylist call.
				if (oldPlaylist != null)
				{
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					if (!("".equals(newFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
					{
						saveAfterExpanding = true;
					}

					// create and load the expanded playlist
					Playlist newPlaylist = null;
					
					if (!cancelled)
					{
						Resources res = getResources();
						if (res != null)
						{		
							String[] resFiles = null;
							String[] resTitles = null;
							String[] resDescriptions = null;
							String[] resTrackTypes = null;
							// The expander starts from the old playlist's id and name, and the
							// four assignments below carry its other metadata across.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null)
							{
								resFiles = res.getStringArray(filesResId);
								resTitles = res.getStringArray(titlesResId);
								resDescriptions = res.getStringArray(descriptionsResId);
								resTrackTypes = res.getStringArray(trackTypesResId);
								
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.artwork = oldPlaylist.artwork;
								playlistExpander.category = oldPlaylist.category;
								
								// expand the playlist
								newPlaylist = playlistExpander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}
					
					// handle playlist expansion result, a cancel before it started included
					if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						// The error names the old playlist id, and the old playlist stays
						// registered with AudioService.
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (newPlaylist != null)
					{
						setStatus(LoadStatus.EXPANDED);
						// replace the old playlist in the service with the new one
						AudioService.removePlaylist(oldPlaylist);
						AudioService.addPlaylist(newPlaylist);
						
						// broadcast fresh playlist expanded if one was expanded
						if (newPlaylist != null)
						{
							broadcastExpandSuccess(newPlaylist);
						}
						
						// Saving moves the status from EXPANDED to SAVING, then SAVED or
						// ERROR_SAVING, and sends its own saved or error broadcast.
						if (saveAfterExpanding)
						{
							// now save the file
							savePlaylist(newPlaylist, newFilename);
						}
					}
					else
					{
						// Reached when the expander built nothing or getResources returned null.
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
				}
				else
				{
					// No current playlist exists, so there is no id to report.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// initialise the state
				setStatus(LoadStatus.SAVING);
					
				// get the intent parameters
				Playlist oldPlaylist = currentPlaylist;
				// Saves whatever playlist is current when this request is handled, not when it was
				// queued.
				String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// now save the file
				savePlaylist(oldPlaylist, newFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// done in onStartCommand for responsiveness
			}
		}
	}
		
	/**
	 * Returns a Playlist only when the file loads uncancelled and is young enough; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		
		// first load the playlist file
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{				
				// The time is taken before the load, so the load's own duration does not count
				// toward the file's age.
				long nowMs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ((!playlistFile.isCancelled()) && (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED))
				{
					// With maxAgeMs of one day (86,400,000) and a file stamped two hours before
					// nowMs, ageMs is 7,200,000 and the file is fresh; a timestamp after nowMs
					// gives a negative age, which is stale unless maxAgeMs is 0 or less.
					long ageMs = nowMs - playlistFile.timestamp;
					if ((maxAgeMs <= 0)
							|| ((ageMs >= 0)
									&& (ageMs <= maxAgeMs)))
					{
						// load was a success, create new playlist from playlist file contents
						playlist = new Playlist(playlistFile, this);
						setStatus(LoadStatus.FRESH);
						
						// add the new playlist to the service
						AudioService.addPlaylist(playlist);
					}
					else
					{
						// pre-existing file is too old, so don't use
						setStatus(LoadStatus.STALE);
					}
				}
				else if (!playlistFile.isCancelled())
				{
					// the file failed without an exception
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it must be caught first to keep
				// NOT_FOUND apart from ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching any
	 * file.
	 */
	private void savePlaylist(Playlist oldPlaylist, String newFilename) 
	{
		if ((oldPlaylist == null) || (newFilename == null) || ("".equals(newFilename)))
		{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(newFilename, null);
		}
		else
		{
			// create a playlist file from the playlist that we're saving
			setStatus(LoadStatus.SAVING);
			// Replacing playlistFile means a later CANCEL marks this saving file, while onDestroy
			// spares it because status is SAVING.
			playlistFile = new Playlist.PlaylistFile(oldPlaylist);
			if (playlistFile != null)
			{
				try 
				{
					playlistFile.save(this, newFilename);
					setStatus(LoadStatus.SAVED);
					broadcastSaveSuccess(newFilename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(newFilename, null);
				}
			}
		}
	}
	
	/**
	 * Makes the playlist current before sending, so a receiver calling getCurrentPlaylist gets it;
	 * a null playlist sends nothing.
	 */
	private void broadcastLoadSuccess(String filename, Playlist playlist) 
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  
			broadcastManager.sendBroadcast(broadcastIntent);	
		}
	}
	
	/**
	 * Like broadcastLoadSuccess, this updates currentPlaylist before sending, but it carries no
	 * filename.
	 */
	private void broadcastExpandSuccess(Playlist playlist) 
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  
			broadcastManager.sendBroadcast(broadcastIntent);	
		}
	}
	
	private void broadcastSaveSuccess(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	/**
	 * The status parameter shadows the field; the one caller passes the field, so both agree.
	 */
	private void broadcastLoadFail(String filename, Playlist playlist, LoadStatus status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Reads the status field, so each caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is delivered, so the manager exists before the first
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a playlist file or expansion that is still in progress, unless a save is under way.
	 */
	@Override
	public void onDestroy()
	{	
		// Status SAVING also covers the save step after an expand, so that file is spared as well.
		if ((status != LoadStatus.SAVING) && (playlistFile != null) && 
				((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING) 
				|| (playlistFile.state == Playlist.PlaylistFile.FileState.IN_PROGRESS)))
		{
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if ((playlistExpander != null) && 
				((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) 
				|| (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS)))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void saveStatusPref(String key, LoadStatus value)
	{
		SharedPreferences loadPrefs = getSharedPreferences(LOAD_MANAGER_PREFIX, MODE_PRIVATE);
		if (loadPrefs != null)
		{
			SharedPreferences.Editor edit = loadPrefs.edit();
			if (edit != null)
			{
				edit.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				edit.commit();
			}
		}
	}
	
	private void setStatus(LoadStatus newStatus)
	{
		// The field serves broadcasts and onDestroy; the preference serves readStatus.
		status = newStatus;
		saveStatusPref(LOAD_MANAGER_KEY, newStatus);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expedite handling of the CANCEL command so that our flags are immediately visible.
		if (
				(intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))
			)
		{
			// This runs on the main thread while onHandleIntent may still be busy with an earlier
			// intent; stopSelf leads to onDestroy, which repeats the cancel for pending states.
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
