/*
 * Exercises the soundboard screen together with SoundboardService, which Host binds and starts.
 * Helpers stand in for the user (tapping rows, pressing buttons, choosing menu items, ending
 * tracks) and settle after each step, so every service start has run before the next assertion.
 * State is read in two ways: on screen, from the marker that prefixes the current row's text, and
 * in the player, from the service together with the shadow state of its MediaPlayer. Through the
 * controller the tests drive lifecycle moves (leave, pause, rotate, destroy) and check whether
 * playback survives each of them.
 */
package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private final Host host = new Host ();
	/**
	 * Kept so tests can drive lifecycle steps on the screen most recently opened.
	 */
	private ActivityController<Audio20779> controller;

	private Audio20779 open ()
	{
		return open (null);
	}

	private Audio20779 open (Intent intent)
	{
		// A null intent launches the screen as a plain start; an intent carries extras such as the
		// autoplay track.
		controller = Robolectric.buildActivity (Audio20779.class, intent).setup ();
		host.settle ();
		return controller.get ();
	}

	private static String rowText (RecyclerView list, int position)
	{
		// The row must already be laid out, since an absent view holder makes this fail; the
		// default list shows all its rows.
		return ((TextView) list.findViewHolderForAdapterPosition (position).itemView).getText ().toString ();
	}

	private static RecyclerView list (Audio20779 screen)
	{
		return (RecyclerView) screen.findViewById (R.id.recycler);
	}

	// The one row marked as current, or -1.
	private static int markedRow (Audio20779 screen)
	{
		// Only rows 0 to 2 are scanned, matching the three tracks of the default list. A second
		// marked row fails the assertion.
		int marked = -1;
		for (int i = 0; i < 3; i++)
		{
			if (rowText (list (screen), i).startsWith ("\u25B6"))
			{
				assertEquals (-1, marked);
				marked = i;
			}
		}
		return marked;
	}

	private void tapRow (Audio20779 screen, int position)
	{
		list (screen).findViewHolderForAdapterPosition (position).itemView.performClick ();
		host.settle ();
	}

	private void press (Audio20779 screen, int buttonId)
	{
		screen.findViewById (buttonId).performClick ();
		host.settle ();
	}

	private void choose (Audio20779 screen, int menuItemId)
	{
		((Toolbar) screen.findViewById (R.id.toolbar)).getMenu ().performIdentifierAction (menuItemId, 0);
		host.settle ();
	}

	private SoundboardService player ()
	{
		return host.service (SoundboardService.class);
	}

	private MediaPlayer mediaPlayer ()
	{
		// Reads the service's private MediaPlayer field, which can be null when nothing has been
		// prepared.
		return ReflectionHelpers.getField (player (), "player");
	}

	// The title of the track the service's MediaPlayer plays, or null when it plays none.
	private String playing ()
	{
		MediaPlayer mp = mediaPlayer ();
		// All three checks must hold, so the service's playing flag alone, without a started
		// MediaPlayer, does not count as playing.
		return player ().isPlaying () && mp != null && shadowOf (mp).getState () == ShadowMediaPlayer.State.STARTED
				? player ().getCurrentItem ().title : null;
	}

	private void endTrack ()
	{
		// Fires the completion listener as if the current track had run to its end.
		shadowOf (mediaPlayer ()).invokeCompletionListener ();
		host.settle ();
	}

	private static String sentText (Audio20779 screen)
	{
		// Takes the next started activity and so consumes it, which lets each share be checked
		// once. It expects the send intent directly, with no chooser wrapped around it.
		Intent sent = shadowOf (screen).getNextStartedActivity ();
		assertEquals (Intent.ACTION_SEND, sent.getAction ());
		return sent.getStringExtra (Intent.EXTRA_TEXT);
	}

	@Test
	public void openingListsTracksUnderTitledToolbarAndBindsPlayer ()
	{
		Audio20779 screen = open ();
		RecyclerView list = (RecyclerView) screen.findViewById (R.id.recycler);
		assertEquals (3, list.getAdapter ().getItemCount ());
		assertTrue (rowText (list, 1).endsWith ("Chime"));
		assertEquals ("Soundboard", screen.getSupportActionBar ().getTitle ().toString ());
		// At least the two services Host registered as bindable must be connected.
		assertTrue (shadowOf (screen.getApplication ()).getBoundServiceConnections ().size () >= 2);
	}

	@Test
	public void tappingRowPlaysItAndMarksIt ()
	{
		Audio20779 screen = open ();
		RecyclerView list = (RecyclerView) screen.findViewById (R.id.recycler);
		list.findViewHolderForAdapterPosition (1).itemView.performClick ();
		host.settle ();
		SoundboardService player = host.service (SoundboardService.class);
		assertTrue (player.isPlaying ());
		assertEquals ("Chime", player.getCurrentItem ().title);
		assertTrue (rowText (list, 1).startsWith ("\u25B6"));
		tapRow (screen, 2);
		assertEquals ("Buzz", playing ());
		assertEquals (2, markedRow (screen));
	}

	@Test
	public void buttonsDoWhatTheySay ()
	{
		Audio20779 screen = open ();
		// Before anything plays, next and previous only move the marked row (0 to 1 to 2, then
		// back to 1) and start no playback.
		press (screen, R.id.next);
		assertEquals (1, markedRow (screen));
		press (screen, R.id.next);
		press (screen, R.id.prev);
		assertEquals (1, markedRow (screen));
		assertNull (playing ());
		// Play starts the marked track, pause holds it, and play resumes it. Next and previous
		// while playing switch the track that plays, from Chime to Buzz and back.
		press (screen, R.id.play);
		assertEquals ("Chime", playing ());
		press (screen, R.id.pause);
		assertTrue (player ().isPaused ());
		press (screen, R.id.play);
		assertEquals ("Chime", playing ());
		press (screen, R.id.next);
		assertEquals ("Buzz", playing ());
		press (screen, R.id.prev);
		assertEquals ("Chime", playing ());
		press (screen, R.id.stop);
		assertTrue (player ().isIdle ());
	}

	@Test
	public void repeatButtonCyclesModesWithToasts ()
	{
		Audio20779 screen = open ();
		// The repeat button cycles from the initial OFF through ONE_TRACK and ALL_TRACKS back to
		// OFF, with a toast at each step.
		String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < 3; i++)
		{
			press (screen, R.id.indicator_repeat);
			assertEquals (toasts[i], ShadowToast.getTextOfLatestToast ());
			assertEquals (modes[i], player ().getRepeatMode ());
		}
	}

	@Test
	public void repeatMenuSetsModeShowsItCheckedAndKeepsItForNextScreen ()
	{
		Audio20779 screen = open ();
		choose (screen, R.id.repeat_mode_all);
		assertEquals (Playlist.RepeatMode.ALL_TRACKS, player ().getRepeatMode ());
		// The first screen is fully torn down, so the next open builds a new activity, which must
		// still show ALL_TRACKS checked.
		controller.pause ().stop ().destroy ();
		Audio20779 next = open ();
		Menu menu = ((Toolbar) next.findViewById (R.id.toolbar)).getMenu ();
		assertTrue (menu.findItem (R.id.repeat_mode_all).isChecked ());
		assertFalse (menu.findItem (R.id.repeat_mode_off).isChecked ());
	}

	@Test
	public void trackEndFollowsRepeatMode ()
	{
		Audio20779 screen = open ();
		// Under OFF, Chime ends and Buzz plays, then Buzz, the last track, ends and the player
		// goes idle. One press turns on ONE_TRACK, so Buzz repeats; a second press turns on
		// ALL_TRACKS, so ending Buzz wraps to Bell.
		tapRow (screen, 1);
		endTrack ();
		assertEquals ("Buzz", playing ());
		endTrack ();
		assertTrue (player ().isIdle ());
		press (screen, R.id.indicator_repeat);
		tapRow (screen, 2);
		endTrack ();
		assertEquals ("Buzz", playing ());
		press (screen, R.id.indicator_repeat);
		endTrack ();
		assertEquals ("Bell", playing ());
	}

	@Test
	public void menuStopsGoesToCurrentAndShares ()
	{
		Audio20779 screen = open ();
		tapRow (screen, 1);
		choose (screen, R.id.share);
		assertEquals ("Listening to Chime", sentText (screen));
		// After stop, next still moves the current track to Buzz, and the share names that track
		// even though nothing plays.
		choose (screen, R.id.stop);
		assertTrue (player ().isIdle ());
		press (screen, R.id.next);
		choose (screen, R.id.share);
		assertEquals ("Listening to Buzz", sentText (screen));
		// With nothing playing, going to the current track only shows the no-current-track toast.
		choose (screen, R.id.goto_current_track);
		assertEquals (screen.getString (R.string.no_current_track), ShadowToast.getTextOfLatestToast ());
	}

	@Test
	public void contextShareSendsItemDescription ()
	{
		Audio20779 screen = open ();
		AudioItem item = ((PlaylistAdapter) list (screen).getAdapter ()).itemAt (2);
		item.artist = "Ann";
		item.year = "1999";
		// Group 4 is share and the item id is the row. The description adds the artist and the
		// year in parentheses after the title.
		RoboMenuItem share = new RoboMenuItem (2);
		share.setGroupId (4);
		screen.onContextItemSelected (share);
		assertEquals ("Listening to Buzz (Ann, 1999)", sentText (screen));
	}

	@Test
	public void longPressMenuHasScreenItemsThenTrackActions ()
	{
		Audio20779 screen = open ();
		AudioItem remote = ((PlaylistAdapter) list (screen).getAdapter ()).itemAt (2);
		remote.url = "http://localhost/buzz.wav";
		// Row 0, a local asset, and row 2, now given a remote URL, give these group lists; the
		// remote row adds groups 11 and 12. Once row 2 is made live, group 11 is gone.
		assertEquals (Arrays.asList (1, 2, 3, 4, 6, 13, 14, 16, 17, 18, 19), contextGroups (screen, 0));
		assertEquals (Arrays.asList (1, 2, 3, 4, 6, 11, 12, 13, 14, 16, 17, 18, 19), contextGroups (screen, 2));
		remote.kind = AudioItem.Kind.LIVE;
		assertFalse (contextGroups (screen, 2).contains (11));
	}

	private static List<Integer> contextGroups (Audio20779 screen, int row)
	{
		// Collects the items the row's view adds to a real context menu, without showing it.
		ContextMenuBuilder menu = new ContextMenuBuilder (screen);
		list (screen).findViewHolderForAdapterPosition (row).itemView.createContextMenu (menu);
		List<Integer> groups = new ArrayList<> ();
		for (int i = 0; i < menu.size (); i++)
		{
			MenuItem item = menu.getItem (i);
			// Every item carries its row position as its id, which is how the screen's handlers
			// find the track.
			assertEquals (row, item.getItemId ());
			groups.add (item.getGroupId ());
		}
		return groups;
	}

	@Test
	public void autoPlayTrackPlaysOnceServiceConnects ()
	{
		// The screen plays track 2 once its player is available, and it already plays when settle
		// returns.
		Audio20779 screen = open (new Intent ().putExtra ("AutoPlayTrack", 2));
		assertEquals ("Buzz", playing ());
		choose (screen, R.id.stop);
		// Restarting the same activity must not play the track again: the autoplay request takes
		// effect only once.
		controller.pause ().stop ().restart ().resume ();
		host.settle ();
		assertTrue (player ().isIdle ());
	}

	@Test
	public void leavingStopsPlaybackButRotatingDoesNot ()
	{
		Audio20779 screen = open ();
		tapRow (screen, 1);
		// Leaving the screen stops playback.
		controller.userLeaving ();
		host.settle ();
		assertTrue (player ().isIdle ());
		tapRow (screen, 1);
		// A plain pause, with no rotation under way, also stops playback.
		controller.pause ();
		host.settle ();
		assertTrue (player ().isIdle ());
		controller.resume ();
		tapRow (screen, 1);
		// Rotating and changing to landscape recreates the activity. Playback goes on, and the new
		// instance from controller.get() still marks row 1.
		Display display = screen.getSystemService (WindowManager.class).getDefaultDisplay ();
		shadowOf (display).setRotation (Surface.ROTATION_90);
		Configuration landscape = new Configuration (screen.getResources ().getConfiguration ());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange (landscape).visible ();
		host.settle ();
		assertEquals ("Chime", playing ());
		assertEquals (1, markedRow (controller.get ()));
		// Back upright, pause leaves the track to onDestroy, which stops it when nothing is retained.
		shadowOf (display).setRotation (Surface.ROTATION_0);
		controller.pause ().stop ();
		host.settle ();
		assertEquals ("Chime", playing ());
		// Once upright, destroying the activity is what stops the track.
		controller.destroy ();
		host.settle ();
		assertTrue (player ().isIdle ());
	}

	@Test
	public void playerErrorShowsAsStatus ()
	{
		Audio20779 screen = open ();
		tapRow (screen, 1);
		// An unknown media error with extra 0 turns the title line into an "Unable to play" status
		// for the track.
		shadowOf (mediaPlayer ()).invokeErrorListener (MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.settle ();
		assertEquals ("Unable to play Chime", ((TextView) screen.findViewById (R.id.track_title)).getText ().toString ());
	}
}
