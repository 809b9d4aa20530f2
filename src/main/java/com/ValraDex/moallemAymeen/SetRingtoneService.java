/*
 * onHandleIntent reads the extras and passes them to setSound, which picks the target folder
 * through getDirectoryName, opens the source through openAudio, streams it to disk with copy and
 * then registers the copy. Any IOException on that path ends in ERROR instead of RINGTONE_SET.
 * IntentService handles requests one at a time on a single worker thread, so two requests never
 * write files at once. Results go out only through LocalBroadcastManager, so only receivers in
 * this process see them.
 */
package com.ValraDex.moallemAymeen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an episode the default ringtone, notification or alarm sound. It copies the episode's
 * audio (its cached download, else its asset under the playlist's root folder, else its remote
 * file) into the external Ringtones, Notifications or Alarms folder for RINGTONE_TYPE, adds the
 * copy to the MediaStore, makes it the default sound of that type and broadcasts RINGTONE_SET, or
 * ERROR when it can't. The caller has checked the external storage and the WRITE_SETTINGS and
 * WRITE_EXTERNAL_STORAGE permissions.
 * <p>
 * Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's root folder, may be null),
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra and action names carry the full class name so they don't clash with other components'
	 * keys.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.ValraDex.moallemAymeen.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.ValraDex.moallemAymeen.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.ValraDex.moallemAymeen.SetRingtoneService.ERROR";

	/** The cache index the screens make current in AudioCacheService. */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService ()
	{
		// IntentService gives this name to its worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the request is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Stays false when the item is missing or an IOException is thrown, so ERROR is broadcast
		// in both cases.
		boolean done = false;
		if (item != null)
		{
			try
			{
				done = setSound(item, folder, type);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// Every category on an intent must be in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT to get this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Returns false when the MediaStore takes no entry for the copy.
	 */
	private boolean setSound (AudioItem item, String folder, int type) throws IOException
	{
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
		// The result of mkdirs is ignored; a folder that could not be made shows up when the
		// FileOutputStream fails to open.
		directory.mkdirs();

		// The file takes the uri's last path segment, e.g. ".../ep12.mp3" gives "ep12.mp3"; a uri
		// with no path segment falls back to the title.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null)
			name = item.title;
		// A file with that name is overwritten, so two episodes whose uris end alike share one
		// file.
		File file = new File(directory, name);
		copy(openAudio(item, folder), file);

		String path = file.getAbsolutePath();
		// The type comes from the extension, e.g. "ep12.mp3" gives audio/mpeg; an unknown or
		// missing extension yields null and the default below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));

		ContentValues values = new ContentValues();
		// The absolute path ties the entry to the copied file and is what the delete below matches
		// on.
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Only the flag for the chosen type is true, e.g. TYPE_ALARM sets IS_ALARM and clears the
		// other two.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// An entry left from an earlier copy to the same path is replaced.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// The delete runs before the insert, and finding no matching row is fine.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri soundUri = getContentResolver().insert(table, values);
		// The copied file stays on disk even when no row was inserted.
		if (soundUri == null)
			return false;

		// The new content uri, not the file path, becomes the default sound for the chosen type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	private static String getDirectoryName (int type)
	{
		// Any type other than notification or alarm, including an unexpected value, goes to
		// Ringtones.
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * The cached download when AudioCacheService has one on disk, else the asset (under the
	 * folder when one is set), else the remote file.
	 */
	private InputStream openAudio (AudioItem item, String folder) throws IOException
	{
		// Looked up by the same file name the screens use, so this sees the cache they made
		// current; null when none is loaded.
		AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		if (cache != null && cache.isDownloaded(item.uri))
		{
			File cached = new File(cache.getFilePath(item.uri));
			// The map can report a download whose file is gone, so existence is checked before
			// falling through to the other sources.
			if (cached.exists())
				return new FileInputStream(cached);
		}

		if (item.isAsset())
		{
			// With folder "audio" and uri "ep1.mp3" this opens "audio/ep1.mp3"; a null or empty
			// folder opens the uri as given.
			String assetName = item.uri;
			if (folder != null && folder.length() > 0)
				assetName = folder + "/" + assetName;
			return getAssets().open(assetName);
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		int responseCode = connection.getResponseCode();
		// Codes below 400 are read as audio; 400 and up, e.g. 404, disconnect and throw, which
		// makes the service broadcast ERROR.
		if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
		{
			connection.disconnect();
			throw new IOException("HTTP " + responseCode + " for " + item.uri);
		}
		// The connection stays open until copy closes this stream.
		return connection.getInputStream();
	}

	/**
	 * Copies the stream into the file, replacing it, and closes the stream.
	 */
	private static void copy (InputStream in, File file) throws IOException
	{
		// The nested finally blocks close the output even when a read or write fails, and close
		// the input even when the output could not be opened.
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				// Copies in 8 KiB chunks; read returns -1 only at end of stream, and count can be
				// smaller than the buffer.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
