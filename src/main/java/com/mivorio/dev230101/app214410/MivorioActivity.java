/*
 * Sets up every screen the same way in onCreate. The subclass's setContentView runs first. Only
 * then, when isToolbarEnabled says so, is R.id.toolbar looked up in that layout and made the
 * action bar, with the Up arrow shown when isParentReachable returns true. A missing toolbar view
 * or action bar is skipped without error. Subclasses supply the layout and answer the abstract
 * questions.
 */
package com.mivorio.dev230101.app214410;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout and, where the screen has one, its toolbar
 * as the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// Must come before findViewById below, which only searches the layout set here.
		setContentView ();
		if (isToolbarEnabled ())
		{
			Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar (toolbar);
				ActionBar actionBar = getSupportActionBar ();
				if (actionBar != null)
				{
					actionBar.setDisplayHomeAsUpEnabled (isParentReachable ());
				}
			}
		}
	}

	// Sets the screen's layout.
	protected abstract void setContentView ();

	protected void setToolbarTitle (int titleId)
	{
		// Does nothing when the screen has no action bar.
		ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null)
		{
			actionBar.setTitle (titleId);
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its own items.
	 */
	protected boolean onCreateOptionsMenu (MenuInflater menuInflater, Menu menu, boolean addCommonItems)
	{
		// Hands the menu, as filled so far, to the platform. The platform's default returns true,
		// so the menu is shown.
		return super.onCreateOptionsMenu (menu);
	}

	protected abstract String getActivityTitleForAnalytics ();

	protected abstract String getActivityTypeForAnalytics ();

	protected abstract boolean getHandleCustomWindowColor ();

	public abstract String[] getParentClassNamesArray ();

	protected abstract boolean isDetailActivity ();

	protected abstract boolean isParentReachable ();

	protected abstract boolean isToolbarEnabled ();

	/**
	 * Empty by default; a subclass overrides it when it needs the call.
	 */
	public void onDelayedAdLoad ()
	{
	}

	protected abstract void onToolbarSwatchReady (int swatchNumber, int iconTypePropertyId);

	static class MivorioHelper
	{
		// A parent screen is reachable when the manifest names one for the activity.
		boolean isReachable (Activity activity, String theme)
		{
			return NavUtils.getParentActivityName (activity) != null;
		}
	}
}
