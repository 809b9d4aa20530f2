/*
 * Runs SetRingtoneService twice. MediaStoreStandIn is registered under MediaStore.AUTHORITY, so
 * the service's inserts land in its map, and the local podcast host serves the audio. One receiver
 * appends every result action to a shared list, so the first run waits for one entry and the
 * second for two. The second run points the same item at a missing file.
 */
package com.ValraDex.moallemAymeen;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Set as ringtone: SetRingtoneService, started with the intent the podcast screens build
 * for an episode, copies the episode's audio, adds it to the MediaStore and makes it the default
 * sound; an episode it can't fetch ends in ERROR and leaves the default alone. The screens keep
 * their ringtone menu items off, so the test starts the service itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * Ends in a dot because every action and extra key is this prefix plus a name, such as SERVICE
	 * + "ERROR"; the service has to use the same full strings.
	 */
	private static final String SERVICE = "com.ValraDex.moallemAymeen.SetRingtoneService.";

	@Test
	public void episodeBecomesTheDefaultRingtone() throws Exception
	{
		AppRun run = new AppRun();
		MediaStoreStandIn mediaStore = new MediaStoreStandIn();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
		Podcast28071 screen = Robolectric.buildActivity(Podcast28071.class).setup().get();
		assertTrue(run.awaitRows(screen));
		AudioItem episode = ((EpisodeListAdapter) AppRun.list(screen).getAdapter()).getItem(0);
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		// An intent matches a filter only if all its categories are in the filter, so this admits
		// result broadcasts that carry CATEGORY_DEFAULT without shutting out ones that carry none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(run.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent.getAction());
			}
		}, filter);

		screen.startService(ringtoneIntent(screen, episode));
		assertTrue(run.await(() -> results.size() == 1, 10000));
		assertEquals(SERVICE + "RINGTONE_SET", results.get(0));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(run.app, RingtoneManager.TYPE_RINGTONE);
		// The default Uri is the one insert returned, so its trailing id is the key the row was
		// stored under; a Uri from anywhere else finds null here.
		ContentValues entry = mediaStore.rows.get(ContentUris.parseId(sound));
		assertEquals(episode.title, entry.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(Boolean.TRUE, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		File copy = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
		// The path is relative to the working directory, so the test has to run from the project
		// folder.
		assertArrayEquals(Files.readAllBytes(new File("stubs/podcasthost/www/Podcast28071/lesson1.wav").toPath()), Files.readAllBytes(copy.toPath()));

		// There is no such file in the host's Podcast28071 folder, so the host answers 404 and the
		// service has to report ERROR.
		episode.uri = "http://127.0.0.1:" + AppRun.PORT + "/Podcast28071/missing.wav";
		screen.startService(ringtoneIntent(screen, episode));
		assertTrue(run.await(() -> results.size() == 2, 10000));
		assertEquals(SERVICE + "ERROR", results.get(1));
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(run.app, RingtoneManager.TYPE_RINGTONE));
	}

	/** The intent the screens' setAsSound builds. */
	private static Intent ringtoneIntent(Context context, AudioItem item)
	{
		return new Intent(context, SetRingtoneService.class)
				.putExtra(SERVICE + "AUDIO_ITEM", item)
				.putExtra(SERVICE + "AUDIO_FOLDER", (String) null)
				.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
	}

	/**
	 * The MediaStore as an app of target SDK 28 sees it, entries keyed by id. Robolectric's own media
	 * provider follows the scoped storage of later targets and refuses a file path (_data).
	 */
	static class MediaStoreStandIn extends ContentProvider
	{
		final Map<Long, ContentValues> rows = new HashMap<>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Ids start at 1 and follow the row count, so the first insert gets 1 and the second
			// 2. They stay unique because nothing here ever removes a row.
			long id = rows.size() + 1;
			rows.put(id, new ContentValues(values));
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
