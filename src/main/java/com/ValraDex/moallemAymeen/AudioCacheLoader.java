/*
 * Handles load requests on the IntentService worker thread, one at a time in arrival order: it
 * reads the file, decides the result, then broadcasts it locally. The map reaches
 * AudioCacheService through the static registry and not through the broadcast, which carries only
 * the file name and the echoed merge flag. onDestroy sets the cancelled flag on the main thread,
 * and the worker checks it once, after reading.
 */
package com.ValraDex.moallemAymeen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Loads a cache index file of the app's files directory for AudioCacheService.
 *
 * Started with the FILENAME extra, and MERGE_AND_DELETE=true when the service merges the file
 * into its current cache. The file is read into a new AudioCacheMap, which is registered with
 * AudioCacheService.registerCache under the file name before LOADED is broadcast; the service takes
 * the map from there. Then one of the local broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the
 * service was destroyed during the load) or ERROR goes out, each with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * The same extra keys are used in the request and in the reply that echoes them.
	 */
	private static final String EXTRA_FILENAME =
		"com.ValraDex.moallemAymeen.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE =
		"com.ValraDex.moallemAymeen.extra.MERGE_AND_DELETE";

	/**
	 * Each result is appended to this prefix to form the broadcast action, for example the prefix
	 * plus "LOADED".
	 */
	private static final String BROADCAST_PREFIX =
		"com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.";

	/**
	 * Set by onDestroy; a load that finishes after it is reported as CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy; the field is volatile so the worker thread sees the change.
		cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// False when the extra is missing. The flag is only echoed and not acted on here.
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		String result;

		try
		{
			AudioCacheMap map = readCache(this, filename);

			// Checked after the read, so a cancelled load still reads the file but never registers
			// the map.
			if (cancelled)
				result = "CANCELLED";
			else
			{
				// The service finds the loaded map only through the registry
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			// A malformed JSON array and an unknown state name both end as ERROR; other runtime
			// exceptions are not caught here.
			result = "ERROR";
		}

		Intent msg = new Intent(BROADCAST_PREFIX + result);
		// A receiver's filter must list CATEGORY_DEFAULT, because a filter without it does not
		// match an intent that carries it.
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		msg.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);

		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	/**
	 * Reads the named cache index file of the app's files directory into a new map with the
	 * default capacity and no listeners.
	 *
	 * @throws FileNotFoundException when there is no such file
	 * @throws IllegalArgumentException when the file names a state CacheState does not know
	 */
	static AudioCacheMap readCache(Context context, String filename)
		throws IOException, JSONException
	{
		StringBuilder text = new StringBuilder();
		// openFileInput throws FileNotFoundException for a missing file, which onHandleIntent
		// reports as FILE_NOT_FOUND.
		Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");

		try
		{
			char[] buffer = new char[4096];
			int count;

			// read returns -1 at the end of the stream, which ends the loop.
			while ((count = reader.read(buffer)) >= 0)
				text.append(buffer, 0, count);
		}
		finally
		{
			// Closed even when a read fails, before the exception reaches onHandleIntent.
			reader.close();
		}

		// The map starts with no delete or status listener. If the file holds more entries than
		// the capacity, the evicted entries' files are still deleted, but nothing is reported.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		// An empty file makes the JSONArray constructor throw JSONException, which is reported as
		// ERROR.
		map.readJSON(new JSONArray(text.toString()));

		return map;
	}
}
