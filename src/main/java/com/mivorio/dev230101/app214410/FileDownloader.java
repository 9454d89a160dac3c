package com.mivorio.dev230101.app214410;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA_PREFIX = "com.mivorio.dev230101.app214410.extra";

	public static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app214410.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app214410.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app214410.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214410.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app214410.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_CANCEL = "com.mivorio.dev230101.app214410.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + ".FROM_URI";                                 // the URI of the file to download.
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + ".TO_PATH";                                   // the path where the file will be saved.
	public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + ".ACCEPT_HEADER";                       // the value of the Accept header for the HTTP request.
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + ".UNACCEPTABLE_MIME_TYPES";   // a list of mime types that we don't accept files for.
	public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + ".TIMESTAMP";                               // the timestamp associated with the intent.

	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + ".OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + ".ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + ".PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + ".TOTAL_BYTES";

	LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes these while onStartCommand reads or sets them on
	 * the main thread.
	 */
	private volatile String url = null;
	private volatile boolean cancelled = false;
	// Set once onStartCommand has broadcast the cancel, so it is not broadcast again.
	private volatile boolean cancelReported = false;
	volatile ProgressListener progressListener = null;
	private volatile long timestamp = 0;

	public FileDownloader ()
	{
		super ("FileDownloader");
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();

		// Obtain an instance of the local broadcast manager.
		broadcaster = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy ()
	{
		// Stop the download.
		cancelled = true;
		// The listener's flag is set too, because onProgress hands it back to the downloader.
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}

		super.onDestroy ();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Cancel requests are checked here on the main thread, because onHandleIntent is busy with
		// the current download and would only reach them afterwards.
		if (intent != null)
		{
			String action = intent.getAction ();
			if (action != null && action.equals (ACTION_CANCEL))
			{
				String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
				long intentTimestamp = intent.getLongExtra (EXTRA_TIMESTAMP, 0L);
				// A missing timestamp (0) on either side always matches. Otherwise a cancel older
				// than the running request is ignored: with 500 running, a cancel stamped 400 is
				// ignored and one stamped 600 applies.
				boolean timestampMatches = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
				// A null URI cancels whatever is running and an empty URI never matches. Any other
				// URI must equal the URL being downloaded.
				if (fromUri == null || (fromUri.length () > 0 && fromUri.equals (url) && timestampMatches))
				{
					cancelled = true;
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}

					// Reports the last URL handled, which is null if no download has started yet.
					sendCancelled (url, intent);
					cancelReported = true;
				}
			}
		}

		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		// A cancel was handled in onStartCommand and is no download request.
		if (ACTION_CANCEL.equals (intent.getAction ()))
		{
			return;
		}
		// Each request starts uncancelled: a cancel stops only the download that it matched.
		cancelled = false;
		cancelReported = false;
		// Get the intent parameters.
		url = intent.getStringExtra (EXTRA_FROM_URI);
		timestamp = intent.getLongExtra (EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra (EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra (EXTRA_ACCEPT_HEADER);
		ArrayList<String> mimeTypes = intent.getStringArrayListExtra (EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra (EXTRA_OVERWRITE, true);

		// We can't perform the download without a URL and a destination path.
		if (url == null || toPath == null)
		{
			sendError (url, getString (R.string.error_invalid_parameters), intent);
			return;
		}

		// Download the file.
		File destinationFile = download (url, toPath, acceptHeader, mimeTypes, overwrite, intent);

		// Check for cancellation, which is broadcast here unless onStartCommand has done it.
		if (cancelled)
		{
			if (!cancelReported)
			{
				sendCancelled (url, intent);
			}
			return;
		}

		// A null result means download has already broadcast an error.
		if (destinationFile != null)
		{
			// Note that the file has been downloaded.
			sendDownloaded (url, destinationFile.getAbsolutePath (), intent);
		}
	}

	/**
	 * Every broadcast starts from a copy of the request's extras and sets its own values
	 * afterwards, so they replace any copied ones.
	 */
	private void sendDownloaded (String fromUri, String toPath, Intent intent)
	{
		Intent downloadedIntent = new Intent ();
		downloadedIntent.setAction (BROADCAST_DOWNLOADED);
		downloadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			downloadedIntent.putExtras (intent.getExtras ());
		}
		downloadedIntent.putExtra (EXTRA_FROM_URI, fromUri);
		// This is the resolved file path, which differs from the requested one when a directory
		// was given.
		downloadedIntent.putExtra (EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast (downloadedIntent);
	}

	private void sendCancelled (String fromUri, Intent intent)
	{
		Intent cancelledIntent = new Intent ();
		cancelledIntent.setAction (BROADCAST_CANCELLED);
		cancelledIntent.addCategory (Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras () != null)
		{
			cancelledIntent.putExtras (intent.getExtras ());
		}
		cancelledIntent.putExtra (EXTRA_FROM_URI, fromUri);
		broadcaster.sendBroadcast (cancelledIntent);
	}

	private void sendError (String fromUri, String errorMessage, Intent intent)
	{
		Intent errorIntent = new Intent ();
		errorIntent.setAction (BROADCAST_ERROR);
		errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras () != null)
		{
			errorIntent.putExtras (intent.getExtras ());
		}
		errorIntent.putExtra (EXTRA_FROM_URI, fromUri);
		errorIntent.putExtra (EXTRA_ERROR_MESSAGE, errorMessage);
		broadcaster.sendBroadcast (errorIntent);
	}

	@Nullable
	private File download (@Nullable String fromUri, @Nullable String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
	{
		// Validate that we have the required parameters.
		//noinspection SpellCheckingInspection
		if (fromUri == null || toPath == null)
		{
			return null;
		}

		// With overwrite off and an existing file, that file is returned untouched. The caller
		// then reports it as downloaded, with no DOWNLOADING or progress broadcast.
		File destinationFile = new File (toPath);

		// If toPath is a directory, we need a filename.
		if (destinationFile.isDirectory ())
		{
			String filename = URLUtil.guessFileName (fromUri, null, null);
			if (filename == null)
			{
				throw new IllegalArgumentException (getString (R.string.unable_to_determine_filename));
			}
			destinationFile = new File (destinationFile, filename);
		}

		// If we're not meant to overwrite the destination file, and it already exists, then we're done.
		if (!overwrite && destinationFile.exists ())
		{
			// The destination file already exists. We're done.
			return destinationFile;
		}

		// Hold a Wifi lock so that the Wifi interface stays on during the download.
		WifiManager wifiManager = (WifiManager) getApplicationContext ().getSystemService (Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock (WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try
		{
			if (wifiLock != null)
			{
				// The lock is not reference counted, so one release in the finally block frees it.
				// isHeld there skips the release when acquire failed.
				wifiLock.setReferenceCounted (false);

				try
				{
					// If we acquire the lock, it is released in the "finally" block.
					wifiLock.acquire ();
				}
				catch (UnsupportedOperationException wifiException)
				{
					// If we can't get the Wifi Lock, then we'll attempt the download anyway.
					wifiException.printStackTrace ();
				}
			}

			// Set up the download parameters and begin.
			String downloadPath = destinationFile.getAbsolutePath ();

			// Note that the file is being downloaded.
			Intent downloadingIntent = new Intent ();
			downloadingIntent.setAction (BROADCAST_DOWNLOADING);
			downloadingIntent.addCategory (Intent.CATEGORY_DEFAULT);
			if (intent != null)
			{
				downloadingIntent.putExtras (intent.getExtras ());
			}
			downloadingIntent.putExtra (EXTRA_FROM_URI, fromUri);
			downloadingIntent.putExtra (EXTRA_TO_PATH, downloadPath);
			broadcaster.sendBroadcast (downloadingIntent);

			// Assigned before the download starts so that a cancel arriving now can flag it. It
			// gets its own copy of the request intent.
			progressListener = new ProgressListener (fromUri, new Intent (intent));
			progressListener.cancelled = cancelled;

			//noinspection SpellCheckingInspection
			HttpDownloader.download (fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);

			// Return the result
			return destinationFile;
		}
		catch (IOException e)
		{
			e.printStackTrace ();
			sendError (fromUri, e.getMessage (), intent);
			return null;
		}
		finally
		{
			// Release the wifilock now. The download operation is complete.
			if (wifiLock != null && wifiLock.isHeld ())
			{
				wifiLock.release ();
			}
		}
	}

	/**
	 * Relays download progress as broadcasts and returns the cancel flag from onProgress.
	 */
	final class ProgressListener implements HttpDownloader.DownloadListener
	{
		private long totalBytes;
		private String url;
		private Intent originalIntent;
		volatile boolean cancelled = false;

		ProgressListener (String url, Intent originalIntent)
		{
			this.url = url;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes (long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		/**
		 * A 100 MB total gives 5 MB. A 10 MB total, or a total of 0 before setTotalBytes, gives
		 * the 2 MB floor. Above about 43 GB the int cast clamps at Integer.MAX_VALUE.
		 */
		@Override
		public final int getBufferSize ()
		{
			// 5% of the total size, but at least 2 MB.
			return Math.max ((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress (long bytesDownloaded)
		{
			if (!cancelled)
			{
				// Send a progress update intent.
				Intent progressIntent = new Intent ();
				progressIntent.setAction (BROADCAST_PROGRESS);
				progressIntent.addCategory (Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
				{
					progressIntent.putExtras (originalIntent.getExtras ());
				}
				progressIntent.putExtra (EXTRA_FROM_URI, url);
				progressIntent.putExtra (EXTRA_PROGRESS_BYTES, bytesDownloaded);
				progressIntent.putExtra (EXTRA_TOTAL_BYTES, totalBytes);
				broadcaster.sendBroadcast (progressIntent);
			}

			return cancelled;
		}
	}
}
