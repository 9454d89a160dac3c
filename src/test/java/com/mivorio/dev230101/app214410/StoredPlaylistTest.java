/*
 * Covers how the screen persists its playlist through Audio20779_PlaylistManager. The screen loads
 * the stored JSON file when it is younger than the maximum age, and otherwise expands the playlist
 * from resources. In both cases it saves again, and it also saves when the screen is left. The
 * manager reports each step as a local broadcast, which the receiver records in heard as a short
 * action name plus an optional status. The tests compare that sequence, the rows the screen shows
 * and the stored file. The remaining tests call the manager directly for cancellation and for the
 * status it stores after a load.
 */
package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoredPlaylistTest
{
	/**
	 * Broadcast actions are this prefix plus "broadcast." plus a name such as PLAYLIST_LOADED.
	 */
	private static final String M = "com.mivorio.dev230101.app214410.Audio20779.PlaylistManager.";
	private static final String STATUS = "com.mivorio.dev230101.app214410.PlaylistManager.extra.STATUS";
	private final Host host = new Host ();
	// The playlist manager's broadcasts, as "ACTION" or "ACTION STATUS".
	private final List<String> heard = new ArrayList<> ();
	private ActivityController<Audio20779> controller;

	@Before
	public void listen ()
	{
		Audio20779_PlaylistManager.setCurrentPlaylist (null);
		// The support library keeps one LocalBroadcastManager for the process: drop the one of the last test (its screens' receivers).
		ReflectionHelpers.setStaticField (LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter ();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction (M + "broadcast." + action);
		}
		// Every category of a broadcast must appear in the filter, so broadcasts carrying the
		// default category only match with it added here.
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (host.app).registerReceiver (new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				String status = intent.getStringExtra (STATUS);
				// Skipping the prefix and the 10 characters of "broadcast." leaves the short name.
				// For example, ERROR with status CANCELLED_LOADING is recorded as "ERROR
				// CANCELLED_LOADING".
				heard.add (intent.getAction ().substring (M.length () + 10) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	/** Stores the screen's playlist file, saved ageMs ago, with one track a (url, title, kind) triple. */
	static void store (Context context, long ageMs, String... tracks) throws Exception
	{
		JSONArray list = new JSONArray ();
		// The tracks array must have a length that is a multiple of three, or the lookup runs past
		// its end. An empty array stores an empty track list.
		for (int i = 0; i < tracks.length; i += 3)
		{
			list.put (new JSONObject ().put ("url", tracks[i]).put ("title", tracks[i + 1]).put ("kind", tracks[i + 2]));
		}
		// The timestamp is now minus the age, so a negative age stores a time in the future.
		write (context, new JSONObject ().put ("id", "Audio20779/playlist_0").put ("timestamp", System.currentTimeMillis () - ageMs).put ("tracks", list).toString ());
	}

	private static void write (Context context, String text) throws Exception
	{
		// Mode 0 is private mode, which replaces any earlier file.
		try (FileOutputStream out = context.openFileOutput (Audio20779.PLAYLIST_FILENAME, 0))
		{
			out.write (text.getBytes (StandardCharsets.UTF_8));
		}
	}

	private void storeTwo (long ageMs) throws Exception
	{
		store (host.app, ageMs, "bell.wav", "Stored Bell", "FILE", "buzz.wav", "Stored Buzz", "FILE");
	}

	private String stored () throws Exception
	{
		return new String (Files.readAllBytes (host.app.getFileStreamPath (Audio20779.PLAYLIST_FILENAME).toPath ()), StandardCharsets.UTF_8);
	}

	private Audio20779 open ()
	{
		controller = Robolectric.buildActivity (Audio20779.class).setup ();
		host.settle ();
		return controller.get ();
	}

	private static String rows (Audio20779 screen)
	{
		RecyclerView list = (RecyclerView) screen.findViewById (R.id.recycler);
		List<String> rows = new ArrayList<> ();
		for (int i = 0; i < list.getAdapter ().getItemCount (); i++)
		{
			// The current-track marker and its space are removed, so rows compare as plain titles.
			rows.add (((TextView) list.findViewHolderForAdapterPosition (i).itemView).getText ().toString ().replace ("\u25B6 ", ""));
		}
		return String.join (", ", rows);
	}

	private static MenuItem refreshItem (Audio20779 screen)
	{
		// Returns null when the menu has no refresh item, as happens when the list was built
		// without a stored file.
		return ((Toolbar) screen.findViewById (R.id.toolbar)).getMenu ().findItem (R.id.refresh);
	}

	private LoadStatus status ()
	{
		return Audio20779_PlaylistManager.readStatus (host.app);
	}

	private Intent load (long maxAgeMs)
	{
		return Audio20779_PlaylistManager.createLoadIntent (host.app, Audio20779.PLAYLIST_FILENAME)
				.putExtra (Audio20779_PlaylistManager.EXTRA_MAX_AGE_MS, maxAgeMs);
	}

	@Test
	public void freshStoredPlaylistIsLoadedShownRefreshableAndSavedAgain () throws Exception
	{
		// A file one hour old counts as fresh, so it is loaded, shown and saved again with a new
		// timestamp from the last minute.
		storeTwo (DateUtils.HOUR_IN_MILLIS);
		Audio20779 screen = open ();
		assertEquals ("Stored Bell, Stored Buzz", rows (screen));
		assertNotNull (refreshItem (screen));
		assertEquals ("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString ());
		assertTrue (new JSONObject (stored ()).getLong ("timestamp") > System.currentTimeMillis () - DateUtils.MINUTE_IN_MILLIS);
	}

	@Test
	public void staleStoredPlaylistIsExpandedFromResourcesShownAndSavedOverIt () throws Exception
	{
		// A file two days old is rejected as stale. The playlist is then expanded from resources,
		// and that list overwrites the stored one.
		storeTwo (2 * DateUtils.DAY_IN_MILLIS);
		Audio20779 screen = open ();
		assertEquals ("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString ());
		assertEquals ("Bell, Chime, Buzz", rows (screen));
		assertTrue (stored ().contains ("Chime"));
		assertFalse (stored ().contains ("Stored"));
	}

	@Test
	public void refreshExpandsFromResourcesWithSpinnerUntilExpandedOrError () throws Exception
	{
		storeTwo (DateUtils.HOUR_IN_MILLIS);
		Audio20779 screen = open ();
		MenuItem refresh = refreshItem (screen);
		// A spinner stands in for the refresh item until the expansion's result arrives on settle.
		screen.onOptionsItemSelected (refresh);
		assertTrue (refresh.getActionView () instanceof ProgressBar);
		host.settle ();
		assertNull (refresh.getActionView ());
		assertEquals ("Bell, Chime, Buzz", rows (screen));
		// The player knows the expanded playlist in place of the old one.
		Playlist expanded = ReflectionHelpers.getField (screen, "playlist");
		// The expanded playlist must be the one held in AudioService's static map.
		assertTrue (ReflectionHelpers.<java.util.Map<String, Playlist>>getStaticField (AudioService.class, "playlists").containsValue (expanded));

		screen.onOptionsItemSelected (refresh);
		// The playlist handed to the manager is lost (as when the process restarts), so it reports ERROR_EXPANDING.
		Audio20779_PlaylistManager.setCurrentPlaylist (null);
		host.settle ();
		assertTrue (heard.contains ("ERROR ERROR_EXPANDING"));
		assertNull (refresh.getActionView ());
	}

	@Test
	public void leavingSavesUnlessSavingAndReopeningLoadsWhatWasSaved () throws Exception
	{
		storeTwo (DateUtils.HOUR_IN_MILLIS);
		open ();
		// The file is deleted so that only a save made on leaving can bring it back.
		host.app.deleteFile (Audio20779.PLAYLIST_FILENAME);
		controller.pause ().stop ();
		host.settle ();
		assertTrue (stored ().contains ("Stored Buzz"));
		heard.clear ();
		// Reopening loads the saved list rather than expanding a new one.
		assertEquals ("Stored Bell, Stored Buzz", rows (open ()));
		assertEquals ("PLAYLIST_LOADED", heard.get (0));

		// With the manager's status forced to SAVING, leaving the screen starts no second save.
		ReflectionHelpers.callInstanceMethod (host.service (Audio20779_PlaylistManager.class), "setStatus",
				ClassParameter.from (LoadStatus.class, LoadStatus.SAVING));
		controller.pause ().stop ();
		assertNull (shadowOf (host.app).getNextStartedService ());
	}

	@Test
	public void brokenStoredFileEndsInErrorLoadingAndScreenExpands () throws Exception
	{
		// Content that is not JSON fails the load with ERROR_LOADING, and the screen then expands
		// from resources.
		write (host.app, "not json");
		Audio20779 screen = open ();
		assertEquals ("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get (0));
		assertEquals ("Bell, Chime, Buzz", rows (screen));
	}

	@Test
	public void cancelStopsLoadOrExpansionInProgress () throws Exception
	{
		storeTwo (DateUtils.HOUR_IN_MILLIS);
		// A maximum age of 0 accepts any file, so cancellation is the only reason this load does
		// not finish.
		assertEquals (LoadStatus.CANCELLED_LOADING, cancel (load (0)));
		// Expansion works on the manager's current playlist, so one is set before the expand
		// request.
		Audio20779_PlaylistManager.setCurrentPlaylist (new Playlist.PlaylistExpander ("x", "X").build ());
		assertEquals (LoadStatus.CANCELLED_EXPANDING, cancel (new Intent (Audio20779_PlaylistManager.ACTION_EXPAND)));
		assertEquals ("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", heard.toString ());
	}

	// Queues the work, then a CANCEL arrives (its onStartCommand) before the work is handled.
	private LoadStatus cancel (Intent work)
	{
		// The manager is built outside Host, so nothing runs its work until this method idles its
		// looper.
		Audio20779_PlaylistManager manager = Robolectric.buildService (Audio20779_PlaylistManager.class).create ().get ();
		manager.onStartCommand (work, 0, 1);
		manager.onStartCommand (new Intent (Audio20779_PlaylistManager.ACTION_CANCEL), 0, 2);
		// The worker looper handles the queued intents, and the main looper then delivers the
		// resulting broadcasts to the receiver.
		shadowOf ((Looper) ReflectionHelpers.getField (manager, "mServiceLooper")).idle ();
		shadowOf (Looper.getMainLooper ()).idle ();
		return status ();
	}

	@Test
	public void withoutStoredFilePlaylistIsBuiltFromResourcesAtOnce ()
	{
		// With no stored file and no settle, the resource list is already shown after setup, and
		// no refresh item exists.
		Audio20779 screen = Robolectric.buildActivity (Audio20779.class).setup ().get ();
		assertEquals ("Bell, Chime, Buzz", rows (screen));
		assertNull (refreshItem (screen));
	}

	@Test
	public void loadAcceptsFilesUpToMaxAgeAndStatusIsTheStoredOne () throws Exception
	{
		// Before any load has stored a status, the status reads UNKNOWN.
		assertEquals (LoadStatus.UNKNOWN, status ());
		long hour = DateUtils.HOUR_IN_MILLIS, day = DateUtils.DAY_IN_MILLIS;
		// Against a maximum age of one day, a file one hour old is fresh and one 25 hours old is
		// stale, and so is one timestamped an hour in the future. A maximum age of 0 accepts any
		// age, the future one included.
		assertEquals (LoadStatus.FRESH, loadAged (hour, day));
		assertEquals (LoadStatus.STALE, loadAged (day + hour, day));
		assertEquals (LoadStatus.STALE, loadAged (-hour, day));
		assertEquals (LoadStatus.FRESH, loadAged (-hour, 0));
		assertEquals (LoadStatus.FRESH, loadAged (30 * day, 0));
	}

	private LoadStatus loadAged (long ageMs, long maxAgeMs) throws Exception
	{
		storeTwo (ageMs);
		// Delivered through Host, so the manager's worker handles the load and stores its status
		// before it is read.
		host.deliver (load (maxAgeMs));
		return status ();
	}
}
