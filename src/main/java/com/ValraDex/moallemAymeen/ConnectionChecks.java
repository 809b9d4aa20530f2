/*
 * Answers yes/no questions from a single static application context: network connectivity through
 * ConnectivityManager, readability of the cache directory from getCacheDir, and canAutoDownload,
 * which follows connectivity. setContext must run first, because each check tests the context for
 * null before using it.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static checks the audio cache makes before it downloads or trusts its files. The checks take no
 * Context: AudioCacheService hands the application context to setContext when it is created, so
 * the context is known before any download, delete or cache sync needs it. Until then every check
 * answers false.
 */
final class ConnectionChecks
{
	private static Context appContext;

	private ConnectionChecks()
	{
	}

	/**
	 * Keeps the application context of the given context for the checks and for
	 * AudioCacheMap.getDirectory.
	 */
	static void setContext(Context context)
	{
		// The application context is kept instead of the given one, so this static field never
		// holds an activity alive.
		appContext = context.getApplicationContext();
	}

	/**
	 * The application context, or null before AudioCacheService was created.
	 */
	static Context getContext()
	{
		return appContext;
	}

	/**
	 * True when the active network is connected.
	 */
	static boolean isConnected()
	{
		boolean result = false;

		if (appContext != null)
		{
			ConnectivityManager manager =
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (manager != null)
			{
				NetworkInfo info = manager.getActiveNetworkInfo();

				// No active network gives null and counts as not connected; a network that exists
				// but is still connecting also gives false.
				result = (info != null) && info.isConnected();
			}
		}

		return result;
	}

	/**
	 * True when the storage that holds the cache directory (the app's cache storage) can be read.
	 * When it is false, the screens' cache syncs clear every downloaded flag.
	 */
	static boolean isStorageReadable()
	{
		return (appContext != null) && appContext.getCacheDir().canRead();
	}

	/**
	 * True when QUEUED entries may be downloaded now, that is while connected.
	 */
	static boolean canAutoDownload()
	{
		return isConnected();
	}
}
