/*
 * Drives the screen's "set as sound" context-menu actions from start to finish. Each test opens
 * the screen through Host, picks a group and a track, and then settles, so SetRingtoneService
 * runs. Its local broadcasts are collected in results, and the assertions read either those
 * broadcasts or the defaults RingtoneManager now reports. The tests cover copying the asset to
 * public storage, the error broadcast, the write-settings prompt, the storage permission request
 * with and without a rationale, and the cases refused with a toast.
 */
package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Host host = new Host ();
	// What SetRingtoneService broadcast.
	private final List<Intent> results = new ArrayList<> ();
	private Audio20779 screen;

	@Before
	public void listen ()
	{
		// The receiver is registered on a fresh LocalBroadcastManager instance, which is the one
		// the service will also get.
		ReflectionHelpers.setStaticField (LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter (SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction (SetRingtoneService.BROADCAST_ERROR);
		// Every category of a broadcast must appear in the filter, so the default category is
		// added here to match broadcasts that carry it.
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (host.app).registerReceiver (new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				results.add (intent);
			}
		}, filter);
		// Storage is granted by default; a test that wants it missing calls denyPermissions before
		// open().
		shadowOf (host.app).grantPermissions (STORAGE);
	}

	private void open ()
	{
		Audio20779_PlaylistManager.setCurrentPlaylist (null);
		// setup() runs the activity through to visible, and settle then runs the services the
		// screen started, such as playlist loading, so the list is populated.
		screen = Robolectric.buildActivity (Audio20779.class).setup ().get ();
		host.settle ();
	}

	// The user picks a context-menu item: group 1 ringtone, 2 notification, 3 alarm; item id = track.
	private void select (int group, int track)
	{
		// The item id is the track position and the group selects the sound type, which is how the
		// screen reads a context-menu choice.
		RoboMenuItem item = new RoboMenuItem (track);
		item.setGroupId (group);
		screen.onContextItemSelected (item);
		host.settle ();
	}

	private void writeSettings (int mode)
	{
		// Sets the app-op behind the write-settings check for this app's uid and package:
		// MODE_ERRORED refuses the check and MODE_ALLOWED passes it.
		shadowOf ((AppOpsManager) host.app.getSystemService (Context.APP_OPS_SERVICE))
				.setMode (AppOpsManager.OP_WRITE_SETTINGS, Process.myUid (), host.app.getPackageName (), mode);
	}

	private void click (int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog ()).getButton (button).performClick ();
		host.settle ();
	}

	// The user answers the system's permission request as Android returns it.
	private void answer (int grant)
	{
		ShadowActivity activity = shadowOf (screen);
		// Replies to the pending permission request with parallel name and result arrays, each
		// holding one entry, in the shape the platform returns to onRequestPermissionsResult.
		activity.receiveResult (activity.getNextStartedActivityForResult ().intent, Activity.RESULT_OK, new Intent ()
				.putExtra (PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
				.putExtra (PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant }));
		host.settle ();
	}

	private void assertSet (int type)
	{
		// Only the last broadcast is checked, so earlier ones in the same test don't matter here.
		Intent set = results.get (results.size () - 1);
		assertEquals (SetRingtoneService.BROADCAST_RINGTONE_SET, set.getAction ());
		// The URI the service broadcast must be exactly what RingtoneManager now reports as the
		// default for that type.
		assertEquals (set.getParcelableExtra (SetRingtoneService.EXTRA_RINGTONE_URI), RingtoneManager.getActualDefaultRingtoneUri (host.app, type));
	}

	@Test
	public void eachSoundTypeCopiesTrackToSharedStorageMakesItDefaultAndBroadcasts () throws Exception
	{
		open ();
		// Both arrays are indexed by group - 1: group 1 maps to the Ringtones folder and
		// TYPE_RINGTONE, group 3 to the Alarms folder and TYPE_ALARM.
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Track 1 of the default list is the chime asset, so the copied file must have the asset's
		// exact length.
		long size = host.app.getAssets ().openFd ("sounds/chime.wav").getLength ();
		for (int group = 1; group <= 3; group++)
		{
			select (group, 1);
			assertEquals (size, new File (Environment.getExternalStoragePublicDirectory (folders[group - 1]), "chime.wav").length ());
			// Each group adds exactly one broadcast, so after group n there are n results.
			assertEquals (group, results.size ());
			assertSet (types[group - 1]);
		}
	}

	@Test
	public void failureBroadcastsErrorWithMessage () throws Exception
	{
		// A fresh stored playlist whose only track names an asset that does not exist, so the copy
		// fails.
		StoredPlaylistTest.store (host.app, 0, "missing.wav", "Missing", "FILE");
		open ();
		select (2, 0);
		assertEquals (SetRingtoneService.BROADCAST_ERROR, results.get (0).getAction ());
		assertTrue (results.get (0).getStringExtra (SetRingtoneService.EXTRA_ERROR_MESSAGE).contains ("missing.wav"));
		// After the failure, the notification default is still unset.
		assertNull (RingtoneManager.getActualDefaultRingtoneUri (host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void withoutWriteSettingsGrantPromptOpensSystemScreenAndGoesOnOnlyOnceGranted ()
	{
		// With the app-op refused, the screen asks for write-settings access before it starts the
		// service.
		writeSettings (AppOpsManager.MODE_ERRORED);
		open ();
		ShadowActivity activity = shadowOf (screen);
		select (3, 0);
		click (DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult opened = activity.getNextStartedActivityForResult ();
		assertEquals (Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction ());
		assertEquals ("package:" + host.app.getPackageName (), opened.intent.getDataString ());
		assertEquals (50, opened.requestCode);
		// A cancelled result from the system screen ends the request without any broadcast.
		activity.receiveResult (opened.intent, Activity.RESULT_CANCELED, null);
		host.settle ();
		assertTrue (results.isEmpty ());

		select (3, 0);
		click (DialogInterface.BUTTON_POSITIVE);
		// Access is granted before the result comes back, and a result that passes the check lets
		// the same request go on.
		writeSettings (AppOpsManager.MODE_ALLOWED);
		activity.receiveResult (activity.getNextStartedActivityForResult ().intent, Activity.RESULT_OK, null);
		host.settle ();
		assertSet (RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void withoutStoragePermissionItIsRequestedAndRequestGoesOnOnlyWhenGranted ()
	{
		shadowOf (host.app).denyPermissions (STORAGE);
		open ();
		select (2, 0);
		// The permission request code equals the group of the action that was waiting, here 2 for
		// notification.
		assertEquals (2, shadowOf (screen).getLastRequestedPermission ().requestCode);
		// A denied answer drops the waiting request, so nothing is broadcast.
		answer (PackageManager.PERMISSION_DENIED);
		assertTrue (results.isEmpty ());

		select (2, 0);
		answer (PackageManager.PERMISSION_GRANTED);
		assertSet (RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void rationaleDialogCancelDropsRequestAndOkRequestsPermission ()
	{
		shadowOf (host.app).denyPermissions (STORAGE);
		// With a rationale due, the screen shows a dialog first: the negative button drops the
		// request and the positive one asks for the permission.
		shadowOf (host.app.getPackageManager ()).setShouldShowRequestPermissionRationale (STORAGE, true);
		open ();
		select (3, 1);
		click (DialogInterface.BUTTON_NEGATIVE);
		assertNull (shadowOf (screen).getLastRequestedPermission ());

		select (3, 1);
		click (DialogInterface.BUTTON_POSITIVE);
		assertEquals (3, shadowOf (screen).getLastRequestedPermission ().requestCode);
		answer (PackageManager.PERMISSION_GRANTED);
		assertSet (RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void liveStreamNoTelephonyAndNoStorageAreRefusedWithTheirMessage () throws Exception
	{
		// Two stored tracks: index 0 is a live stream and index 1 is the bell asset.
		StoredPlaylistTest.store (host.app, 0, "http://localhost/live", "Live", "LIVE", "bell.wav", "Bell", "FILE");
		open ();
		select (2, 0);
		// A live stream is refused with a toast that names the sound type.
		assertEquals (screen.getString (R.string.unable_to_set_live_stream, screen.getString (R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast ());

		// Without a phone, only the ringtone action is refused; the notification action on the
		// same track still succeeds.
		shadowOf ((TelephonyManager) screen.getSystemService (Context.TELEPHONY_SERVICE)).setPhoneType (TelephonyManager.PHONE_TYPE_NONE);
		select (1, 1);
		assertEquals (screen.getString (R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast ());
		assertTrue (results.isEmpty ());
		select (2, 1);
		assertSet (RingtoneManager.TYPE_NOTIFICATION);

		// With storage unmounted, the alarm action is refused, and the count stays at the one
		// broadcast from the notification.
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_UNMOUNTED);
		select (3, 1);
		assertEquals (screen.getString (R.string.unable_to_set_no_external_storage, screen.getString (R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast ());
		assertEquals (1, results.size ());
	}
}
