/*
 * Runs the Launch class through JUnitCore so that Robolectric builds the launcher screen. It
 * prints the action bar title, each list row's text and the buttons in the play button's row. main
 * writes each failure's trace to stderr and exits with 0 only when the run had no failures.
 */
package com.mivorio.dev230101.app214410;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, the host standing in for the device: launches the manifest's
 * launcher activity as Android would and prints what the screen shows. Not a test.
 */
public final class AppStart
{
	public static void main (String[] args)
	{
		// Both properties are set before the runner starts, so Robolectric sees them when it
		// configures its environment.
		System.setProperty ("robolectric.usePreinstrumentedJars", "false");
		System.setProperty ("robolectric.installFakeMediaProvider", "false");
		Result result = new JUnitCore ().run (Launch.class);
		result.getFailures ().forEach (failure -> System.err.println (failure.getTrace ()));
		System.exit (result.wasSuccessful () ? 0 : 1);
	}

	@RunWith (RobolectricTestRunner.class)
	public static class Launch
	{
		@Test
		public void launch ()
		{
			// The Host is made before the activity is built and settled after setup(), in the same
			// order the tests use, so the printed views show the state after launch.
			Host host = new Host ();
			Audio20779 screen = Robolectric.buildActivity (Audio20779.class).setup ().get ();
			host.settle ();
			System.out.println ("Title: " + screen.getSupportActionBar ().getTitle ());
			RecyclerView list = (RecyclerView) screen.findViewById (R.id.recycler);
			for (int i = 0; i < list.getChildCount (); i++)
			{
				// Every row is cast to TextView, so this expects each list child to be one.
				System.out.println ("Track: " + ((TextView) list.getChildAt (i)).getText ());
			}
			// Only the row that holds R.id.play is printed, reached through its parent, and
			// children that are not Buttons are skipped.
			printButtons ((ViewGroup) screen.findViewById (R.id.play).getParent ());
		}

		private static void printButtons (ViewGroup row)
		{
			StringBuilder buttons = new StringBuilder ("Buttons:");
			for (int i = 0; i < row.getChildCount (); i++)
			{
				View child = row.getChildAt (i);
				if (child instanceof Button)
				{
					buttons.append (" [").append (((Button) child).getText ()).append (']');
				}
			}
			System.out.println (buttons);
		}
	}
}
