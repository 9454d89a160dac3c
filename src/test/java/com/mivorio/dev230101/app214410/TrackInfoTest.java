/*
 * Checks the track info feature of the Audio20779 screen under Robolectric. Each test opens the
 * screen on a stored playlist, picks a track through a fake context menu item, waits for the info
 * dialog and reads its text views and row visibility. Remote and live tracks point at an
 * AudioHostStandIn on a free loopback port; serve() starts it and stopServer() stops it after each
 * test. Other tests cover cancelling the progress dialog, dialogs shown again after recreation,
 * and parsing a Shoutcast status line.
 */
package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder ();
	private final Host host = new Host ();
	/**
	 * Base of every local URL; a port and a path are appended to it, as in serve().
	 */
	private final String loopback = "http://" + InetAddress.getLoopbackAddress ().getHostAddress () + ":";
	private ActivityController<Audio20779> controller;
	private AudioHostStandIn server;

	@After
	public void stopServer ()
	{
		// Null when the test never called serve(), as in the asset and parsing tests.
		if (server != null)
		{
			server.stop ();
		}
	}

	private Audio20779 open ()
	{
		controller = Robolectric.buildActivity (Audio20779.class).setup ();
		host.settle ();
		return controller.get ();
	}

	// Stores a fresh playlist of (url, title, description, kind) tracks and opens the screen on it.
	private Audio20779 open (String... tracks) throws Exception
	{
		JSONArray list = new JSONArray ();
		// Four strings make one track, so eight strings give two tracks, as in
		// unreadableSourcesStillShowItemTitle; a count that is not a multiple of four reads past
		// the end of the array.
		for (int i = 0; i < tracks.length; i += 4)
		{
			list.put (new JSONObject ().put ("url", tracks[i]).put ("title", tracks[i + 1]).put ("description", tracks[i + 2]).put ("kind", tracks[i + 3]));
		}
		// MODE_PRIVATE replaces any playlist left by an earlier call. A later open() without
		// arguments reads this same file back, which is why index 1 is still Missing in
		// unreadableSourcesStillShowItemTitle.
		try (OutputStream out = host.app.openFileOutput (Audio20779.PLAYLIST_FILENAME, Context.MODE_PRIVATE))
		{
			out.write (new JSONObject ().put ("id", "test").put ("name", "Test").put ("timestamp", System.currentTimeMillis ())
					.put ("tracks", list).toString ().getBytes ("UTF-8"));
		}
		return open ();
	}

	// Serves a folder holding a Shoutcast status page and a sound file; gives the base URL.
	private String serve () throws Exception
	{
		File root = folder.getRoot ();
		// The seven comma fields read as 12 listeners, online 1, peak 30, max 100, 9 unique, 128
		// kbps and then the song title, which gives the strings checked in
		// liveStreamShowsSongTitleAndServerStatus.
		Files.write (new File (root, "7.html").toPath (), "<html><body>12,1,30,100,9,128,Some Artist - Some Song</body></html>".getBytes ("UTF-8"));
		// Only eight bytes starting with RIFF; the remote file test checks the playlist title and
		// description, not playback.
		Files.write (new File (root, "tone.wav").toPath (), new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 0});
		server = AudioHostStandIn.start (root, 0);
		return loopback + server.port () + "/";
	}

	private static void select (Audio20779 screen, int index)
	{
		// The item goes straight to onContextItemSelected, so no context menu is built; the screen
		// gets group 6 and the track index as the item id.
		RoboMenuItem item = new RoboMenuItem ();
		item.setGroupId (6);
		item.setItemId (index);
		screen.onContextItemSelected (item);
	}

	private static boolean infoShowing ()
	{
		Dialog dialog = ShadowDialog.getLatestDialog ();
		// ProgressDialog extends android.app.AlertDialog, not this support AlertDialog, so a
		// progress dialog that is still up never counts as the info dialog.
		return dialog instanceof AlertDialog && dialog.isShowing ();
	}

	// Asks for track info through the context menu, waits (bounded) for the info dialog and checks
	// that no progress dialog is left up. Robolectric's showDialog prepares a dialog only when it
	// makes it, so each screen asks once.
	private static AlertDialog info (Audio20779 screen, int index) throws InterruptedException
	{
		select (screen, index);
		// At most 500 rounds of about 10 ms. Idling the main looper runs callbacks posted by the
		// background lookup, so the dialog can appear.
		for (int i = 0; i < 500 && !infoShowing (); i++)
		{
			shadowOf (Looper.getMainLooper ()).idle ();
			Thread.sleep (10);
		}
		assertTrue (infoShowing ());
		// Dialog id 3 is the progress dialog; null means the screen never made one.
		Dialog progress = shadowOf (screen).getDialogById (3);
		assertTrue (progress == null || !progress.isShowing ());
		return (AlertDialog) ShadowDialog.getLatestDialog ();
	}

	private static String text (Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById (id)).getText ().toString ();
	}

	private static boolean shown (Dialog dialog, int id)
	{
		return dialog.findViewById (id).getVisibility () == View.VISIBLE;
	}

	@Test
	public void assetTrackShowsTitlesAndDescriptionAndHidesEmptyRows () throws Exception
	{
		// The asset title is the item title, a blank line and a second title; the artist, album
		// and year rows are hidden.
		AlertDialog dialog = info (open (), 0);
		assertEquals ("Bell\n\nBell tone", text (dialog, R.id.title_text));
		assertEquals ("A short bell tone", text (dialog, R.id.description_text));
		assertFalse (shown (dialog, R.id.artist_heading) || shown (dialog, R.id.album_heading) || shown (dialog, R.id.year_heading));
		// For index 2 the title is the item title alone, and the description and Shoutcast rows
		// are hidden.
		dialog = info (open (), 2);
		assertEquals ("Buzz", text (dialog, R.id.title_text));
		assertFalse (shown (dialog, R.id.description_heading) || shown (dialog, R.id.shoutcast_heading));
	}

	@Test
	public void liveStreamShowsSongTitleAndServerStatus () throws Exception
	{
		Audio20779 screen = open (serve () + "live", "Radio", "", "LIVE");
		AlertDialog dialog = info (screen, 0);
		assertEquals ("Radio\n\nSome Artist - Some Song", text (dialog, R.id.title_text));
		assertEquals ("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
				text (dialog, R.id.shoutcast_text));
	}

	@Test
	public void remoteFileShowsItsTitleAndDescription () throws Exception
	{
		Audio20779 screen = open (serve () + "tone.wav", "Remote tone", "A served tone", "FILE");
		AlertDialog dialog = info (screen, 0);
		assertEquals ("Remote tone", text (dialog, R.id.title_text));
		assertEquals ("A served tone", text (dialog, R.id.description_text));
		assertFalse (shown (dialog, R.id.shoutcast_heading));
	}

	@Test
	public void unreadableSourcesStillShowItemTitle () throws Exception
	{
		// Binding and then closing a socket leaves a loopback port with no listener, so the
		// request for gone.wav fails; missing.wav is a relative name with no file behind it.
		ServerSocket closed = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ());
		closed.close ();
		Audio20779 screen = open (loopback + closed.getLocalPort () + "/gone.wav", "Gone", "", "FILE", "missing.wav", "Missing", "", "FILE");
		assertEquals ("Gone", text (info (screen, 0), R.id.title_text));
		// A second screen, because the first one has already made its info dialog; it reloads the
		// same stored playlist.
		assertEquals ("Missing", text (info (open (), 1), R.id.title_text));
	}

	@Test
	public void cancellingProgressCancelsTask () throws Exception
	{
		// Accepts connections (in the backlog) but never answers.
		try (ServerSocket silent = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ()))
		{
			Audio20779 screen = open (loopback + silent.getLocalPort () + "/live", "Silent", "", "LIVE");
			select (screen, 0);
			Dialog progress = ShadowDialog.getLatestDialog ();
			assertTrue (progress instanceof ProgressDialog && progress.isShowing ());
			// Read by reflection while the lookup is still blocked on the silent socket.
			AsyncTask<?, ?, ?> task = ReflectionHelpers.getField (screen, "trackInfoTask");
			progress.cancel ();
			shadowOf (Looper.getMainLooper ()).idle ();
			assertTrue (task.isCancelled ());
			// No info dialog has replaced the progress dialog as the latest dialog.
			assertSame (progress, ShadowDialog.getLatestDialog ());
		}
	}

	@Test
	public void infoDialogComesBackAfterRotation () throws Exception
	{
		AlertDialog before = info (open (), 0);
		controller.recreate ();
		host.settle ();
		// Android shows again the managed dialog that was up; Robolectric's ShadowActivity keeps its
		// dialogs out of the saved state, so the host does it here.
		controller.get ().showDialog (2);
		Dialog after = ShadowDialog.getLatestDialog ();
		// A new dialog object rather than the earlier one, yet it holds the same title text.
		assertTrue (after != before && after.isShowing ());
		assertEquals ("Bell\n\nBell tone", text (after, R.id.title_text));
	}

	@Test
	public void assetInfoAskedAgainWhileTheStoredPlaylistReloads () throws Exception
	{
		select (open ("bell.wav", "Stored Bell", "", "FILE"), 0);
		controller.recreate ();
		// Android prepares again the progress dialog that was up, before the playlist is back.
		controller.get ().showDialog (3);
		// Same bound as info(), but calling host.settle() between rounds while the playlist loads
		// again.
		for (int i = 0; i < 500 && !infoShowing (); i++)
		{
			host.settle ();
			Thread.sleep (10);
		}
		assertEquals ("Stored Bell\n\nBell tone", text (ShadowDialog.getLatestDialog (), R.id.title_text));
	}

	@Test
	public void shoutcastStatusLineParsing ()
	{
		// Fields after the sixth stay together, so the comma inside the song title survives.
		ShoutcastInfo info = ShoutcastInfo.parse ("<HTML><body>12,1,30,100,9,128,Band, The - Song</body></html>");
		assertEquals ("Band, The - Song", info.getSongTitle ());
		assertEquals (12, info.currentListeners);
		assertEquals (1, info.online);
		assertEquals (30, info.peakListeners);
		assertEquals (100, info.maxListeners);
		assertEquals (9, info.uniqueListeners);
		assertEquals (128, info.bitrate);
		// Too few fields, or a field that is not a number, give the single shared empty()
		// instance.
		assertSame (ShoutcastInfo.empty (), ShoutcastInfo.parse ("<html><body>12,1,30</body></html>"));
		assertSame (ShoutcastInfo.empty (), ShoutcastInfo.parse ("<html><body>12,x,30,100,9,128,Song</body></html>"));
	}
}
