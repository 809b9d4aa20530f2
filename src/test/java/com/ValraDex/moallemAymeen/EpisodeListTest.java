/*
 * Runs the podcast screens' episode lists end to end under Robolectric and watches their playlist
 * manager only through the local broadcasts it sends. Each test opens a screen with
 * Robolectric.buildActivity, waits through Broadcasts.await for a named broadcast, and then reads
 * the rows with rowTitles. leave closes a screen and waits for the save its stop asks for, so that
 * no save from one step arrives in the next. The playlist file in app storage is the state that
 * links one opening to the next, and the tests edit it directly to stand for a fresh copy or a
 * stale one.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode lists of the podcast screens, driven as the app joins them: a screen
 * opened again within a day lists its saved playlist file without fetching the feed, and fetches
 * the feed when the file is older; Refresh fetches the feed again behind a spinner; a feed that the
 * host does not serve ends in the playlist manager's ERROR; a tapped episode opens its episode
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest
{
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age past which a saved playlist file counts as
	 * stale.
	 */
	private static final long ONE_DAY_MILLIS = 24L * 60L * 60L * 1000L;

	/**
	 * A new empty folder for each test, which one test gives to the host to serve.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reopenedWithinADayTheListIsTheSavedFileAndLaterTheFeedAgain() throws Exception
	{
		AppRun run = new AppRun();
		// Deleting the file first makes the first opening fetch the feed, whatever an earlier test
		// saved.
		run.app.deleteFile("Podcast28955_playlist.json");
		File file = run.app.getFileStreamPath("Podcast28955_playlist.json");
		Broadcasts manager = new Broadcasts(run.app, "Podcast28955");
		// setup() runs create, start and resume; the first PLAYLIST_SAVED means that the fetched
		// feed has been written to the file.
		ActivityController<Podcast28955> first = Robolectric.buildActivity(Podcast28955.class).setup();
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
		leave(run, manager, first);
		// as in a new process, and a title that only the file has
		Podcast28955_PlaylistManager.setCurrentPlaylist(null);
		// The first episode's title is changed in the file, so a row showing it can only have come
		// from the file.
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Files.write(file.toPath(), text.replace("Week 3: Asking the way", "Week 3 (saved)").getBytes(StandardCharsets.UTF_8));

		// Cleared before each opening, so that the exact sequence of broadcasts below belongs to
		// that opening alone.
		manager.received.clear();
		ActivityController<Podcast28955> second = Robolectric.buildActivity(Podcast28955.class).setup();
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
		// LOADED then SAVED, with no EXPANDED: the file was read and the feed was not fetched.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), manager.received);
		assertEquals("Week 3 (saved)", rowTitles(second.get()).get(0));

		// a file saved more than a day ago is stale: the feed is fetched again
		leave(run, manager, second);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the save time back by one day plus one minute (86,400,000 + 60,000 ms), clearly
		// past the limit, so the age check is not tested on its boundary.
		json.put("savedTimeMillis", json.getLong("savedTimeMillis") - ONE_DAY_MILLIS - 60000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		manager.received.clear();
		ActivityController<Podcast28955> third = Robolectric.buildActivity(Podcast28955.class).setup();
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
		// STALE is the status extra of PLAYLIST_NOT_LOADED; the feed is then expanded, and its own
		// title replaces the edited one.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.received);
		assertEquals("Week 3: Asking the way", rowTitles(third.get()).get(0));
		leave(run, manager, third);
	}

	@Test
	public void refreshFetchesTheFeedAgainBehindASpinner() throws Exception
	{
		AppRun run = new AppRun();
		AudioItem older = new AudioItem();
		older.title = "An older story";
		older.uri = "http://127.0.0.1:8765/Podcast28956/episode1.wav";
		older.type = AudioItem.Type.REMOTE;
		// Writes a file, saved just now, that holds one track the feed does not have; the screen
		// opens it without fetching, so the list shows only that track.
		Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Podcast28956/podcast_playlist_2", null);
		saved.tracks = Collections.singletonList(older);
		new Playlist.PlaylistLoader(saved.build()).save(run.app, "Podcast28956_playlist.json");
		Broadcasts manager = new Broadcasts(run.app, "Podcast28956");
		ActivityController<Podcast28956> controller = Robolectric.buildActivity(Podcast28956.class).setup();
		Podcast28956 screen = controller.get();
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
		assertEquals(Collections.singletonList("An older story"), rowTitles(screen));

		manager.received.clear();
		// performIdentifierAction runs Refresh as a tap would; while the fetch runs, the item's
		// action view is the spinner.
		assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
		assertNotNull("no spinner", menu(screen).findItem(R.id.refresh).getActionView());
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.received);
		// After Refresh the rows are the feed's three episodes, which replace the saved track
		// rather than being added to it.
		assertEquals(Arrays.asList("The patient gardener", "The lost key", "The merchant and the well"), rowTitles(screen));
		assertNull("the spinner goes on", menu(screen).findItem(R.id.refresh).getActionView());
		leave(run, manager, controller);
	}

	@Test
	public void aFeedTheHostDoesNotServeEndsInErrorAndTheSpinnerStops() throws Exception
	{
		AppRun run = new AppRun();
		run.app.deleteFile("Podcast28955_playlist.json");
		Broadcasts manager = new Broadcasts(run.app, "Podcast28955");
		ActivityController<Podcast28955> controller = Robolectric.buildActivity(Podcast28955.class).setup();
		Podcast28955 screen = controller.get();
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
		List<String> titles = rowTitles(screen);

		// the host serves an empty folder: the feed answers 404
		manager.received.clear();
		// From here the host serves an empty folder, so every feed request answers 404; the
		// finally block calls serveFrom(null) even when an assertion fails, so the feed is back
		// for the rest of this test and for later tests.
		AppRun.serveFrom(folder.newFolder());
		try
		{
			assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
			assertNotNull("no spinner", menu(screen).findItem(R.id.refresh).getActionView());
			// A failed fetch is reported as ERROR with the status ERROR_EXPANDING.
			assertTrue(manager.await(run, "ERROR ERROR_EXPANDING"));
		}
		finally
		{
			AppRun.serveFrom(null);
		}
		// The failed Refresh still removes the spinner, keeps the rows already shown and leaves
		// the screen open.
		assertNull("the spinner goes on", menu(screen).findItem(R.id.refresh).getActionView());
		assertEquals(titles, rowTitles(screen));
		assertFalse(screen.isFinishing());

		// the screen still works: once the feed is back, Refresh brings it
		manager.received.clear();
		// The same screen, with the feed served again, completes a normal Refresh.
		assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.received);
		assertNull(menu(screen).findItem(R.id.refresh).getActionView());
		leave(run, manager, controller);
	}

	@Test
	public void aTappedEpisodeOpensItsEpisodeScreen() throws Exception
	{
		AppRun run = new AppRun();
		run.app.deleteFile("Podcast28955_playlist.json");
		Broadcasts manager = new Broadcasts(run.app, "Podcast28955");
		ActivityController<Podcast28955> controller = Robolectric.buildActivity(Podcast28955.class).setup();
		Podcast28955 screen = controller.get();
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
		rowTitles(screen);
		// rowTitles has laid the list out, so row 1 (the second episode) exists as a child and can
		// be clicked.
		AppRun.list(screen).getChildAt(1).performClick();

		// Robolectric records the started intent instead of launching it; building the episode
		// screen from that intent checks the extras it carries.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast28955_Episode.class.getName(), intent.getComponent().getClassName());
		Activity episode = Robolectric.buildActivity(Podcast28955_Episode.class, intent).setup().get();
		// The date below is formatted with the same DateUtils flags as the screen, so the check
		// holds in any locale.
		assertEquals("Week 2: At the market", text(episode, R.id.episode_title));
		// Mon, 08 Jan 2024 08:00:00 +0000
		assertEquals(DateUtils.formatDateTime(episode, 1704700800000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR), text(episode, R.id.episode_date));
		assertEquals("Buying fruit and bread: asking the price, counting money and saying thank you.", text(episode, R.id.episode_description));
		leave(run, manager, controller);
	}

	/** Leaves the screen as the user would, and waits for the save that its onStop asks for. */
	private static void leave(AppRun run, Broadcasts manager, ActivityController<?> screen) throws InterruptedException
	{
		// Cleared first, so that an earlier PLAYLIST_SAVED cannot satisfy the wait below.
		manager.received.clear();
		screen.pause().stop().destroy();
		assertTrue(manager.await(run, "PLAYLIST_SAVED"));
	}

	/** The titles in the rows of a screen's episode list, laid out. */
	private static List<String> rowTitles(Activity screen)
	{
		RecyclerView list = AppRun.list(screen);
		// Without a measure and layout pass the RecyclerView has no children; a fixed 1080 × 4000
		// area gives room for the rows.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		List<String> titles = new ArrayList<>();
		// After a fresh layout the children are in adapter order, so index 0 is the first episode.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			titles.add(text(list.getChildAt(i), R.id.episode_title));
		}
		return titles;
	}

	private static String text(Activity activity, int id)
	{
		// Both overloads expect the id to name a TextView in that activity or view.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The options menu, as the screen's toolbar holds it. */
	private static Menu menu(Activity screen)
	{
		// The menu items are looked up on the Toolbar that holds them.
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * The broadcasts of a screen's playlist manager, as the screen receives them: the name after
	 * "broadcast.", then the status where there is one.
	 */
	private static final class Broadcasts extends BroadcastReceiver
	{
		final List<String> received = new ArrayList<>();

		Broadcasts(Context context, String screen)
		{
			IntentFilter filter = new IntentFilter();
			// One action for each of the five manager broadcasts of the given screen: the package,
			// the screen name, then PlaylistManager.broadcast and the broadcast's name.
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			{
				filter.addAction("com.ValraDex.moallemAymeen." + screen + ".PlaylistManager.broadcast." + name);
			}
			// An intent that carries CATEGORY_DEFAULT matches only a filter that lists that
			// category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Registered with LocalBroadcastManager, so only broadcasts sent through it in this
			// process are heard.
			LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String status = intent.getStringExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.STATUS");
			// For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with the status STALE
			// is stored as "PLAYLIST_NOT_LOADED STALE"; with no status, only the name is stored.
			received.add(action.substring(action.lastIndexOf('.') + 1) + ((status != null) ? " " + status : ""));
		}

		boolean await(AppRun run, String broadcast) throws InterruptedException
		{
			// Waits through run.await for up to 10,000 ms; contains is enough because received is
			// cleared before each step.
			return run.await(() -> received.contains(broadcast), 10000);
		}
	}
}
