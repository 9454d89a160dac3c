/*
 * Stand-in for the remote audio host and for a live stream's Shoutcast server: a small HTTP server
 * on the loopback address that serves the files of one folder. A live stream's status page is the
 * file 7.html in that folder. Point playlists and track URLs at its base URL; nothing in the app
 * names it.
 */
package com.mivorio.dev230101.app214410;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioHostStandIn
{
	private final File folder;
	private final ServerSocket server;
	private final ExecutorService connections = Executors.newCachedThreadPool (runnable -> daemon (new Thread (runnable, "AudioHostStandIn")));
	private final Thread acceptor = daemon (new Thread (this::accept, "AudioHostStandIn-accept"));

	private AudioHostStandIn (File folder, ServerSocket server)
	{
		this.folder = folder;
		this.server = server;
	}

	/** Serves folder on the loopback address at port (0: a free port). */
	public static AudioHostStandIn start (File folder, int port) throws IOException
	{
		AudioHostStandIn host = new AudioHostStandIn (folder, new ServerSocket (port, 50, InetAddress.getLoopbackAddress ()));
		host.acceptor.start ();
		return host;
	}

	public int port ()
	{
		return server.getLocalPort ();
	}

	public void stop ()
	{
		try
		{
			server.close ();
			acceptor.join ();
		}
		catch (IOException | InterruptedException ignored)
		{
		}
		connections.shutdownNow ();
	}

	private static Thread daemon (Thread thread)
	{
		thread.setDaemon (true);
		return thread;
	}

	private void accept ()
	{
		try
		{
			while (true)
			{
				Socket socket = server.accept ();
				connections.execute (() -> serve (socket));
			}
		}
		catch (IOException closed)
		{
			// stop() closed the server socket.
		}
	}

	// One request per connection (Connection: close).
	private void serve (Socket socket)
	{
		try (Socket s = socket)
		{
			s.setSoTimeout (10000);
			BufferedReader in = new BufferedReader (new InputStreamReader (s.getInputStream (), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf (in.readLine ()).split (" ");
			for (String line = in.readLine (); line != null && line.length () > 0; line = in.readLine ())
			{
				// Headers are not needed.
			}
			String path = request.length > 1 ? URLDecoder.decode (request[1].split ("\\?")[0], "UTF-8") : "";
			File file = new File (folder, path);
			boolean found = file.isFile () && file.getCanonicalPath ().startsWith (folder.getCanonicalPath () + File.separator);
			OutputStream out = new BufferedOutputStream (s.getOutputStream ());
			if (!"GET".equals (request[0]))
			{
				out.write (header ("501 Not Implemented", "text/plain", 0));
			}
			else if (!found)
			{
				out.write (header ("404 Not Found", "text/plain", 0));
			}
			else
			{
				// The status page is a fixed file here, so its figures never change between
				// requests, whereas a Shoutcast server builds 7.html from its current stream
				// state.
				out.write (header ("200 OK", contentType (file.getName ()), file.length ()));
				Files.copy (file.toPath (), out);
			}
			out.flush ();
		}
		catch (IOException e)
		{
			// The client went away.
		}
	}

	private static byte[] header (String status, String type, long length)
	{
		return ("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n")
				.getBytes (StandardCharsets.ISO_8859_1);
	}

	private static String contentType (String name)
	{
		String extension = name.substring (name.lastIndexOf ('.') + 1).toLowerCase (Locale.ROOT);
		switch (extension)
		{
			case "wav":
				return "audio/wav";
			case "mp3":
				return "audio/mpeg";
			case "ogg":
				return "audio/ogg";
			case "html":
				return "text/html";
			default:
				return "application/octet-stream";
		}
	}

	/** Runs by hand: java ... AudioHostStandIn FOLDER [PORT]; prints the base URL and serves until killed. */
	public static void main (String[] args) throws Exception
	{
		AudioHostStandIn host = start (new File (args[0]), args.length > 1 ? Integer.parseInt (args[1]) : 0);
		System.out.println ("http://" + InetAddress.getLoopbackAddress ().getHostAddress () + ":" + host.port () + "/");
		host.acceptor.join ();
	}
}
