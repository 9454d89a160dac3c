/*
 * Fetches one page over HTTP, with 5-second connect and read timeouts, and turns it into track
 * info. load opens the URL that pageUrl gives, throws IOException for any status but 200, and
 * returns ShoutcastInfo.empty() for a missing or non-HTML content type. Otherwise it reads the
 * whole body and passes it to ShoutcastInfo.parse as UTF-8 text.
 */
package com.mivorio.dev230101.app214410;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a track's URL and parses the answer when it is an HTML page holding a Shoutcast
 * 7.html-style body; any other content gives ShoutcastInfo.empty().
 */
public class HtmlLoader extends TrackInfoTask<String>
{
	private static final int TIMEOUT_MILLIS = 5000;

	public HtmlLoader (OnTaskCompleted listener)
	{
		super (listener);
	}

	/** The page fetched for a track URL: the URL itself here. */
	protected URL pageUrl (String url) throws MalformedURLException
	{
		// A malformed URL throws here, before any connection opens. A subclass can override this
		// to fetch another page for the same track URL.
		return new URL (url);
	}

	@Override
	protected ShoutcastInfo load (String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) pageUrl (url).openConnection ();
		try
		{
			connection.setConnectTimeout (TIMEOUT_MILLIS);
			connection.setReadTimeout (TIMEOUT_MILLIS);
			// Shoutcast answers 7.html only to browsers.
			connection.setRequestProperty ("User-Agent", "Mozilla/5.0 (compatible; Soundboard)");
			// getResponseCode sends the request, so the timeouts and header must be set before it.
			// Every code but 200, including other 2xx codes, ends in the IOException below.
			int status = connection.getResponseCode ();
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new IOException ("HTTP " + status + " for " + connection.getURL ());
			}
			String type = connection.getContentType ();
			// The prefix match ignores parameters, so "text/html; charset=ISO-8859-1" passes.
			// Lowercasing with Locale.US keeps the check independent of the device locale.
			if (type == null || !type.toLowerCase (Locale.US).startsWith ("text/html"))
			{
				return ShoutcastInfo.empty ();
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
			InputStream in = connection.getInputStream ();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read (buffer)) > 0; )
			{
				bytes.write (buffer, 0, n);
			}
			in.close ();
			return ShoutcastInfo.parse (bytes.toString ("UTF-8"));
		}
		finally
		{
			// Runs on every exit: the early empty return, a thrown error and the normal parse.
			connection.disconnect ();
		}
	}
}
