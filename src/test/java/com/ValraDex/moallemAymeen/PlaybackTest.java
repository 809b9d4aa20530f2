/*
 * Drives playback through the screens' menus as a user would, and checks the outcome in three
 * places: the AudioService's state, current item and position, the status text of the rows, and
 * the audio cache map kept under audio_cache.dat. open records each screen's controller so that
 * closeScreens can take it down after the test; pick and option perform one menu action and then
 * pump the run, so that the resulting broadcasts reach the screen before the test checks anything.
 * Time moves only when idle advances the main looper's clock, which Robolectric's media player
 * also follows. Preparation delays, play positions and the ends of tracks therefore happen exactly
 * when a test lets the clock run.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the podcast screens, as a user drives it: an episode's context menu
 * Stream, Pause, Stop and Rewind; the options menu's Stop, Repeat off / one / all and Go to current
 * track; the AutoPlayTrack launch extra; the PLAY PendingIntent with the playlist manager's load
 * intent, and one whose playlist can't be loaded; an episode that can't be played; a screen whose
 * episode another screen's took over. Also the rules these rest on: what the repeat mode makes
 * of a track's end, and the play progress kept in the audio cache, from which a track resumes and
 * which Rewind clears. The media player is Robolectric's, its time the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * The name under which cache() asks AudioCacheService for the cache map.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Tests that stand for a new process replace this field, and closeScreens pumps whichever run
	 * is current.
	 */
	private AppRun run;
	/**
	 * Every controller that open created, so that closeScreens can reach screens a test did not
	 * close itself.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		run = new AppRun();
	}

	/**
	 * Closes the screens a test opened, so that their receivers hear no later test's broadcasts.
	 */
	@After
	public void closeScreens()
	{
		for (ActivityController<? extends Activity> controller : screens)
		{
			// Screens a test has already destroyed are skipped, so that each screen goes through
			// its lifecycle only once.
			if (!controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
			}
		}
		screens.clear();
		// A last pump delivers the broadcasts sent while closing, so they reach no later test.
		run.pump();
	}

	@Test
	public void contextMenuStreamsPausesAndStopsAnEpisode() throws Exception
	{
		Podcast28071 screen = open(Podcast28071.class, null);
		assertTrue(run.awaitRows(screen));
		AudioService service = run.service(AudioService.class);
		// A row that has never been played offers only Stream.
		assertEquals(Arrays.asList(screen.getString(R.string.audio_context_menu_stream)), titles(longPress(screen, 1)));

		// a second to prepare: only the service's STATE_CHANGED tells the row meanwhile
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(screen, 1)), new ShadowMediaPlayer.MediaInfo(60000, 1000));
		// With the 60,000 ms track and the 1,000 ms preparation delay given above, Stream leaves
		// the service in Preparing until the clock runs.
		pick(screen, 1, R.string.audio_context_menu_stream);
		assertEquals(AudioService.PlayState.Preparing, service.getState());
		assertEquals(screen.getString(R.string.episode_status_preparing), status(screen, 1));
		// One second is the preparation delay; after it the player is playing this row's uri.
		idle(Duration.ofSeconds(1));
		assertTrue(service.isPlaying());
		assertEquals(uri(screen, 1), service.getCurrentItem().uri);
		assertEquals(screen.getString(R.string.episode_status_playing), status(screen, 1));

		// Five seconds of play, which Stop later shows as "0:05".
		idle(Duration.ofSeconds(5));
		assertEquals(Arrays.asList(screen.getString(R.string.audio_context_menu_pause), screen.getString(R.string.audio_context_menu_stop),
				screen.getString(R.string.audio_context_menu_rewind)), titles(longPress(screen, 1)));
		pick(screen, 1, R.string.audio_context_menu_pause);
		assertTrue(service.isPaused());
		assertEquals(screen.getString(R.string.episode_status_paused), status(screen, 1));
		// Pause also records PAUSED in the cache for this uri.
		assertEquals(CacheItem.CacheState.PAUSED, cache().getStatus(uri(screen, 1)));

		pick(screen, 1, R.string.audio_context_menu_stop);
		assertTrue(service.isStopped());
		// After Stop, the row shows the position reached, 5,000 ms written as m:ss, instead of a
		// state.
		assertEquals("0:05", status(screen, 1));
	}

	@Test
	public void aScreenWhoseEpisodeAnotherScreenTookOverShowsItStopped() throws Exception
	{
		ActivityController<Podcast28071> controller = Robolectric.buildActivity(Podcast28071.class).setup();
		screens.add(controller);
		Podcast28071 first = controller.get();
		assertTrue(run.awaitRows(first));
		pick(first, 0, R.string.audio_context_menu_stream);
		idle(Duration.ofSeconds(5));
		assertEquals(first.getString(R.string.episode_status_playing), status(first, 0));
		// pause and stop without destroy: the first screen stays alive in the background while the
		// second screen plays.
		controller.pause().stop();

		Podcast28955 second = open(Podcast28955.class, null);
		assertTrue(run.awaitRows(second));
		pick(second, 1, R.string.audio_context_menu_stream);
		// The service's current item is now the second screen's episode, not the first screen's.
		assertEquals(uri(second, 1), run.service(AudioService.class).getCurrentItem().uri);

		// restart and resume bring the first screen back; once the pump has delivered what it
		// missed, its row shows the stopped position, and the menu offers Stream and Rewind
		// instead of Pause and Stop.
		controller.restart().resume();
		run.pump();
		assertEquals("0:05", status(first, 0));
		assertEquals(Arrays.asList(first.getString(R.string.audio_context_menu_stream), first.getString(R.string.audio_context_menu_rewind)),
				titles(longPress(first, 0)));
	}

	@Test
	public void playResumesAtTheCachedProgressAndRewindGoesBackToTheStart() throws Exception
	{
		Podcast28956 screen = open(Podcast28956.class, null);
		assertTrue(run.awaitRows(screen));
		AudioService service = run.service(AudioService.class);
		// A ten-minute track (600,000 ms) with no preparation delay, so play starts at once and
		// the clock measures play time directly.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(screen, 0)), new ShadowMediaPlayer.MediaInfo(600000, 0));
		pick(screen, 0, R.string.audio_context_menu_stream);
		// 75,500 ms of play; the row later shows this as "1:15".
		idle(Duration.ofMillis(75500));
		assertEquals(CacheItem.CacheState.STREAMING, cache().getStatus(uri(screen, 0)));

		// Stop in the options menu leaves the track's position in the cache, shown in its row
		option(screen, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(CacheItem.CacheState.STOPPED, cache().getStatus(uri(screen, 0)));
		int progress = cache().getProgress(uri(screen, 0));
		// The stored progress may run up to one second past the time idled, so any value from
		// 75,500 to 76,499 ms is accepted.
		assertTrue(String.valueOf(progress), progress >= 75500 && progress < 76500);
		// 75,500 ms is 1 minute 15.5 seconds, which the row shows without the fraction.
		assertEquals("1:15", status(screen, 0));

		// the next Stream starts there (SEEK_TO)
		pick(screen, 0, R.string.audio_context_menu_stream);
		assertTrue(service.isPlaying());
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= progress);

		// Rewind while it plays goes back to 0; so does Rewind of the stopped track, for its next play
		pick(screen, 0, R.string.audio_context_menu_rewind);
		// Under one second allows for the time between the seek and this check.
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() < 1000);
		assertEquals(0, cache().getProgress(uri(screen, 0)));
		idle(Duration.ofSeconds(3));
		option(screen, R.id.stop);
		// The three seconds played after the rewind show as "0:03".
		assertEquals("0:03", status(screen, 0));
		pick(screen, 0, R.string.audio_context_menu_rewind);
		assertEquals(0, cache().getProgress(uri(screen, 0)));
		// With zero progress, the stopped row shows no time at all.
		assertEquals("", status(screen, 0));
		pick(screen, 0, R.string.audio_context_menu_stream);
		assertTrue(String.valueOf(service.getPosition()), service.isPlaying() && service.getPosition() < 1000);
	}

	@Test
	public void repeatModesFromTheOptionsMenuDecideWhatFollowsATracksEnd() throws Exception
	{
		Podcast28955 screen = open(Podcast28955.class, null);
		assertTrue(run.awaitRows(screen));
		AudioService service = run.service(AudioService.class);

		// ONE_TRACK: the track plays again
		option(screen, R.id.repeat_mode_single);
		assertRepeatMode(Playlist.RepeatMode.ONE_TRACK, service);
		pick(screen, 1, R.string.audio_context_menu_stream);
		// 61 seconds carries the track past its end, and ONE_TRACK starts it again, so
		// assertPlaying finds the same uri near its start.
		idle(Duration.ofSeconds(61));
		assertPlaying(service, uri(screen, 1));

		// ALL_TRACKS: after the last track, the first
		option(screen, R.id.repeat_mode_all);
		assertRepeatMode(Playlist.RepeatMode.ALL_TRACKS, service);
		pick(screen, 2, R.string.audio_context_menu_stream);
		// Row 2 is the last row here, so under ALL_TRACKS its end leads to row 0.
		idle(Duration.ofSeconds(61));
		assertPlaying(service, uri(screen, 0));

		// OFF: the next track, until the last, after which the service stops at 0
		option(screen, R.id.repeat_mode_off);
		assertRepeatMode(Playlist.RepeatMode.OFF, service);
		// OFF is set while row 0 plays; when row 0 ends, row 1 follows.
		idle(Duration.ofSeconds(60));
		assertPlaying(service, uri(screen, 1));
		pick(screen, 2, R.string.audio_context_menu_stream);
		idle(Duration.ofSeconds(61));
		// Row 2 ends with no row after it, so the service stops, its progress is reset to 0, and
		// its row shows no time.
		assertTrue(service.isStopped());
		assertEquals(0, cache().getProgress(uri(screen, 2)));
		assertEquals(CacheItem.CacheState.STOPPED, cache().getStatus(uri(screen, 2)));
		assertEquals("", status(screen, 2));
	}

	@Test
	public void goToCurrentTrackOpensThePlayingEpisodeOrSaysThereIsNone() throws Exception
	{
		Podcast28956 screen = open(Podcast28956.class, null);
		assertTrue(run.awaitRows(screen));
		option(screen, R.id.goto_current_track);
		// With no current track, the option only shows the no_current_track toast and starts no
		// activity.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Once row 2 has been picked, the same option starts that episode's screen instead of
		// showing the toast.
		pick(screen, 2, R.string.audio_context_menu_stream);
		option(screen, R.id.goto_current_track);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast28956_Episode.class.getName(), started.getComponent().getClassName());
		Activity episode = open(Podcast28956_Episode.class, started);
		assertEquals(title(screen, 2), ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
	}

	@Test
	public void theAutoPlayTrackLaunchExtraPlaysThatTrack() throws Exception
	{
		// AutoPlayTrack 2 asks the screen to play its third row when it opens, with no menu
		// action.
		Intent launch = new Intent(run.app, Podcast28071.class).putExtra("AutoPlayTrack", 2);
		Podcast28071 screen = open(Podcast28071.class, launch);
		assertTrue(run.awaitRows(screen));
		AudioService service = run.service(AudioService.class);
		// Play may start only after the rows load, so the check waits up to 10,000 ms instead of
		// checking once.
		assertTrue(run.await(service::isPlaying, 10000));
		assertEquals(uri(screen, 2), service.getCurrentItem().uri);
	}

	@Test
	public void thePlayPendingIntentLoadsThePlaylistAndPlaysTheTrack() throws Exception
	{
		// The two screens build their PendingIntent through differently named factory methods, and
		// both go through the same steps.
		for (Class<? extends Activity> screenClass : Arrays.asList(Podcast28955.class, Podcast28956.class))
		{
			String name = screenClass.getSimpleName();
			run = new AppRun();
			// With no playlist file, the screen fetches its feed and saves it, which gives the
			// playlist that the PendingIntent later names.
			run.app.deleteFile(name + "_playlist.json");
			Activity screen = open(screenClass, null);
			assertTrue(run.awaitRows(screen));
			assertTrue(run.await(() -> run.app.getFileStreamPath(name + "_playlist.json").exists(), 10000));
			Playlist playlist = run.service(AudioService.class).getPlaylist();
			String uri = uri(screen, 1);
			// The screen is closed before the new run, so only the PendingIntent can give the new
			// service its playlist.
			closeScreens();

			// as in a process that holds no playlist: a new service
			run = new AppRun();
			AudioService service = run.service(AudioService.class);
			PendingIntent play = (screenClass == Podcast28955.class)
					? Podcast28955.createPendingPlayIntent(run.app, playlist, 1, "a title", RequestCodes.next())
					: Podcast28956.buildPlayPendingIntent(run.app, playlist, 1, "a title", RequestCodes.next());
			// send() fires the intent as the system would.
			play.send();
			assertTrue(name, run.await(service::isPlaying, 10000));
			// The new service must load the playlist with the same id and play item 1 of it.
			assertEquals(name, playlist.id, service.getPlaylist().id);
			assertEquals(name, uri, service.getCurrentItem().uri);
		}
	}

	@Test
	public void aPlayPendingIntentWhosePlaylistCannotBeLoadedEndsInAnError() throws Exception
	{
		Activity screen = open(Podcast28955.class, null);
		assertTrue(run.awaitRows(screen));
		assertTrue(run.await(() -> run.app.getFileStreamPath("Podcast28955_playlist.json").exists(), 10000));
		Playlist playlist = run.service(AudioService.class).getPlaylist();

		// a new process whose playlist file is gone: the manager answers PLAYLIST_NOT_LOADED. The
		// screen stays open, so that its stop saves no playlist meanwhile.
		run = new AppRun();
		run.app.deleteFile("Podcast28955_playlist.json");
		List<String> errors = new ArrayList<>();
		// An app-wide ERROR broadcast, not one of a screen's manager; its extra carries the
		// message meant for the user.
		IntentFilter filter = new IntentFilter("com.ValraDex.moallemAymeen.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(run.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent.getStringExtra("com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE"));
			}
		}, filter);
		AudioService service = run.service(AudioService.class);
		Podcast28955.createPendingPlayIntent(run.app, playlist, 1, "a title", RequestCodes.next()).send();
		assertTrue(run.await(() -> !errors.isEmpty(), 10000));
		// Exactly one error arrives, the error_no_playlist message, and the service stays stopped.
		assertEquals(Arrays.asList(run.app.getString(R.string.error_no_playlist)), errors);
		assertTrue(service.isStopped());
	}

	@Test
	public void anEpisodeThatCannotBePlayedShowsTheErrorInTheTitleLine() throws Exception
	{
		Podcast28955 screen = open(Podcast28955.class, null);
		assertTrue(run.awaitRows(screen));
		AudioService service = run.service(AudioService.class);
		TextView titleLine = (TextView) screen.findViewById(R.id.track_title);

		// the player refuses the data source
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri(screen, 0)), new IOException("no route to the host"));
		pick(screen, 0, R.string.audio_context_menu_stream);
		assertTrue(service.isStopped());
		// The title line shows the track's title and the exception's message in parentheses.
		assertEquals("Unable to play " + title(screen, 0) + " (no route to the host)", titleLine.getText().toString());
		assertNotEquals(screen.getString(R.string.episode_status_playing), status(screen, 0));

		// the player fails while it plays
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// A 60,000 ms track with no preparation delay that reports MEDIA_ERROR_UNKNOWN with the
		// extra MEDIA_ERROR_IO at 2,000 ms; the three seconds idled below let that error fire.
		failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(screen, 1)), failing);
		pick(screen, 1, R.string.audio_context_menu_stream);
		assertTrue(service.isPlaying());
		idle(Duration.ofSeconds(3));
		assertTrue(service.isStopped());
		// The MEDIA_ERROR_IO extra is shown as "(file or network error)".
		assertEquals("Unable to play " + title(screen, 1) + " (file or network error)", titleLine.getText().toString());
	}

	// ----------------------------------------------------------------------------------------------

	private <T extends Activity> T open(Class<T> screenClass, Intent intent)
	{
		// setup() takes the screen through create, start and resume; recording the controller lets
		// closeScreens close the screen afterwards.
		ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	private void assertRepeatMode(Playlist.RepeatMode mode, AudioService service)
	{
		assertEquals(mode, service.getPlaylist().repeatMode);
		// The mode must also be stored by its enum name under REPEAT_MODE in these shared
		// preferences.
		assertEquals(mode.name(), run.app.getSharedPreferences("com.ValraDex.moallemAymeen.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
	}

	private static void assertPlaying(AudioService service, String uri)
	{
		assertTrue(service.getState().name(), service.isPlaying());
		assertEquals(uri, service.getCurrentItem().uri);
		// started again, not still at the end of the one before
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() < 5000);
	}

	/** Lets the main looper's clock run, so that the player plays on; then delivers what it sent. */
	private void idle(Duration time)
	{
		// idleFor runs what falls due within the time given, and pump then delivers the broadcasts
		// that those steps sent.
		shadowOf(getMainLooper()).idleFor(time);
		run.pump();
	}

	private static AudioCacheMap cache()
	{
		return AudioCacheService.getCacheMap(CACHE_FILENAME);
	}

	/** The list laid out, so that its rows show what the adapter binds now. */
	private static RecyclerView laidOut(Activity screen)
	{
		RecyclerView list = AppRun.list(screen);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		return list;
	}

	private static View row(Activity screen, int index)
	{
		// findViewHolderForAdapterPosition finds only rows that have been laid out, so laidOut
		// runs a layout pass first.
		return laidOut(screen).findViewHolderForAdapterPosition(index).itemView;
	}

	private static String status(Activity screen, int index)
	{
		return ((TextView) row(screen, index).findViewById(R.id.episode_status)).getText().toString();
	}

	private static String title(Activity screen, int index)
	{
		return ((TextView) row(screen, index).findViewById(R.id.episode_title)).getText().toString();
	}

	private static String uri(Activity screen, int index)
	{
		// The uri is read from the adapter, since the row's views do not show it.
		return ((EpisodeListAdapter) AppRun.list(screen).getAdapter()).getItem(index).uri;
	}

	/** Long-presses a row as a user does: the screen fills the context menu that its window shows. */
	private static List<MenuItem> longPress(Activity screen, int index)
	{
		assertTrue(row(screen, index).performLongClick());
		// Robolectric shows the context menu as an AlertDialog, whose list adapter holds the
		// MenuItems.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		List<MenuItem> menu = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
		{
			menu.add((MenuItem) items.getItem(i));
		}
		// Dismissed, so that the next long press's dialog becomes the latest one.
		dialog.dismiss();
		return menu;
	}

	private static List<String> titles(List<MenuItem> menu)
	{
		List<String> titles = new ArrayList<>();
		for (MenuItem item : menu)
		{
			titles.add(item.getTitle().toString());
		}
		return titles;
	}

	/** Picks an action from a row's context menu, then delivers what follows. */
	private void pick(Activity screen, int index, int titleRes)
	{
		String title = screen.getString(titleRes);
		for (MenuItem item : longPress(screen, index))
		{
			// contentEquals compares against the title as a CharSequence, which need not be a
			// String.
			if (title.contentEquals(item.getTitle()))
			{
				// Hands the item to the screen as the menu would, and requires the screen to
				// report it handled.
				assertTrue(screen.onContextItemSelected(item));
				run.pump();
				return;
			}
		}
		// A missing action fails the test with its title and row, rather than doing nothing.
		throw new AssertionError(title + " not offered for row " + index);
	}

	/** Picks an item of the screen's options menu (in its toolbar), then delivers what follows. */
	private void option(Activity screen, int id)
	{
		// Looked up in the Toolbar's menu; assertNotNull catches an id the screen does not offer.
		MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
		assertNotNull(item);
		assertTrue(screen.onOptionsItemSelected(item));
		run.pump();
	}
}
