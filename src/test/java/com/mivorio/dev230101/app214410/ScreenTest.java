package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private final Host host = new Host ();

	private Audio20779 open ()
	{
		ActivityController<Audio20779> controller = Robolectric.buildActivity (Audio20779.class).setup ();
		host.settle ();
		return controller.get ();
	}

	private static String rowText (RecyclerView list, int position)
	{
		return ((TextView) list.findViewHolderForAdapterPosition (position).itemView).getText ().toString ();
	}

	@Test
	public void openingListsTracksUnderTitledToolbarAndBindsPlayer ()
	{
		Audio20779 screen = open ();
		RecyclerView list = (RecyclerView) screen.findViewById (R.id.recycler);
		assertEquals (3, list.getAdapter ().getItemCount ());
		assertTrue (rowText (list, 1).endsWith ("Chime"));
		assertEquals ("Soundboard", screen.getSupportActionBar ().getTitle ().toString ());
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
	}
}
