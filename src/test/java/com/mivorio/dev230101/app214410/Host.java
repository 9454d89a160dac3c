/*
 * Each test class builds one Host per test instance, and the constructor resets process-wide
 * static state before anything else runs. Service controllers live in one map keyed by class:
 * service() creates a service lazily, bindable() reuses that same instance for bind requests, and
 * deliver() reuses it for start requests. So the bound and the started service are always one
 * object. settle() alternates between idling the main looper and handing each pending start intent
 * to deliver(), until neither produces more work.
 */
package com.mivorio.dev230101.app214410;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of a run under Robolectric, done as Android does it: media info for every data
 * source, storage mounted, the services that the screen binds handed to its connections, and each
 * started service created when first started, given its intent, and destroyed once it stops itself.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication ();
	/**
	 * Holds one controller per service class; an entry is removed only when an IntentService stops
	 * itself, so its next start builds a new instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<> ();
	/**
	 * One counter shared by all services, pre-incremented on each delivery, so the first delivered
	 * intent gets start id 1.
	 */
	private int startId;

	Host ()
	{
		// Each run starts as a new process: no static state is left from an earlier one.
		ReflectionHelpers.setStaticField (LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField (AudioCacheService.class, "cacheMaps", null);
		Audio20779_PlaylistManager.setCurrentPlaylist (null);
		ReflectionHelpers.<Map<?, ?>>getStaticField (AudioService.class, "playlists").clear ();
		// Every data source reports a duration of 1000 ms and no preparation delay, so a prepare
		// completes as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (1000, 0));
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
		// These calls create the services, so they come after the static resets above and onCreate
		// sees the cleared state.
		bindable (SoundboardService.class, "com.mivorio.dev230101.app214410.soundboard.action.START");
		bindable (AudioCacheService.class, "com.mivorio.dev230101.app214410.AudioCache.action.START");
	}

	<T extends Service> T service (Class<T> serviceClass)
	{
		ServiceController<? extends Service> controller = services.get (serviceClass);
		if (controller == null)
		{
			// Only create() is run here; onStartCommand and onBind are called separately by the
			// callers.
			controller = Robolectric.buildService (serviceClass).create ();
			services.put (serviceClass, controller);
		}
		return serviceClass.cast (controller.get ());
	}

	private void bindable (Class<? extends Service> serviceClass, String action)
	{
		// A bind request from the screen receives this binder only if its intent carries this
		// action and this component.
		Intent intent = new Intent (action, null, app, serviceClass);
		shadowOf (app).setComponentNameAndServiceForBindServiceForIntent (intent, new ComponentName (app, serviceClass),
				service (serviceClass).onBind (intent));
	}

	// Runs the main looper and every service started meanwhile until nothing is left to do.
	void settle ()
	{
		for (;;)
		{
			// The main looper is idled first, because work posted there is often what starts the
			// next service.
			shadowOf (Looper.getMainLooper ()).idle ();
			Intent intent = shadowOf (app).getNextStartedService ();
			if (intent == null)
			{
				return;
			}
			deliver (intent);
		}
	}

	void deliver (Intent intent)
	{
		Class<?> serviceClass;
		try
		{
			// Only explicit intents can be routed: an intent without a component fails here.
			serviceClass = Class.forName (intent.getComponent ().getClassName ());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException (e);
		}
		Service service = service (serviceClass.asSubclass (Service.class));
		service.onStartCommand (intent, 0, ++startId);
		if (service instanceof IntentService)
		{
			// An IntentService handles its intent on its own worker looper, which idling the main
			// looper does not run. Idling that looper here means onHandleIntent has finished by
			// the time deliver returns.
			Looper looper = ReflectionHelpers.getField (service, "mServiceLooper");
			shadowOf (looper).idle ();
			// Once the service has stopped itself, its controller is dropped and destroyed, so a
			// later start runs onCreate again on a new instance.
			if (shadowOf (service).isStoppedBySelf ())
			{
				services.remove (serviceClass).destroy ();
			}
		}
	}
}
