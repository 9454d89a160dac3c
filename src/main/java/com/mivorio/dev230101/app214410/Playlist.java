/*
 * Holds a playlist's metadata, its tracks and a current index, where -1 means unset. previous and
 * advance move that index for skips and track ends under the repeat mode. PlaylistExpander builds
 * a new playlist from the app's resource arrays. PlaylistFile loads a playlist from, or saves it
 * to, a JSON file in the app's private files, and the public constructor copies a loaded
 * PlaylistFile. Both helpers keep a volatile state that another thread can set to CANCELLED to
 * stop their loops early.
 */
package com.mivorio.dev230101.app214410;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current position, the repeat and shuffle modes it plays with,
 * and the folder of the assets its local tracks come from.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistType { MANUAL }

	// MANUAL is a skip asked for by the user; COMPLETED is the end of the current track.
	public enum AdvanceMode { MANUAL, COMPLETED }

	// The assets folder of the shipped sounds.
	static final String DEFAULT_FOLDER = "sounds";

	public String id;
	public String name;
	public String description;
	public String author;
	public String artwork;
	public String category;
	public String folder;
	public List<AudioItem> tracks = new ArrayList<> ();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	// The player state (AudioService.STATE_*) the playlist was last seen in.
	public int playbackState;
	/**
	 * -1 means no current track; the constructors and build set 0 when there are tracks.
	 */
	private int currentIndex = -1;

	private Playlist ()
	{
	}

	public Playlist (PlaylistFile file, Context context)
	{
		// The track list is a new list, but the AudioItems are shared. Repeat and shuffle modes
		// are not in the file, so they keep their defaults.
		Playlist stored = file.contents;
		id = stored.id;
		name = stored.name;
		description = stored.description;
		author = stored.author;
		artwork = stored.artwork;
		category = stored.category;
		folder = stored.folder;
		tracks.addAll (stored.tracks);
		currentIndex = tracks.isEmpty () ? -1 : 0;
	}

	// Whether the screen's stored playlist file exists.
	static boolean exists (Context context)
	{
		// getFileStreamPath resolves the name in the app's private files directory, the place
		// PlaylistFile.load reads with openFileInput.
		return context.getFileStreamPath (Audio20779.PLAYLIST_FILENAME).exists ();
	}

	// Two playlists match when they carry the same id, whatever instance or tracks they hold.
	public boolean matches (Playlist other)
	{
		// A playlist without an id matches nothing, not even another playlist without one.
		return other != null && id != null && id.equals (other.id);
	}

	public int size ()
	{
		return tracks.size ();
	}

	public int currentIndex ()
	{
		return currentIndex;
	}

	public void setCurrentIndex (int index)
	{
		// Not range-checked. itemAt, urlAt and canControl return null or false for an index out of
		// range.
		currentIndex = index;
	}

	public boolean isValid (int index)
	{
		return index >= 0 && index < tracks.size ();
	}

	public AudioItem itemAt (int index)
	{
		return isValid (index) ? tracks.get (index) : null;
	}

	public String urlAt (int index)
	{
		return isValid (index) ? tracks.get (index).url : null;
	}

	// A track's own controls act only on the current track.
	public boolean canControl (int index)
	{
		return isValid (index) && index == currentIndex;
	}

	/**
	 * Moves to the previous track; before the first it wraps to the last only when repeating all
	 * tracks. Returns whether the index moved.
	 */
	public boolean previous ()
	{
		// Example with 5 tracks at index 0: under OFF this returns false and stays at 0, while
		// under ALL_TRACKS it moves to 4. From -1, ALL_TRACKS also jumps to the last track.
		if (currentIndex > 0)
		{
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty ())
		{
			currentIndex = tracks.size () - 1;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the next track. At a track's end ONE_TRACK stays on it. After the last track
	 * ALL_TRACKS wraps to the first, otherwise nothing moves. Returns whether a track is to play.
	 */
	public boolean advance (AdvanceMode mode)
	{
		if (tracks.isEmpty ())
		{
			return false;
		}
		// Only a natural end repeats one track. A MANUAL skip under ONE_TRACK moves on as under
		// OFF.
		if (mode == AdvanceMode.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValid (currentIndex))
		{
			return true;
		}
		// From -1 this moves to the first track. Example: with 3 tracks at index 2, ALL_TRACKS
		// wraps to 0, and otherwise false comes back with the index still 2.
		if (currentIndex + 1 < tracks.size ())
		{
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from the four parallel resource arrays (files, titles, descriptions and
	 * track types). It can be cancelled from another thread while it expands.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState { PENDING, IN_PROGRESS, RESOURCES, DONE, CANCELLED }

		/**
		 * Volatile so that a cancel from another thread is seen by the expand loop on its next
		 * pass.
		 */
		volatile ExpandState state = ExpandState.PENDING;
		String id;
		String name;
		String description;
		String author;
		String artwork;
		String category;
		String folder = DEFAULT_FOLDER;
		String ownerClass;
		PlaylistType type = PlaylistType.MANUAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/**
		 * expand appends here, so calling it twice adds the tracks twice. build copies the list.
		 */
		private final List<AudioItem> tracks = new ArrayList<> ();

		// The playlist is named after the application.
		PlaylistExpander (Context context)
		{
			// The id stays null, so a playlist built this way matches no other.
			this (null, context.getApplicationInfo ().loadLabel (context.getPackageManager ()).toString ());
		}

		PlaylistExpander (String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		PlaylistExpander expand (String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A state already CANCELLED or DONE is kept, so a cancel issued before expand makes it
			// add nothing.
			if (state == ExpandState.PENDING)
			{
				state = ExpandState.IN_PROGRESS;
			}
			for (int i = 0; i < files.length && !isCancelled (); i++)
			{
				// files sets the count. A shorter titles, descriptions or types array yields ""
				// for missing entries: 3 files with 2 titles give the third track the title "".
				tracks.add (new AudioItem (files[i], at (titles, i), at (descriptions, i), AudioItem.Kind.fromType (at (types, i))));
			}
			// After a cancel, the tracks added so far stay and the state remains CANCELLED.
			if (!isCancelled ())
			{
				state = ExpandState.DONE;
			}
			return this;
		}

		private static String at (String[] values, int index)
		{
			return index < values.length ? values[index] : "";
		}

		boolean isCancelled ()
		{
			return state == ExpandState.CANCELLED;
		}

		void cancel ()
		{
			state = ExpandState.CANCELLED;
		}

		Playlist build ()
		{
			Playlist playlist = new Playlist ();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.folder = folder;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.tracks.addAll (tracks);
			playlist.currentIndex = tracks.isEmpty () ? -1 : 0;
			return playlist;
		}
	}

	/**
	 * A playlist as stored in a JSON file of the app's files folder, with the time it was saved.
	 */
	public static class PlaylistFile
	{
		public enum FileState { PENDING, IN_PROGRESS, DONE, FAILED, CANCELLED }

		/**
		 * Volatile and package-visible so another thread can set CANCELLED. load checks it after
		 * each line and each track.
		 */
		volatile FileState state = FileState.PENDING;
		long timestamp;
		// What the file holds: the playlist saved, or the one filled in as it loads.
		private final Playlist contents;

		PlaylistFile ()
		{
			contents = new Playlist ();
		}

		PlaylistFile (Playlist playlist)
		{
			contents = playlist;
		}

		boolean isCancelled ()
		{
			return state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it can't
		 * be read as a playlist.
		 */
		void load (Context context, String filename) throws IOException
		{
			// openFileInput throws FileNotFoundException for a missing file, which passes straight
			// to the caller.
			state = FileState.IN_PROGRESS;
			StringBuilder text = new StringBuilder ();
			try (BufferedReader reader = new BufferedReader (new InputStreamReader (context.openFileInput (filename), "UTF-8")))
			{
				for (String line = reader.readLine (); line != null && !isCancelled (); line = reader.readLine ())
				{
					text.append (line).append ('\n');
				}
			}
			// A cancel while reading returns before parsing and leaves contents untouched.
			if (isCancelled ())
			{
				return;
			}
			try
			{
				JSONObject json = new JSONObject (text.toString ());
				// A null default makes a missing key read as null. A missing folder falls back to
				// DEFAULT_FOLDER.
				contents.id = json.optString ("id", null);
				contents.name = json.optString ("name", null);
				contents.description = json.optString ("description", null);
				contents.author = json.optString ("author", null);
				contents.artwork = json.optString ("artwork", null);
				contents.category = json.optString ("category", null);
				contents.folder = json.optString ("folder", DEFAULT_FOLDER);
				// timestamp, tracks and each track's url are required. A missing one throws
				// JSONException, which is reported as the IOException below.
				timestamp = json.getLong ("timestamp");
				JSONArray list = json.getJSONArray ("tracks");
				for (int i = 0; i < list.length () && !isCancelled (); i++)
				{
					JSONObject track = list.getJSONObject (i);
					// A missing kind means FILE. An unknown kind name makes valueOf throw
					// IllegalArgumentException, which is also reported as not a playlist.
					contents.tracks.add (new AudioItem (track.getString ("url"), track.optString ("title"), track.optString ("description"),
							AudioItem.Kind.valueOf (track.optString ("kind", AudioItem.Kind.FILE.name ()))));
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = FileState.FAILED;
				throw new IOException ("Not a playlist: " + filename, e);
			}
			// A cancel during the track loop leaves the tracks read so far in contents and the
			// state CANCELLED.
			if (!isCancelled ())
			{
				state = FileState.DONE;
			}
		}

		// Stamps the file with the time of saving.
		void save (Context context, String filename) throws IOException
		{
			state = FileState.IN_PROGRESS;
			// MODE_PRIVATE replaces any earlier content of the file.
			try (OutputStream out = context.openFileOutput (filename, Context.MODE_PRIVATE))
			{
				JSONArray list = new JSONArray ();
				for (AudioItem item : contents.tracks)
				{
					list.put (new JSONObject ().put ("url", item.url).put ("title", item.title)
							.put ("description", item.description).put ("kind", item.kind.name ()));
				}
				timestamp = System.currentTimeMillis ();
				// org.json's put removes a key whose value is null. A null field is therefore left
				// out, and load reads it back as null, or as the default folder.
				JSONObject json = new JSONObject ().put ("id", contents.id).put ("name", contents.name)
						.put ("description", contents.description).put ("author", contents.author).put ("artwork", contents.artwork)
						.put ("category", contents.category).put ("folder", contents.folder)
						.put ("timestamp", timestamp).put ("tracks", list);
				out.write (json.toString ().getBytes ("UTF-8"));
				state = FileState.DONE;
			}
			catch (JSONException e)
			{
				state = FileState.FAILED;
				throw new IOException (e);
			}
		}
	}
}
