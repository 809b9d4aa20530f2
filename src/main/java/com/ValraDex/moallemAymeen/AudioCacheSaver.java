/*
 * Handles saves on the IntentService worker thread: on creation it goes to the foreground, and for
 * each intent it looks up the registered map, decides the result and broadcasts it. The map comes
 * from AudioCacheService's static registry by file name, so it must be registered before this
 * service is started. writeCache and goForeground are static so that AudioCacheUpdater can reuse
 * them for its own write and notification.
 */
package com.ValraDex.moallemAymeen;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a cache index file for AudioCacheService.
 *
 * Started with startForegroundService and the FILENAME extra; the map to save is the one
 * registered under that name (AudioCacheService.getCacheMap). It is written to a temporary file of
 * the app's files directory, which then replaces the named file, so a save cut short leaves the
 * old file whole. Then one of the local broadcasts SAVED, CANCELLED (the service was destroyed
 * before the write) or ERROR (no map registered, or the write failed) goes out with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME =
		"com.ValraDex.moallemAymeen.extra.FILENAME";

	private static final String BROADCAST_PREFIX =
		"com.ValraDex.moallemAymeen.AudioCacheSaver.broadcast.";

	/**
	 * Id of this service's foreground notification; AudioService's is 1, AudioCacheUpdater's 2.
	 */
	private static final int NOTIFICATION_ID = 3;

	/**
	 * Set by onDestroy; a save that has not written yet is reported as CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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

		// Done in onCreate, before any intent is handled, so that the foreground call comes within
		// the platform's time limit after startForegroundService.
		goForeground(this, NOTIFICATION_ID, R.string.app_name);
	}

	/**
	 * Puts a cache service in the foreground with a notification titled titleRes on the
	 * "audio_cache" channel.
	 */
	static void goForeground(Service service, int notificationId, int titleRes)
	{
		// The saver and the updater make the same call; the notification id keeps their
		// notifications apart.
		service.startForeground(notificationId,
			new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(titleRes))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build());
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
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Looked up before the cancel check; null means nothing was registered under the name.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;

		// Checked once, before writing; a destroy during the write does not stop it.
		if (cancelled)
			result = "CANCELLED";
		else
		if (map == null)
			result = "ERROR";
		else
		{
			try
			{
				writeCache(this, filename, map);
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
				result = "ERROR";
			}
		}

		Intent msg = new Intent(BROADCAST_PREFIX + result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);

		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	/**
	 * Writes the map as the named cache index file of the app's files directory, through a
	 * temporary file that then replaces it.
	 */
	static void writeCache(Context context, String filename, AudioCacheMap map)
		throws IOException, JSONException
	{
		// writeJSON builds the whole array while holding the map's lock, so the bytes are a
		// consistent snapshot even if the map changes afterwards.
		byte[] text = map.writeJSON().toString().getBytes("UTF-8");
		// getFileStreamPath gives the file in the app's files directory, the same place that
		// openFileInput reads from.
		File file = context.getFileStreamPath(filename);
		// A temporary file of its own, as the updater may write the same index meanwhile
		File temporary = File.createTempFile(filename, ".tmp", file.getParentFile());
		// Not buffered; the single write sends the whole text at once.
		OutputStream out = new FileOutputStream(temporary);

		try
		{
			out.write(text);
		}
		finally
		{
			// Closed even when the write fails, before the exception reaches the caller.
			out.close();
		}

		// On Android, renameTo performs a rename that replaces an existing target in one step. On
		// failure the temporary file is removed and the old index file stays as it was.
		if (!temporary.renameTo(file))
		{
			temporary.delete();
			throw new IOException("Unable to replace " + file);
		}
	}
}
