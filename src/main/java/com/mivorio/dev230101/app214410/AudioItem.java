/*
 * Describes a playlist track, passes it between components as a Parcelable, and compares tracks.
 * isRemote, isLocalAsset and isDownloadable classify a track by its URL's prefix. normalizeUrl and
 * isSameItem match tracks by address alone, while equals compares every field.
 */
package com.mivorio.dev230101.app214410;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound file in the playlist's assets folder, a remote file or a live
 * stream, told apart by its URL and its kind.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The track type, as the track types resource array names it ("file" or "live").
	 */
	public enum Kind
	{
		FILE, LIVE;

		public boolean isLive ()
		{
			return this == LIVE;
		}

		static Kind fromType (String type)
		{
			// Any other text, null included, gives FILE.
			return "live".equalsIgnoreCase (type) ? LIVE : FILE;
		}
	}

	/**
	 * empty() returns this one shared instance every time.
	 */
	private static final AudioItem EMPTY = new AudioItem ("", "", "", Kind.FILE);

	public String title;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String url;
	public String description;
	public Kind kind;

	public AudioItem (String url, String title, String description, Kind kind)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.kind = kind;
	}

	static AudioItem empty ()
	{
		return EMPTY;
	}

	// A URL with a scheme is fetched over the network; anything else names a file in the assets.
	public boolean isRemote ()
	{
		return url != null && (url.startsWith ("http://") || url.startsWith ("https://"));
	}

	public boolean isLocalAsset ()
	{
		return url != null && url.length () > 0 && !isRemote ();
	}

	public boolean isDownloadable ()
	{
		return isRemote ();
	}

	/**
	 * Trims the URL and drops its fragment and trailing slashes, so that two spellings of one
	 * address compare equal.
	 */
	static String normalizeUrl (String url)
	{
		if (url == null)
		{
			return "";
		}
		String normalized = url.trim ();
		int hash = normalized.indexOf ('#');
		if (hash >= 0)
		{
			normalized = normalized.substring (0, hash);
		}
		while (normalized.endsWith ("/"))
		{
			normalized = normalized.substring (0, normalized.length () - 1);
		}
		return normalized;
	}

	// Two items are the same track when both exist and their URLs match once normalized.
	static boolean isSameItem (AudioItem a, AudioItem b)
	{
		// Case is ignored across the whole URL, path included, and a null URL normalizes the same
		// way as an empty one, so two items without URLs match.
		return a != null && b != null && normalizeUrl (a.url).equalsIgnoreCase (normalizeUrl (b.url));
	}

	private static boolean same (String a, String b)
	{
		return a == null ? b == null : a.equals (b);
	}

	@Override
	public boolean equals (Object other)
	{
		if (!(other instanceof AudioItem))
		{
			return false;
		}
		AudioItem item = (AudioItem) other;
		return same (url, item.url) && same (title, item.title) && same (description, item.description) && kind == item.kind
				&& same (artist, item.artist) && same (album, item.album) && same (year, item.year);
	}

	@Override
	public int hashCode ()
	{
		// Hashing the URL alone agrees with equals, because equal items always share their URL.
		return url == null ? 0 : url.hashCode ();
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		// createFromParcel reads the fields back in exactly this order, so changing one means
		// changing both.
		out.writeString (url);
		out.writeString (title);
		out.writeString (description);
		out.writeString (kind.name ());
		out.writeString (artist);
		out.writeString (album);
		out.writeString (year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem> ()
	{
		@Override
		public AudioItem createFromParcel (Parcel in)
		{
			// Kind.valueOf needs a name written by writeToParcel and throws on any other.
			AudioItem item = new AudioItem (in.readString (), in.readString (), in.readString (), Kind.valueOf (in.readString ()));
			item.artist = in.readString ();
			item.album = in.readString ();
			item.year = in.readString ();
			return item;
		}

		@Override
		public AudioItem[] newArray (int size)
		{
			return new AudioItem[size];
		}
	};
}
