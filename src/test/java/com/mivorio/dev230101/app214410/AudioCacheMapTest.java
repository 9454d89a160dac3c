/*
 * Checks AudioCacheMap's bookkeeping directly: least-recently-used eviction with file deletion,
 * merging, and distinct file names. It also checks how AudioCacheService reacts to the
 * downloader's and loader's local broadcasts. setUp binds the service on a fresh Host, makes a.dat
 * the active cache file and records every AudioCache ERROR broadcast in errors. Tests can then
 * drive the service by sending broadcasts and inspect its items, foreground state, started
 * services and errors.
 */
package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	/**
	 * The prefix of every action and extra name the app uses; broadcast() prepends it, so tests
	 * name actions in their short form.
	 */
	private static final String P = "com.mivorio.dev230101.app214410.";
	/**
	 * A and B end in the same file name, so they exercise the name-clash handling; C is a third
	 * URL used to overflow a two-entry map.
	 */
	private static final String A = "http://host/a/bell.wav";
	private static final String B = "http://host/b/bell.wav";
	private static final String C = "http://host/c.wav";

	private final Application app = RuntimeEnvironment.getApplication ();
	/**
	 * Filled by the eviction callback with "url success" strings, in the order of the deletions.
	 */
	private final List<String> deleted = new ArrayList<> ();
	private final List<Intent> errors = new ArrayList<> ();
	private AudioCacheService service;

	@Before
	public void setUp ()
	{
		service = new Host ().service (AudioCacheService.class);
		// Makes a.dat the active cache file, so results that name another file count as foreign.
		service.switchCache ("a.dat", false);
		IntentFilter filter = new IntentFilter (P + "AudioCache.broadcast.ERROR");
		// The broadcasts carry CATEGORY_DEFAULT, and an IntentFilter rejects intents with
		// categories it lacks, so the filter needs it too.
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (app).registerReceiver (new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				errors.add (intent);
			}
		}, filter);
	}

	private File file (AudioCacheMap map, String url) throws Exception
	{
		// A generated name is registered first and an empty file is created at the resolved path,
		// so eviction has a real file to delete.
		map.setFilename (url, map.createFilename (url));
		File file = new File (map.getPath (url));
		file.getParentFile ().mkdirs ();
		// False here would mean the file already existed, which would make the later deletion
		// check meaningless.
		assertTrue (file.createNewFile ());
		return file;
	}

	// Sends a broadcast as the downloader, loader... would, and lets the receivers run.
	private void broadcast (String action, String... extras)
	{
		Intent intent = new Intent (P + action).addCategory (Intent.CATEGORY_DEFAULT);
		for (int i = 0; i < extras.length; i += 2)
		{
			// Extras come as name/value pairs, so an odd count throws on the missing value; each
			// name gets the extra. prefix.
			intent.putExtra (P + "extra." + extras[i], extras[i + 1]);
		}
		LocalBroadcastManager.getInstance (app).sendBroadcast (intent);
		// Local broadcasts are dispatched through the main looper, so idling it runs the receivers
		// before the assertions.
		shadowOf (Looper.getMainLooper ()).idle ();
	}

	@Test
	public void evictingTheLeastRecentlyUsedEntryDeletesItsFile () throws Exception
	{
		// Capacity 2: after A and B are added, reading A makes B the oldest, so adding C evicts B
		// and the callback reports it with success true.
		AudioCacheMap map = new AudioCacheMap (2, (url, path, success) -> deleted.add (url + " " + success));
		File a = file (map, A);
		File b = file (map, B);
		map.getItem (A);
		map.setStatus (C, CacheItem.CacheStatus.QUEUED);
		assertEquals ("[" + B + " true]", deleted.toString ());
		assertFalse (b.exists ());
		assertTrue (a.exists () && map.contains (A) && map.contains (C));
	}

	@Test
	public void mergeAddsCopiesOfMissingEntriesOnly ()
	{
		// No eviction callback is needed, since a capacity of 10 is never reached here.
		AudioCacheMap map = new AudioCacheMap (10, null);
		AudioCacheMap other = new AudioCacheMap (10, null);
		map.setStatus (A, CacheItem.CacheStatus.DOWNLOADED);
		other.setStatus (A, CacheItem.CacheStatus.ERROR);
		other.setDownloaded (B, true);
		// A already exists in map, so its DOWNLOADED status survives the merge; B is missing and
		// is added.
		map.mergeFrom (other);
		// Changing other after the merge must not reach map, which shows that B was copied rather
		// than shared.
		other.setDownloaded (B, false);
		assertEquals (CacheItem.CacheStatus.DOWNLOADED, map.getItem (A).status);
		assertTrue (map.isDownloaded (B));
	}

	@Test
	public void fileNamesComeFromUrlsAndStayDistinct ()
	{
		AudioCacheMap map = new AudioCacheMap (10, null);
		// The name is the URL's last path segment. It comes back unchanged for the URL that
		// already owns it, while B, whose segment collides, gets -1 before the extension.
		map.setFilename (A, map.createFilename (A));
		assertEquals ("bell.wav", map.getFilename (A));
		assertEquals ("bell.wav", map.createFilename (A));
		assertEquals ("bell-1.wav", map.createFilename (B));
		// A path is the cache directory and the registered name joined by a slash.
		assertEquals (map.getCacheDirectory () + "/bell.wav", map.getPath (A));
	}

	@Test
	public void theLastDownloadToEndLeavesTheForegroundAndSavesTheCache ()
	{
		// Two downloads are in flight, so the first one to finish must leave the service in the
		// foreground.
		service.download (A);
		service.download (B);
		broadcast ("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", A, "AUDIO_CACHE_FILENAME", "a.dat");
		assertFalse (shadowOf (service).isForegroundStopped ());
		// The last download ends in an error, so the service leaves the foreground, marks B as
		// ERROR and rebroadcasts the message with the URL as FILE.
		broadcast ("FileDownloader.broadcast.ERROR", "FROM_URI", B, "AUDIO_CACHE_FILENAME", "a.dat", "ERROR_MESSAGE", "gone");
		assertTrue (shadowOf (service).isForegroundStopped ());
		assertEquals (CacheItem.CacheStatus.ERROR, service.getItem (B).status);
		assertEquals ("gone", errors.get (0).getStringExtra (P + "extra.ERROR_MESSAGE"));
		assertEquals (B, errors.get (0).getStringExtra (P + "extra.FILE"));
		// The newest started service is the saver for a.dat, which shows the index is written once
		// the downloads drain.
		List<Intent> started = shadowOf (app).getAllStartedServices ();
		Intent save = started.get (started.size () - 1);
		assertEquals (AudioCacheSaver.class.getName (), save.getComponent ().getClassName ());
		assertEquals ("a.dat", save.getStringExtra (P + "extra.FILENAME"));
	}

	@Test
	public void resultsOfAnotherCacheFileTouchOnlyUrlsTheActiveOneHolds ()
	{
		// The active cache holds A but not B.
		service.setStatus (A, CacheItem.CacheStatus.QUEUED);
		// Although these results name b.dat, A's status changes because the active map holds it,
		// while B is neither added nor reported as an error.
		broadcast ("FileDownloader.broadcast.CANCELLED", "FROM_URI", A, "AUDIO_CACHE_FILENAME", "b.dat");
		broadcast ("FileDownloader.broadcast.ERROR", "FROM_URI", B, "AUDIO_CACHE_FILENAME", "b.dat");
		assertEquals (CacheItem.CacheStatus.CANCELLED, service.getItem (A).status);
		assertFalse (service.contains (B));
		assertTrue (errors.isEmpty ());
	}

	@Test
	public void loaderOutcomesCountOnlyForTheLoadStarted ()
	{
		// No load of x.dat was started, so its error is not passed on.
		broadcast ("AudioCacheLoader.broadcast.ERROR", "FILENAME", "x.dat");
		assertTrue (errors.isEmpty ());
		// A merge source that is missing counts as merged, silently.
		Intent missing = new Intent (P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").addCategory (Intent.CATEGORY_DEFAULT)
				.putExtra (P + "extra.FILENAME", "m.dat").putExtra (P + "extra.MERGE_AND_DELETE", true);
		// sendBroadcastSync delivers at once, without idling the looper, so the not-found mark is
		// already set for the check below.
		LocalBroadcastManager.getInstance (app).sendBroadcastSync (missing);
		assertTrue (AudioCacheService.isNotFound (app, "m.dat"));
		// Only the active cache file's not-found result reaches errors.
		broadcast ("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", "a.dat");
		assertEquals (1, errors.size ());
	}
}
