/*
 * Handles SET_DOWNLOADED intents one at a time on the worker thread, after going to the
 * foreground. setDownloaded uses the live map from AudioCacheService's registry if there is one,
 * otherwise reads the index file with the loader's readCache, and writes the result with the
 * saver's writeCache, so all three services share one file format. The result broadcast carries
 * the autoplay extras only on success, so a receiver can start playback once the file has been
 * recorded.
 */
package com.ValraDex.moallemAymeen;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not AudioCacheService's current one:
 * the file that was current when the download was queued.
 *
 * Started with startForegroundService and the action SET_DOWNLOADED, the extras of the
 * downloader's DOWNLOADED broadcast, AUDIO_CACHE_FILENAME (the index file), KEY (the URI) and PATH
 * (the downloaded file). The entry is marked downloaded in the map registered under that name, or
 * else in the file's contents (a new map when there is no file), and the map is written back to
 * the file. Then one of the local broadcasts SAVED (with PATH, AUTOPLAY and AUTOPLAY_INTENT
 * echoed), CANCELLED (the service was destroyed before the update) or ERROR goes out, each with
 * KEY and AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED =
		"com.ValraDex.moallemAymeen.AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * The same extra names are used in the request and in the reply.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME =
		"com.ValraDex.moallemAymeen.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY =
		"com.ValraDex.moallemAymeen.extra.KEY";
	private static final String EXTRA_PATH =
		"com.ValraDex.moallemAymeen.extra.PATH";
	private static final String EXTRA_AUTOPLAY =
		"com.ValraDex.moallemAymeen.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT =
		"com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT";

	private static final String BROADCAST_PREFIX =
		"com.ValraDex.moallemAymeen.AudioCacheUpdater.broadcast.";

	/**
	 * Id of this service's foreground notification; R.id values never take it.
	 */
	private static final int NOTIFICATION_ID = 2;

	/**
	 * Set by onDestroy; an update that has not started yet is reported as CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Goes to the foreground at once, as a service started with startForegroundService must. The
	 * notification uses AudioCacheService's "audio_cache" channel, which that service creates
	 * before it starts this one.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Titled with the downloading status text; id 2 keeps it apart from the saver's
		// notification.
		AudioCacheSaver.goForeground(this, NOTIFICATION_ID, R.string.status_downloading);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is ignored and sends no broadcast.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			String key = intent.getStringExtra(EXTRA_KEY);
			String path = intent.getStringExtra(EXTRA_PATH);
			String result;

			// Checked only before the update; once the update has started it runs to the end.
			if (cancelled)
				result = "CANCELLED";
			else
			{
				try
				{
					setDownloaded(filename, key, path);
					result = "SAVED";
				}
				catch (IOException | JSONException | IllegalArgumentException e)
				{
					// Covers an unknown stored state in readCache as well as a write that could
					// not replace the index file.
					result = "ERROR";
				}
			}

			Intent msg = new Intent(BROADCAST_PREFIX + result);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(EXTRA_KEY, key);
			msg.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);

			// The path and autoplay data go out only on success, so a receiver never autoplays a
			// file that was not recorded.
			if ("SAVED".equals(result))
			{
				msg.putExtra(EXTRA_PATH, path);
				// False when the request had no AUTOPLAY extra.
				msg.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));

				PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
				// Left out when absent, so the reply carries no null extra.
				if (autoplayIntent != null)
					msg.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}

			LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
		}
	}

	// Marks the URI's entry as downloaded into the file at path, and saves the index file.
	private void setDownloaded(String filename, String key, String path)
		throws IOException, JSONException
	{
		// The registered map is changed in place, so any listeners set on it see the updates.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);

		if (map == null)
		{
			try
			{
				map = AudioCacheLoader.readCache(this, filename);
			}
			catch (FileNotFoundException e)
			{
				// A missing index file starts an empty map that will hold only this entry.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
		}

		// Only the name is kept, for example "3f2a.mp3" from a path ending in audio/3f2a.mp3;
		// getFilePath later rebuilds the path in the cache directory.
		map.setFileName(key, new File(path).getName());
		map.setDownloaded(key, true);
		// The file name and the flag are set first, each with its own report, so a listener that
		// reacts to this final DOWNLOADED report finds both already in place.
		map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

		// Written back even when the map came from the registry, so the file matches the map.
		AudioCacheSaver.writeCache(this, filename, map);
	}
}
