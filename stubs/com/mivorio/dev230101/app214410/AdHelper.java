/*
 * Only empties the given ad layout.
 */
package com.mivorio.dev230101.app214410;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad area
 * empty.
 */
final class AdHelper
{
	private AdHelper ()
	{
	}

	static void show (Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.removeAllViews ();
		}
	}

	static void resume ()
	{
	}
}
