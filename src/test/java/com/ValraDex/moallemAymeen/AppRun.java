/*
 * Runs the app so that its screens and services behave as on a device. Each AppRun clears static
 * state left by earlier runs, registers binders for the player and cache services, and creates
 * each service once through service(). Tests start services with the app's startService and then
 * call pump() or await(), which hand the queued start commands to those same instances and advance
 * the main looper. The podcast host is static and lives for the whole JVM; serveFrom changes the
 * files it serves.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import podcasthost.PodcastHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as the platform would: the stand-in podcast host serves the feeds,
 * started services are created once and get their start commands, bound services hand out their
 * binders, and MediaPlayer is told each data source's length so that it can play.
 */
final class AppRun
{
	/**
	 * Read from a system property so a run can choose the port; every test URL is built from it.
	 */
	static final int PORT = Integer.getInteger("podcasthost.port", 8765);

	/**
	 * Shared by every AppRun in the JVM, so only the first constructor call starts it.
	 */
	private static PodcastHost host;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Shared by all services, so start ids keep rising across the whole run.
	 */
	private int startId;

	/**
	 * Starts the app as in a new process: no screen or service of an earlier run hears this run's
	 * broadcasts, the audio cache's static registry is empty, and the services are created anew.
	 */
	AppRun() throws IOException, ReflectiveOperationException
	{
		// Clearing the singleton makes the next getInstance build a new manager, so receivers
		// registered in earlier tests are dropped along with the old one.
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheMaps");
		if (host == null)
		{
			host = PodcastHost.start(PORT, new File(System.getProperty("podcasthost.root", "stubs/podcasthost/www")));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> host.stop()));
		}
		// Robolectric's MediaPlayer needs media info to prepare a source; here every source gets a
		// 60000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bindable(AudioService.class, "com.ValraDex.moallemAymeen.audio.action.START", "com.ValraDex.moallemAymeen.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.ValraDex.moallemAymeen.AudioCache.action.START");
	}

	/**
	 * Ties each action's intent to the one shared service instance, so bindService with a matching
	 * intent gets the binder that onBind returned for that action.
	 */
	private void bindable(Class<? extends Service> cls, String... actions)
	{
		Service service = service(cls);
		for (String action : actions)
		{
			Intent intent = new Intent(action, null, app, cls);
			IBinder binder = service.onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
		}
	}

	/** The running instance of a service, created on first use as the platform does. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		Service service = services.get(cls);
		if (service == null)
		{
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Hands each started service its start command, then runs what waits on the main thread. */
	void pump()
	{
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		// Drains the queue completely, so a command that starts another service is also delivered
		// within the same pump.
		while ((intent = shadowApp.getNextStartedService()) != null)
		{
			try
			{
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Uses the instance from service(), so the command reaches the same object that
				// tests inspect and bind to.
				service(cls).onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
		}
		// A little time passes, as it would: the cache tells unsaved changes by their time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Pumps until the condition holds; false if it still doesn't after the time-out. */
	boolean await(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			pump();
			if (condition.getAsBoolean())
			{
				return true;
			}
			// Checked after the condition, so a condition that holds on the last pump still counts
			// as met.
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			// Gives background work such as downloads time to progress between pumps.
			Thread.sleep(20);
		}
	}

	/**
	 * Restarts the podcast host on its port, serving the files under root; null serves the podcast
	 * data again. Under an empty folder every feed and episode answers 404.
	 */
	static void serveFrom(File root) throws IOException
	{
		// Stopped first because the new host takes the same port.
		host.stop();
		host = PodcastHost.start(PORT, (root != null) ? root : new File(System.getProperty("podcasthost.root", "stubs/podcasthost/www")));
	}

	private static void clearStatic(Class<?> cls, String name) throws ReflectiveOperationException
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** The episode list of a podcast screen. */
	static RecyclerView list(Activity activity)
	{
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** Pumps until the screen's list shows rows. */
	boolean awaitRows(Activity activity) throws InterruptedException
	{
		return await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() > 0, 10000);
	}
}
