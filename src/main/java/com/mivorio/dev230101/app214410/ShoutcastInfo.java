/*
 * Holds what a Shoutcast status page or a sound file's title says about a track, as an object
 * whose fields never change after construction. parse() turns a raw 7.html answer into an
 * instance. Every malformed input returns the one shared empty instance, so callers always get an
 * object to read.
 */
package com.mivorio.dev230101.app214410;

import java.util.Locale;

/**
 * What a track's source tells about it: a Shoutcast server's status (its 7.html page) or a sound
 * file's embedded title. The empty instance stands for "nothing known".
 */
public class ShoutcastInfo
{
	/**
	 * Returned by empty() and by every failed parse, so "nothing known" is always this one object:
	 * an empty title and every counter 0.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo ("");

	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * The fields come in the order of a 7.html line (current listeners, stream status, peak, max,
	 * unique listeners, bitrate); without them all are 0.
	 */
	ShoutcastInfo (String songTitle, int... fields)
	{
		// Any count of fields other than six, including none, falls back to all zeros rather than
		// a partial copy, so new ShoutcastInfo ("x", 1, 2) has every counter 0.
		int[] f = fields.length == 6 ? fields : new int[6];
		this.songTitle = songTitle;
		currentListeners = f[0];
		online = f[1];
		peakListeners = f[2];
		maxListeners = f[3];
		uniqueListeners = f[4];
		bitrate = f[5];
	}

	public static ShoutcastInfo empty ()
	{
		return EMPTY;
	}

	public String getSongTitle ()
	{
		return songTitle;
	}

	/**
	 * Parses a 7.html answer: {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
	 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}. The song title is the rest of
	 * the line, commas included. Anything else gives empty().
	 */
	static ShoutcastInfo parse (String html)
	{
		// Tags are searched in a lower-cased copy so <BODY> matches as well, and Locale.US keeps
		// locale-specific case rules out of that search.
		String lower = html.toLowerCase (Locale.US);
		int start = lower.indexOf ("<body>");
		// The closing tag is only looked for after the opening one; if either tag is missing, end
		// stays negative.
		int end = start < 0 ? -1 : lower.indexOf ("</body>", start);
		if (end < 0)
		{
			return EMPTY;
		}
		// Only the first line of the body counts, and the limit of 7 keeps commas inside the
		// title, so "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
		String[] parts = html.substring (start + 6, end).trim ().split ("[\r\n]", 2)[0].split (",", 7);
		if (parts.length < 7)
		{
			return EMPTY;
		}
		int[] fields = new int[6];
		try
		{
			for (int i = 0; i < fields.length; i++)
			{
				// A single non-numeric or empty count throws here, and the whole page then yields
				// EMPTY.
				fields[i] = Integer.parseInt (parts[i].trim ());
			}
		}
		catch (NumberFormatException e)
		{
			return EMPTY;
		}
		// An empty title after the sixth comma still gives a full instance with its six counts.
		return new ShoutcastInfo (parts[6].trim (), fields);
	}
}
