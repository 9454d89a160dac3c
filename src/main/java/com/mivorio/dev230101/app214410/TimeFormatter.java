/*
 * Formats a duration in milliseconds as a clock string for display, using Locale.US so the digits
 * are always ASCII.
 */
package com.mivorio.dev230101.app214410;

import java.util.Locale;

final class TimeFormatter
{
	private TimeFormatter ()
	{
	}

	/**
	 * 65000 ms gives "1:05" and 3725000 ms "1:02:05". A negative time gives "0:00".
	 */
	static String format (int ms)
	{
		// Integer division drops the leftover milliseconds, so 65999 ms still shows as 1:05.
		int seconds = Math.max (ms, 0) / 1000;
		int hours = seconds / 3600;
		// The modulo keeps only the minutes beyond whole hours.
		int minutes = seconds / 60 % 60;
		if (hours > 0)
		{
			return String.format (Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format (Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
