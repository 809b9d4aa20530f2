/*
 * Keeps an access-ordered LinkedHashMap from URI to CacheItem, trimmed to a fixed capacity, and
 * deletes an evicted entry's file through FileDeleteTask. Each setter changes the entry under the
 * map's monitor, remembers the state to report and calls reportChange after releasing the lock, so
 * the status listener never runs while the lock is held. Reads through get and writes through put
 * both count as use and move the entry to the most recent end, which also changes the order
 * writeJSON produces. File paths are derived when asked for, from the entry's file name and the
 * cache directory of the context that ConnectionChecks provides.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contents of one cache index file: URI to CacheItem, least recently used first. When an entry
 * beyond the capacity comes in, the least recently used one is dropped and its downloaded file is
 * deleted, with the result reported to deleteListener. Every change to an entry is reported to
 * statusListener, which AudioCacheService uses to broadcast it and to know that the map needs
 * saving.
 *
 * The map is used from the main thread, from the screens' cache syncs and from the loader and
 * saver threads, so every access to the entries is synchronized. The listeners are called outside
 * the lock.
 *
 * Downloaded files live in the directory getDirectory returns, named by createFileName.
 * AudioCacheLoader and AudioCacheSaver store the map as the JSON array of writeJSON.
 */
public class AudioCacheMap
{
	/**
	 * Reports the deletion of the file of a dropped entry.
	 */
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * A map that stands for "no cache"; AudioCacheService compares against it by identity.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Sub-directory of the app's cache directory that holds the downloaded files.
	 */
	private static final String DIRECTORY_NAME = "audio";

	// Names of the JSON members of one stored entry
	private static final String JSON_URI        = "uri";
	/**
	 * These keys are the stored format shared by the loader, the saver and the updater; renaming
	 * one makes existing index files unreadable by readJSON.
	 */
	private static final String JSON_FILE_NAME  = "fileName";
	private static final String JSON_DOWNLOADED = "downloaded";
	private static final String JSON_PROGRESS   = "progress";
	private static final String JSON_STATE      = "state";

	/**
	 * Public and reassignable. Each call site reads the field once into a local before calling, so
	 * a change made meanwhile affects only later calls.
	 */
	public DeleteListener               deleteListener;
	public AudioCacheApi.StatusListener statusListener;

	/**
	 * 0 for EMPTY, which makes every put evict the new entry at once.
	 */
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;

		// Access order makes the eldest entry the least recently used one
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Called by put after the insert. With capacity 2, a third URI makes the size 3
				// and drops the entry that was least recently read or written.
				boolean remove = (size() > AudioCacheMap.this.capacity);

				if (remove)
					deleteFile(eldest.getKey(), eldest.getValue());

				// Returning true makes LinkedHashMap remove the eldest entry itself; deleteFile
				// only deals with the file.
				return remove;
			}
		};
	}

	/**
	 * Takes in every entry of the other map; an entry of the other map replaces this map's entry
	 * for the same URI.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// A null other is ignored, and merging a map into itself does nothing.
		if ((other != null) && (other != this))
		{
			List<Map.Entry<String, CacheItem>> entries;

			// The entries are copied under other's lock and put under this lock, so both monitors
			// are never held at once and two maps merging into each other cannot deadlock.
			synchronized (other)
			{
				entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
			}

			synchronized (this)
			{
				// Each put may evict entries under this map's capacity. Merged entries are not
				// reported to statusListener, and the CacheItem objects are shared with other, not
				// copied.
				for (Map.Entry<String, CacheItem> entry : entries)
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized boolean containsItem(String uri)
	{
		// containsKey does not count as a use, so the entry keeps its place in the order.
		return items.containsKey(uri);
	}

	/**
	 * The live entry of the URI, or CacheItem.empty() when the URI is unknown.
	 */
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);

		// Nothing is stored for an unknown URI; only the setters create entries.
		if (item == null)
			item = CacheItem.empty();

		return item;
	}

	/**
	 * Sets the state, creating the entry if needed, and always reports it.
	 */
	public void setStatus(String uri, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			// obtainItem may create the entry and, by doing so, evict another one.
			obtainItem(uri).state = status;
		}

		// Reported even when the state did not change, unlike the single-field setters.
		reportChange(uri, status);
	}

	public synchronized CacheItem.CacheState getStatus(String uri)
	{
		CacheItem item = items.get(uri);

		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	public void setDownloaded(String uri, boolean downloaded)
	{
		// null means nothing changed; otherwise it holds the entry's current state for the report.
		CacheItem.CacheState state = null;

		synchronized (this)
		{
			CacheItem item = obtainItem(uri);

			// An unchanged flag sends no report, although obtainItem still creates a missing
			// entry.
			if (item.downloaded != downloaded)
			{
				item.downloaded = downloaded;
				state = item.state;
			}
		}

		if (state != null)
			reportChange(uri, state);
	}

	public synchronized boolean isDownloaded(String uri)
	{
		CacheItem item = items.get(uri);

		return (item != null) && item.downloaded;
	}

	/**
	 * The saved play position in milliseconds, or -1 when none is saved.
	 */
	public synchronized int getProgress(String uri)
	{
		CacheItem item = items.get(uri);

		return (item != null) ? item.progress : -1;
	}

	public void setProgress(String uri, int progress)
	{
		CacheItem.CacheState state = null;

		synchronized (this)
		{
			CacheItem item = obtainItem(uri);

			if (item.progress != progress)
			{
				item.progress = progress;
				state = item.state;
			}
		}

		if (state != null)
			reportChange(uri, state);
	}

	/**
	 * Both fields are written without comparing them, and the change is always reported.
	 */
	public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			CacheItem item = obtainItem(uri);

			item.progress = progress;
			item.state = status;
		}

		reportChange(uri, status);
	}

	/**
	 * The path of a downloaded file, never null. The key is either a URI of this map, which gives
	 * the path of its entry's file ("" while the entry has no file), or a bare file name such as
	 * CacheItem.fileName, which gives that name in the cache directory. A key that is neither
	 * gives "".
	 */
	public String getFilePath(String key)
	{
		// Starts empty, so a null key, or an unknown key that contains a slash, gives "".
		String fileName = "";

		if (key != null)
		{
			synchronized (this)
			{
				CacheItem item = items.get(key);

				if (item != null)
					fileName = item.fileName;
				else
				if (key.indexOf('/') < 0)
					fileName = key;
			}
		}

		return pathOf(fileName);
	}

	/**
	 * The absolute path of the directory that holds the downloaded files: "audio" in the app's
	 * cache directory. "" while ConnectionChecks has no context.
	 */
	public String getDirectory()
	{
		String result = "";
		// Read on every call, so the path follows whatever context ConnectionChecks holds at that
		// moment.
		Context context = ConnectionChecks.getContext();

		if (context != null)
			result = new File(context.getCacheDir(), DIRECTORY_NAME).getAbsolutePath();

		return result;
	}

	/**
	 * The file name a download of the URI gets: its cache key plus the extension of the URI's
	 * file, for example "3f2a….mp3".
	 */
	public String createFileName(String uri)
	{
		// MimeTypeMap takes the extension from the URL's path, for example "mp3" for a URI ending
		// in ep1.mp3, and gives "" when there is none.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);

		if ((extension != null) && (extension.length() > 0))
			return getCacheKey(uri) + "." + extension;

		return getCacheKey(uri);
	}

	public void setFileName(String uri, String fileName)
	{
		CacheItem.CacheState state = null;

		synchronized (this)
		{
			CacheItem item = obtainItem(uri);

			// fileName must not be null, because equals is called on it.
			if (!fileName.equals(item.fileName))
			{
				item.fileName = fileName;
				state = item.state;
			}
		}

		if (state != null)
			reportChange(uri, state);
	}

	/**
	 * A key that stands for the URI and can be used in a file name: the hex MD5 digest of the URI.
	 */
	public String getCacheKey(String uri)
	{
		StringBuilder key = new StringBuilder();

		try
		{
			// MD5 yields 16 bytes, so the key is 32 lowercase hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));

			// b & 0xff turns the signed byte into a value from 0 to 255, and %02x pads it to two
			// digits; for example, 10 gives "0a".
			for (byte b : digest)
				key.append(String.format("%02x", b & 0xff));
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// Used when MD5 or UTF-8 is unavailable: the hex of String.hashCode, which is at most
			// 8 digits.
			key.append(Integer.toHexString(uri.hashCode()));
		}

		return key.toString();
	}

	/**
	 * The entries, least recently used first, as the JSON array that AudioCacheSaver writes.
	 */
	synchronized JSONArray writeJSON() throws JSONException
	{
		JSONArray array = new JSONArray();

		// Iterating entrySet does not change the access order, so the array runs from least to
		// most recently used.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();

			object.put(JSON_URI, entry.getKey());
			object.put(JSON_FILE_NAME, item.fileName);
			object.put(JSON_DOWNLOADED, item.downloaded);
			object.put(JSON_PROGRESS, item.progress);
			// Stored by name; readJSON maps the name back with valueOf.
			object.put(JSON_STATE, item.state.name());

			array.put(object);
		}

		return array;
	}

	/**
	 * Adds the entries of a JSON array written by writeJSON, without reporting them.
	 * IllegalArgumentException: a stored state that CacheState does not know.
	 */
	synchronized void readJSON(JSONArray array) throws JSONException
	{
		// Entries are added in array order, so the last one ends up most recently used and the
		// saved order is restored. If there are too many for the capacity, the earliest ones read
		// are evicted.
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();

			item.fileName = object.getString(JSON_FILE_NAME);
			item.downloaded = object.getBoolean(JSON_DOWNLOADED);
			item.progress = object.getInt(JSON_PROGRESS);
			item.state = CacheItem.CacheState.valueOf(object.getString(JSON_STATE));

			// A URI that appears twice in the array keeps the values of its last occurrence.
			items.put(object.getString(JSON_URI), item);
		}
	}

	// The entry of the URI, created if needed. Callers hold the lock.
	private CacheItem obtainItem(String uri)
	{
		// The get also marks an existing entry as the most recently used.
		CacheItem item = items.get(uri);

		if (item == null)
		{
			item = new CacheItem();
			// put may evict the eldest entry and start deleting its file while the caller still
			// holds the lock.
			items.put(uri, item);
		}

		return item;
	}

	// The path of the named file in the cache directory; "" for no name or no directory.
	private String pathOf(String fileName)
	{
		String result = "";
		String directory = getDirectory();

		// Both parts are needed: for example, with no context the result is "" even for a valid
		// name.
		if ((fileName.length() > 0) && (directory.length() > 0))
			result = new File(directory, fileName).getPath();

		return result;
	}

	private void reportChange(String uri, CacheItem.CacheState state)
	{
		// Copied once, so a reassignment made meanwhile cannot null it between the check and the
		// call.
		AudioCacheApi.StatusListener listener = statusListener;

		if (listener != null)
			listener.onStatusChanged(uri, state);
	}

	// Deletes the file of a dropped entry, if it has one, and reports the result.
	private void deleteFile(final String uri, CacheItem item)
	{
		final String path = pathOf(item.fileName);

		// An entry that never got a file, or whose file is already gone, has nothing to delete and
		// sends no report.
		if ((path.length() > 0) && new File(path).exists())
		{
			// FileDeleteTask gets the path as its argument. The result reaches deleteListener from
			// the callback, and the field is read at that later time.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public void onDeleteFinished(boolean success)
				{
					DeleteListener listener = deleteListener;

					if (listener != null)
						listener.onDeleted(uri, path, success);
				}
			}).execute(path);
		}
	}
}
