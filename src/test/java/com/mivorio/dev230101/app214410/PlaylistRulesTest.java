/*
 * Plain JUnit tests without Robolectric for the rules the playback code relies on. They cover how
 * Playlist moves between tracks under each repeat mode and advance mode, which indexes count as
 * valid or controllable, how AudioItem classifies a URL and a type, how URLs are normalized for
 * comparison, and how TimeFormatter renders milliseconds.
 */
package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistRulesTest
{
	private static Playlist playlist (Playlist.RepeatMode mode, String... files)
	{
		// The same names fill the first three arrays, so each track's url is its name;
		// itemAt(1).url relies on this. The fourth array is left empty.
		Playlist playlist = new Playlist.PlaylistExpander ("id", "name").expand (files, files, files, new String[0]).build ();
		playlist.repeatMode = mode;
		return playlist;
	}

	@Test
	public void offStopsAtBothEnds ()
	{
		Playlist list = playlist (Playlist.RepeatMode.OFF, "a", "b");
		// Under OFF, neither end wraps: going back from the first track and advancing past the
		// last both return false and leave the index where it was.
		assertFalse (list.previous ());
		assertTrue (list.advance (Playlist.AdvanceMode.COMPLETED));
		assertEquals (1, list.currentIndex ());
		assertFalse (list.advance (Playlist.AdvanceMode.COMPLETED));
		assertFalse (list.advance (Playlist.AdvanceMode.MANUAL));
		assertEquals (1, list.currentIndex ());
		// An empty list refuses every move even under ALL_TRACKS, and its current index stays at
		// -1.
		Playlist empty = playlist (Playlist.RepeatMode.ALL_TRACKS);
		assertFalse (empty.advance (Playlist.AdvanceMode.MANUAL) || empty.previous ());
		assertEquals (-1, empty.currentIndex ());
	}

	@Test
	public void oneTrackRepeatsOnlyAtTrackEnd ()
	{
		Playlist list = playlist (Playlist.RepeatMode.ONE_TRACK, "a", "b");
		// Under ONE_TRACK, a completed track returns true but stays at index 0 so it plays again.
		// A manual advance still moves on, and at the last track it fails just as under OFF.
		assertTrue (list.advance (Playlist.AdvanceMode.COMPLETED));
		assertEquals (0, list.currentIndex ());
		assertTrue (list.advance (Playlist.AdvanceMode.MANUAL));
		assertEquals (1, list.currentIndex ());
		assertFalse (list.advance (Playlist.AdvanceMode.MANUAL));
		list.setCurrentIndex (0);
		assertFalse (list.previous ());
	}

	@Test
	public void allTracksWrapsBothWays ()
	{
		Playlist list = playlist (Playlist.RepeatMode.ALL_TRACKS, "a", "b", "c");
		// Under ALL_TRACKS, going back from index 0 wraps to the last index, 2, and completing
		// index 2 wraps forward to 0.
		assertTrue (list.previous ());
		assertEquals (2, list.currentIndex ());
		assertTrue (list.advance (Playlist.AdvanceMode.COMPLETED));
		assertEquals (0, list.currentIndex ());
	}

	@Test
	public void onlyIndexesInsideTheListAreValidAndOnlyTheCurrentIsControlled ()
	{
		Playlist list = playlist (Playlist.RepeatMode.OFF, "a", "b");
		assertFalse (list.isValid (-1) || list.isValid (2));
		assertNull (list.itemAt (2));
		assertEquals ("b", list.itemAt (1).url);
		assertTrue (list.canControl (0));
		assertFalse (list.canControl (1));
		// An out-of-range index such as 5 is accepted as current, yet canControl still returns
		// false for it.
		list.setCurrentIndex (5);
		assertFalse (list.canControl (5));
	}

	@Test
	public void kindFollowsUrlAndType ()
	{
		AudioItem asset = new AudioItem ("bell.wav", "Bell", "", AudioItem.Kind.fromType ("file"));
		AudioItem remote = new AudioItem ("https://localhost/a.mp3", "A", "", AudioItem.Kind.fromType (null));
		AudioItem live = new AudioItem ("http://localhost/live", "L", "", AudioItem.Kind.fromType ("LIVE"));
		assertTrue (asset.isLocalAsset () && !asset.isRemote () && !asset.isDownloadable ());
		assertTrue (remote.isRemote () && remote.isDownloadable () && !remote.isLocalAsset ());
		assertTrue (live.kind.isLive () && live.isRemote ());
		assertFalse (asset.kind.isLive () || remote.kind.isLive ());
		// An empty URL never counts as a local asset, even when its kind is FILE.
		assertFalse (new AudioItem ("", "", "", AudioItem.Kind.FILE).isLocalAsset ());
	}

	@Test
	public void sameItemComparesNormalizedUrls ()
	{
		// Normalization drops the surrounding spaces, the trailing slash and the "#t" fragment, so
		// this matches the bare URL. Titles play no part in the comparison.
		AudioItem a = new AudioItem (" http://localhost/a.mp3/#t ", "A", "", AudioItem.Kind.FILE);
		assertTrue (AudioItem.isSameItem (a, new AudioItem ("http://localhost/a.mp3", "other", "", AudioItem.Kind.FILE)));
		assertFalse (AudioItem.isSameItem (a, new AudioItem ("http://localhost/b.mp3", "A", "", AudioItem.Kind.FILE)));
		assertFalse (AudioItem.isSameItem (a, null));
		assertEquals ("", AudioItem.normalizeUrl (null));
	}

	@Test
	public void timeFormatsAsMinutesOrHours ()
	{
		// Negative times clamp to 0:00. 59999 ms truncates to 0:59. 65000 ms is 1:05. 3725000 ms
		// is 1 hour, 2 minutes and 5 seconds, shown as 1:02:05.
		assertEquals ("0:00", TimeFormatter.format (-5));
		assertEquals ("0:59", TimeFormatter.format (59999));
		assertEquals ("1:05", TimeFormatter.format (65000));
		assertEquals ("1:02:05", TimeFormatter.format (3725000));
	}
}
