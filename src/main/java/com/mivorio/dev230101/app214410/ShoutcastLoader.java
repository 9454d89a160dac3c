/*
 * Maps a stream URL to the address of its server's status page, which the inherited loader then
 * reads.
 */
package com.mivorio.dev230101.app214410;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server: the page /7.html on the stream's
 * scheme, host and port.
 */
public class ShoutcastLoader extends HtmlLoader
{
	public ShoutcastLoader (OnTaskCompleted listener)
	{
		super (listener);
	}

	@Override
	protected URL pageUrl (String url) throws MalformedURLException
	{
		URL stream = new URL (url);
		return new URL (stream.getProtocol (), stream.getHost (), stream.getPort (), "/7.html");
	}
}
