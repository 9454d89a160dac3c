/*
 * Reads the chosen PlayerType from private shared preferences and falls back to STREAM when none
 * is stored. A stored name that is not a PlayerType constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.mivorio.dev230101.app214410;

import android.content.Context;

/**
 * The user's player preferences.
 */
final class PodcastPreferences
{
	private static final String PREFS_NAME = "com.mivorio.dev230101.app214410.PodcastPreferences";

	private PodcastPreferences ()
	{
	}

	static PlayerType load (Context context)
	{
		String name = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE).getString ("PLAYER_TYPE", PlayerType.STREAM.name ());
		return PlayerType.valueOf (name);
	}
}
