package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	private static final String P = "com.mivorio.dev230101.app214410.";

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder ();
	/**
	 * Replaced in one test to stand for a new process; cache() and open() always use the current
	 * one.
	 */
	private Host host;
	/**
	 * Every broadcast caught by any receiver registered through listen(), in order of arrival.
	 */
	private final List<Intent> heard = new ArrayList<> ();
	private File folder;
	private AudioHostStandIn server;
	private String url;
	/**
	 * Byte length of the served bell.wav, compared with cached files and with the first progress
	 * value.
	 */
	private long size;

	@Before
	public void setUp () throws Exception
	{
		host = new Host ();
		folder = tmp.newFolder ();
		// The asset path is relative to the working directory, which must be the module root; the
		// copy gives the server a file that the test owns.
		size = Files.copy (Paths.get ("src/main/assets/sounds/bell.wav"), folder.toPath ().resolve ("bell.wav")).toFile ().length ();
		// Port 0 lets the system pick a free port, which port() then reports for the URL.
		server = AudioHostStandIn.start (folder, 0);
		url = base (server.port ()) + "bell.wav";
	}

	private static String base (int port)
	{
		// The numeric loopback address avoids a name lookup, and the trailing slash lets callers
		// append a file name.
		return "http://" + InetAddress.getLoopbackAddress ().getHostAddress () + ":" + port + "/";
	}

	@After
	public void tearDown ()
	{
		// Each test starts its own server, so each one is stopped here.
		server.stop ();
	}

	// Opens the screen on a fresh stored playlist of the given remote tracks.
	private Audio20779 open (String... urls) throws Exception
	{
		JSONArray tracks = new JSONArray ();
		for (String track : urls)
		{
			// Each track is a remote FILE titled Bell; the playlist id "remote" is what the
			// autoplay test expects the player to load.
			tracks.put (new JSONObject ().put ("url", track).put ("title", "Bell").put ("kind", "FILE"));
		}
		JSONObject playlist = new JSONObject ().put ("id", "remote").put ("name", "Remote")
				.put ("timestamp", System.currentTimeMillis ()).put ("tracks", tracks);
		// Written before the activity is built, so the launch finds this playlist already in
		// place.
		Files.write (host.app.getFileStreamPath (Audio20779.PLAYLIST_FILENAME).toPath (), playlist.toString ().getBytes ("UTF-8"));
		Audio20779 screen = Robolectric.buildActivity (Audio20779.class).setup ().get ();
		host.settle ();
		return screen;
	}

	private static void menu (Audio20779 screen, int group, int index)
	{
		// The index is the item id and the group selects the action. As the tests use them, 11
		// downloads and plays, 12 downloads, 13 cancels, 14 plays and 19 deletes, with the index
		// picking the track.
		RoboMenuItem item = new RoboMenuItem (index);
		item.setGroupId (group);
		// Calls the activity's handler directly, as choosing the item from a row's context menu
		// would.
		screen.onContextItemSelected (item);
	}

	private AudioCacheMap cache ()
	{
		// The map is read from the bound service on every call, so it reflects the current Host.
		return host.service (AudioCacheService.class).cacheMap;
	}

	// Records the local broadcasts of the given actions, running onHeard as each arrives.
	private void listen (Runnable onHeard, String... actions)
	{
		IntentFilter filter = new IntentFilter ();
		for (String action : actions)
		{
			// Each short action gets the app prefix, and the category matches the one the senders
			// add.
			filter.addAction (P + action);
		}
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (host.app).registerReceiver (new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				heard.add (intent);
				// onHeard runs inside the receiver, so it sees state at the moment of each
				// broadcast, such as the notification's progress at that time.
				onHeard.run ();
			}
		}, filter);
	}

	private String heard ()
	{
		StringBuilder actions = new StringBuilder ();
		for (Intent intent : heard)
		{
			// Strips the prefix and joins with spaces, so assertions compare short action names in
			// order.
			actions.append (intent.getAction ().substring (P.length ())).append (' ');
		}
		return actions.toString ().trim ();
	}

	// Runs the main looper until the condition holds, for up to five seconds of background work.
	private static void waitFor (BooleanSupplier condition) throws InterruptedException
	{
		// Idling each round delivers what background threads posted to the main thread; the final
		// assertion fails the test when the time runs out.
		for (int i = 0; i < 500 && !condition.getAsBoolean (); i++)
		{
			Thread.sleep (10);
			shadowOf (Looper.getMainLooper ()).idle ();
		}
		assertTrue (condition.getAsBoolean ());
	}

	private void start (Intent intent)
	{
		// Delivers the intent to its service and then settles, so the broadcasts from that work
		// have been heard by the time this returns.
		host.deliver (intent);
		host.settle ();
	}

	private Intent cacheIntent (String action)
	{
		return new Intent (P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
	}

	private Intent fetch (String from, File to, boolean overwrite)
	{
		// Downloads with text/html refused, so an HTML page counts as an error rather than a file.
		start (new Intent (host.app, FileDownloader.class).putExtra (FileDownloader.EXTRA_FROM_URI, from)
				.putExtra (FileDownloader.EXTRA_TO_PATH, to.getPath ()).putExtra (FileDownloader.EXTRA_OVERWRITE, overwrite)
				.putStringArrayListExtra (FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<> (Arrays.asList ("text/html"))));
		// The result is the last broadcast heard, so callers must listen for the downloader's
		// outcome actions beforehand.
		return heard.get (heard.size () - 1);
	}

	private void saveCache (String name, String downloadedUrl) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap (10, null);
		// Builds a separate cache file holding one downloaded URL, for a later load or merge to
		// find.
		map.setDownloaded (downloadedUrl, true);
		map.save (host.app.getFileStreamPath (name));
	}

	@Test
	public void downloadFetchesTrackIntoCacheShowingProgress () throws Exception
	{
		Audio20779 screen = open (url);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService (Context.NOTIFICATION_SERVICE);
		List<Integer> progress = new ArrayList<> ();
		listen (() -> {
			Notification shown = shadowOf (notifications).getNotification (R.id.audio_download_notification);
			if (shown != null)
			{
				progress.add (shown.extras.getInt (Notification.EXTRA_PROGRESS));
			}
		}, "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED");
		// Group 12, index 0: download the only track.
		menu (screen, 12, 0);
		host.settle ();
		CacheItem item = cache ().getItem (url);
		assertEquals (CacheItem.CacheStatus.DOWNLOADED, item.status);
		// The cached file must match the served size byte for byte.
		assertEquals (size, new File (cache ().getPath (url)).length ());
		assertTrue (item.persistent);
		assertEquals ("FileDownloader.broadcast.PROGRESS AudioCache.broadcast.DOWNLOADED", heard ());
		// At the first PROGRESS broadcast, the notification's progress already equals the whole
		// file size.
		assertEquals ((int) size, (int) progress.get (0));
	}

	@Test
	public void downloadAndPlayLoadsThePlaylistThenPlaysTheTrack () throws Exception
	{
		Audio20779 screen = open (url);
		// The player knows no playlist yet, so the autoplay intent loads it first.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField (AudioService.class, "playlists").clear ();
		// Group 11 downloads the track and then plays it.
		menu (screen, 11, 0);
		host.settle ();
		AudioService player = host.service (AudioService.class);
		assertTrue (player.isPlaying ());
		assertEquals ("remote", player.getPlaylist ().id);
		assertEquals (url, player.getCurrentItem ().url);
		assertTrue (cache ().isDownloaded (url));
		MediaPlayer media = ReflectionHelpers.getField (player, "player");
		// The player must read the cached file rather than the URL.
		assertEquals (DataSource.toDataSource (cache ().getPath (url)), shadowOf (media).getDataSource ());
	}

	@Test
	public void cancelStopsTheRunningDownloadLeavingNoFile () throws Exception
	{
		// Sends the start of a large file, then holds the connection until released.
		CountDownLatch release = new CountDownLatch (1);
		// A backlog of 1 on loopback: the holder thread serves the single client, the downloader.
		ServerSocket listener = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ());
		Thread holder = new Thread (() -> {
			try (ServerSocket socket = listener; Socket client = socket.accept ())
			{
				client.getInputStream ().read (new byte[4096]);
				// The declared length far exceeds the ten bytes sent, so the download stays in
				// DOWNLOADING until it is cancelled or released.
				client.getOutputStream ().write ("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 99999999\r\n\r\n0123456789".getBytes ());
				release.await (10, TimeUnit.SECONDS);
			}
			catch (Exception ignored)
			{
			}
		});
		// A daemon thread, so a holder still waiting cannot keep the JVM alive after the test.
		holder.setDaemon (true);
		holder.start ();
		String held = base (listener.getLocalPort ()) + "held.wav";
		Audio20779 screen = open (held, url);
		menu (screen, 12, 0);
		// Only idles the looper, so the downloader's start request is still pending and is
		// delivered by hand next, with start id 1.
		shadowOf (Looper.getMainLooper ()).idle ();
		FileDownloader downloader = host.service (FileDownloader.class);
		// The start ids rise by one for each delivered command, as the system would assign them.
		downloader.onStartCommand (shadowOf (host.app).getNextStartedService (), 0, 1);
		waitFor (() -> cache ().getItem (held).status == CacheItem.CacheStatus.DOWNLOADING);
		// A second download waits in the queue behind the running one.
		menu (screen, 12, 1);
		downloader.onStartCommand (shadowOf (host.app).getNextStartedService (), 0, 2);
		// A cancel older than the request is ignored.
		downloader.onStartCommand (new Intent (FileDownloader.ACTION_CANCEL).putExtra (FileDownloader.EXTRA_FROM_URI, held)
				.putExtra (FileDownloader.EXTRA_TIMESTAMP, 1L), 0, 3);
		// A stop here would mean the stale cancel had been obeyed.
		assertFalse (shadowOf (downloader).isStoppedBySelf ());
		// Group 13 cancels the first track's download.
		menu (screen, 13, 0);
		downloader.onStartCommand (shadowOf (host.app).getNextStartedService (), 0, 4);
		// The cancel stops the running download only: the service goes on to the queued one.
		assertFalse (shadowOf (downloader).isStoppedBySelf ());
		// Releasing the holder lets the first connection close, so the queued download of url can
		// finish.
		release.countDown ();
		waitFor (() -> cache ().getItem (url).status == CacheItem.CacheStatus.DOWNLOADED);
		host.settle ();
		assertEquals (CacheItem.CacheStatus.CANCELLED, cache ().getItem (held).status);
		assertFalse (cache ().isDownloaded (held));
		assertEquals (size, new File (cache ().getPath (url)).length ());
		// The cache directory must hold only the finished file, which shows the partial file of
		// the cancelled download was removed.
		assertEquals (Arrays.asList (new File (cache ().getPath (url)).getName ()), Arrays.asList (new File (cache ().getCacheDirectory ()).list ()));
		// The service's count of running downloads is back to zero after one cancel and one
		// success.
		assertEquals (0, (int) ReflectionHelpers.getField (host.service (AudioCacheService.class), "downloadCount"));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem () throws Exception
	{
		Audio20779 screen = open (url);
		menu (screen, 12, 0);
		host.settle ();
		File file = new File (cache ().getPath (url));
		assertTrue (file.exists ());
		// Group 19 deletes; the deletion finishes asynchronously, so the test polls for READY.
		menu (screen, 19, 0);
		waitFor (() -> cache ().getItem (url).status == CacheItem.CacheStatus.READY);
		assertFalse (file.exists ());
		assertFalse (cache ().isDownloaded (url));
	}

	@Test
	public void rowControlsActOnThePlaylistThePlayerPlays () throws Exception
	{
		Audio20779 screen = open (url);
		// Stores a progress of 500 ms before group 14 starts playback; group 16 pauses, 18 resets
		// the position and 17 stops.
		host.service (AudioCacheService.class).setProgress (url, 500);
		menu (screen, 14, 0);
		host.settle ();
		// The row controls drive SoundboardService, not the base AudioService.
		SoundboardService player = host.service (SoundboardService.class);
		assertTrue (player.isPlaying ());
		// Advances the looper's clock by 400 ms, so the paused position is at least that far in.
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (400));
		menu (screen, 16, 0);
		host.settle ();
		assertTrue (player.isPaused ());
		assertTrue (player.getPosition () >= 400);
		menu (screen, 18, 0);
		host.settle ();
		assertEquals (0, cache ().getItem (url).progress);
		assertEquals (0, player.getPosition ());
		menu (screen, 17, 0);
		host.settle ();
		assertTrue (player.isIdle ());
	}

	@Test
	public void cacheIndexIsSavedWhenDownloadsDrainAndLoadedAtTheNextBind () throws Exception
	{
		// Port 1 has no server, so these URLs serve only as cache entries and are never fetched.
		String old = base (1) + "old.wav";
		String again = base (1) + "again.wav";
		File index = host.app.getFileStreamPath ("audio_cache.dat");
		// The screen's own cache file; it is merged into the shared index once and then deleted.
		File module = host.app.getFileStreamPath ("Audio20779_cache.dat");
		saveCache (module.getName (), old);
		Audio20779 screen = open (url);
		assertTrue (cache ().isDownloaded (old));
		waitFor (() -> !module.exists ());
		// Merging alone writes no index; the index appears only after a download drains.
		assertFalse (index.exists ());
		menu (screen, 12, 0);
		host.settle ();
		assertTrue (index.exists ());
		// The next process loads the index; the module file is merged once only.
		saveCache (module.getName (), again);
		// A new Host stands for a new process, in which the rewritten module file must stay
		// unmerged.
		host = new Host ();
		open (url);
		assertTrue (cache ().isDownloaded (url));
		assertTrue (cache ().isDownloaded (old));
		assertFalse (cache ().contains (again));
		assertTrue (module.exists ());
	}

	@Test
	public void downloadAndDeleteIntentsServeOtherCallers () throws Exception
	{
		listen (() -> {}, "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED");
		// The PendingIntent broadcasts the action "autoplay", so firing it shows up among the
		// broadcast intents.
		PendingIntent autoplay = PendingIntent.getBroadcast (host.app, 0, new Intent ("autoplay"), 0);
		// A download with autoplay fires the given PendingIntent once the file is in the cache.
		start (cacheIntent ("DOWNLOAD").putExtra (P + "extra.FROM_URI", url).putExtra (P + "extra.AUTOPLAY", true).putExtra (P + "extra.AUTOPLAY_INTENT", autoplay));
		assertEquals ("autoplay", shadowOf (host.app).getBroadcastIntents ().get (0).getAction ());
		// A second request for the cached URL answers ALREADY_IN_CACHE, while adding OVERWRITE
		// downloads it again.
		start (cacheIntent ("DOWNLOAD").putExtra (P + "extra.FROM_URI", url));
		start (cacheIntent ("DOWNLOAD").putExtra (P + "extra.FROM_URI", url).putExtra (P + "extra.OVERWRITE", true));
		File file = new File (cache ().getPath (url));
		assertEquals (size, file.length ());
		start (cacheIntent ("DELETE").putExtra (P + "extra.FROM_URI", url));
		// DELETED comes from background work, so the test polls for it.
		waitFor (() -> heard ().endsWith ("DELETED"));
		assertFalse (file.exists ());
		assertEquals ("AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.DOWNLOADED "
				+ "AudioCache.broadcast.DELETED", heard ());
		// The download found in the cache left no foreground notification behind.
		assertTrue (shadowOf (host.service (AudioCacheService.class)).isForegroundStopped ());
	}

	@Test
	public void saveAndLoadIntentsAndResultsForAnotherCacheFile () throws Exception
	{
		Audio20779 screen = open (url);
		listen (() -> {}, "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DOWNLOADED");
		menu (screen, 12, 0);
		host.settle ();
		// The first conditional save still runs, and the download's change is what makes it run.
		start (cacheIntent ("SAVE_CACHE").putExtra (P + "extra.ONLY_IF_CHANGED", true));
		// Changes count from the millisecond after the last save, on the real clock.
		Thread.sleep (2);
		// A status change after the sleep makes the second conditional save run as well.
		host.service (AudioCacheService.class).setStatus (url, CacheItem.CacheStatus.PLAYING);
		start (cacheIntent ("SAVE_CACHE").putExtra (P + "extra.ONLY_IF_CHANGED", true));
		// Loading the active file back keeps the PLAYING status that was just saved.
		start (cacheIntent ("LOAD_CACHE"));
		assertEquals (CacheItem.CacheStatus.PLAYING, cache ().getItem (url).status);
		// A download requested for other.dat is recorded there, not in the active cache.
		String other = url + "?other";
		// A download tagged with other.dat is recorded in that file rather than in the active map.
		start (new Intent (host.app, FileDownloader.class).putExtra (FileDownloader.EXTRA_FROM_URI, other)
				.putExtra (FileDownloader.EXTRA_TO_PATH, tmp.newFolder ().getPath ()).putExtra (P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
		assertTrue (AudioCacheMap.load (host.app.getFileStreamPath ("other.dat")).isDownloaded (other));
		assertFalse (cache ().contains (other));
		// Loading other.dat is reported each time, though it is not the active cache.
		start (cacheIntent ("LOAD_CACHE").putExtra (P + "extra.FILENAME", "other.dat"));
		start (cacheIntent ("LOAD_CACHE").putExtra (P + "extra.FILENAME", "other.dat"));
		assertEquals ("AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.SAVED AudioCache.broadcast.SAVED "
				+ "AudioCache.broadcast.LOADED AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.LOADED AudioCache.broadcast.LOADED", heard ());
	}

	@Test
	public void downloaderReportsMissingFilesAndRefusedTypesAsErrors () throws Exception
	{
		// An HTML page for the server to serve, which the downloader must refuse by its type.
		Files.write (new File (folder, "page.html").toPath (), "<html/>".getBytes ());
		listen (() -> {}, "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
		File to = new File (tmp.getRoot (), "to.wav");
		Intent missing = fetch (base (server.port ()) + "missing.wav", to, true);
		Intent page = fetch (base (server.port ()) + "page.html", to, true);
		assertEquals (FileDownloader.BROADCAST_ERROR, missing.getAction ());
		assertTrue (missing.getStringExtra (FileDownloader.EXTRA_ERROR_MESSAGE).contains ("404"));
		assertEquals (FileDownloader.BROADCAST_ERROR, page.getAction ());
		assertTrue (page.getStringExtra (FileDownloader.EXTRA_ERROR_MESSAGE).contains ("text/html"));
		// Neither failure leaves a file at the target path.
		assertFalse (to.exists ());
	}

	@Test
	public void downloaderNamesFilesInDirectoriesAndKeepsExistingOnes () throws Exception
	{
		listen (() -> {}, "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
		File directory = tmp.newFolder ();
		// A directory target gets the URL's file name, and the full path comes back as TO_PATH.
		Intent named = fetch (url, directory, true);
		assertEquals (new File (directory, "bell.wav").getPath (), named.getStringExtra (FileDownloader.EXTRA_TO_PATH));
		assertEquals (size, new File (directory, "bell.wav").length ());
		File existing = tmp.newFile ();
		Files.write (existing.toPath (), "old".getBytes ());
		// Without overwrite, an existing file counts as downloaded and keeps its 3 bytes.
		assertEquals (FileDownloader.BROADCAST_DOWNLOADED, fetch (url, existing, false).getAction ());
		assertEquals (3, existing.length ());
		// A cancel for another URL stops nothing and is no download request either.
		start (new Intent (FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class).putExtra (FileDownloader.EXTRA_FROM_URI, "http://other/"));
		// A bare cancel, with no extras, stops whatever runs.
		start (new Intent (FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
		// Only the bare cancel produced CANCELLED; the cancel for another URL produced no
		// broadcast.
		assertEquals ("FileDownloader.broadcast.DOWNLOADED FileDownloader.broadcast.DOWNLOADED FileDownloader.broadcast.CANCELLED", heard ());
	}
}
