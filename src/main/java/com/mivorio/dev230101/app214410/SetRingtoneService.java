/*
 * Handles each request on IntentService's single worker thread, one intent at a time. The track's
 * sound is copied into the public Ringtones, Notifications or Alarms folder chosen by the type,
 * then inserted into MediaStore with that type's flag. The returned Uri becomes the system
 * default. Any exception on the way becomes an ERROR broadcast carrying its text, so exactly one
 * local broadcast goes out per intent.
 */
package com.mivorio.dev230101.app214410;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone, notification or alarm sound: copies its sound file
 * (an asset or a remote file) into the shared folder for that type, registers it with MediaStore
 * and sets it as the default, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev230101.app214410.SetRingtoneService.";

	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";           // the AudioItem to set.
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";       // the playlist's assets folder.
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";     // a RingtoneManager.TYPE_xxx.
	public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";       // the MediaStore Uri set.
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService ()
	{
		super ("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		Intent result = new Intent ();
		// LocalBroadcastManager matches categories as IntentFilter does, so a receiver's filter
		// must list CATEGORY_DEFAULT to get these results.
		result.addCategory (Intent.CATEGORY_DEFAULT);
		try
		{
			AudioItem item = intent.getParcelableExtra (EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra (EXTRA_AUDIO_FOLDER);
			// A missing type gives 0, which is none of the RingtoneManager types, so directory
			// throws and an ERROR broadcast follows. A missing item fails at the next line in the
			// same way.
			int type = intent.getIntExtra (EXTRA_RINGTONE_TYPE, 0);

			// Example: a track url "clips/bell.ogg" gives the name "bell.ogg", so the file goes to
			// Ringtones/bell.ogg in shared storage and replaces any file already there.
			String name = Uri.parse (item.url).getLastPathSegment ();
			File file = new File (Environment.getExternalStoragePublicDirectory (directory (type)), name);
			// The mkdirs result is ignored. If the folder can't be made, opening the output in
			// copy fails and reports the error.
			file.getParentFile ().mkdirs ();
			copy (item, folder, file);

			String path = file.getAbsolutePath ();
			ContentValues values = new ContentValues ();
			values.put (MediaStore.MediaColumns.DATA, path);
			values.put (MediaStore.MediaColumns.TITLE, item.title);
			// guessContentTypeFromName returns null for an unknown extension, and the row is then
			// inserted without a MIME type.
			values.put (MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName (name));
			// Exactly one of the three flags is true: the one for the type that passed directory
			// above.
			values.put (MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put (MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put (MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// getContentUriForPath chooses the internal or external audio table from the path.
			Uri uri = getContentResolver ().insert (MediaStore.Audio.Media.getContentUriForPath (path), values);
			if (uri == null)
			{
				throw new IOException ("MediaStore did not register " + path);
			}

			// Changing system settings can throw SecurityException without the needed permission;
			// it is caught and broadcast like any other error.
			RingtoneManager.setActualDefaultRingtoneUri (this, type, uri);

			result.setAction (BROADCAST_RINGTONE_SET);
			result.putExtra (EXTRA_RINGTONE_TYPE, type);
			result.putExtra (EXTRA_RINGTONE_URI, uri);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			result.setAction (BROADCAST_ERROR);
			result.putExtra (EXTRA_ERROR_MESSAGE, e.toString ());
		}
		// Sent after the try on both paths, so the caller always gets exactly one answer.
		LocalBroadcastManager.getInstance (this).sendBroadcast (result);
	}

	private static String directory (int type)
	{
		// Maps the type to its public folder. Any other value throws, which ends in an ERROR
		// broadcast.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException ("Invalid type: " + type);
		}
	}

	// Copies the track's sound: a remote file from its URL, else the asset folder + "/" + url (url alone without a folder).
	private void copy (AudioItem item, String folder, File file) throws IOException
	{
		// Both streams close whether the copy ends or fails. A failed read or write throws before
		// anything reaches MediaStore.
		try (InputStream in = item.isRemote () ? new URL (item.url).openStream ()
				: getAssets ().open (folder != null && folder.length () > 0 ? folder + "/" + item.url : item.url);
			OutputStream out = new FileOutputStream (file))
		{
			byte[] buffer = new byte[8192];
			// Copies until read returns -1 at the end of the stream.
			for (int n; (n = in.read (buffer)) > 0; )
			{
				out.write (buffer, 0, n);
			}
		}
	}
}
