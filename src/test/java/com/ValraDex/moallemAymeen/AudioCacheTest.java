/*
 * Tests the audio cache end to end through AppRun. Each test gets a fresh run from newProcess,
 * then starts screens or calls AudioCacheService directly, and waits for the local broadcasts that
 * Broadcasts records. Downloads come from the podcast host or, in the cancel test, from a small
 * local HTTP server that stalls partway through its answer. The last group checks AudioCacheMap,
 * FileDownloader and the foreground state without going through screens. Helpers lay out a
 * screen's episode list to read a row's status or to pick a context-menu item.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache: a screen's start loads the cache index and merges the podcast's old
 * index into it, its stop saves it, and play progress and state outlive the app's process; the
 * DOWNLOAD intent and the bound download calls fetch an episode into the cache (and play it when
 * asked), an episode already there is not fetched again, a download can be cancelled, also one
 * that the end of an earlier process cut off, a download can be deleted from an episode's context menu, and an HTML answer is refused with a message the
 * screen shows. Also the rules these rest on: the cache map's eviction, file paths and merge, the
 * downloader's OVERWRITE, and the service leaving the foreground when no download runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * The one index file that the cache service saves to and later loads from; the per-podcast old
	 * indexes have their own names.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String HOST = "http://127.0.0.1:" + AppRun.PORT;
	/**
	 * Episodes the podcast host serves, used by tests that need no screen's list.
	 */
	private static final String LESSON2 = HOST + "/Podcast28071/lesson2.wav";
	private static final String LESSON3 = HOST + "/Podcast28071/lesson3.wav";

	/**
	 * Extras of the DOWNLOAD intent: whether to play once downloaded, and the PendingIntent that
	 * does the playing.
	 */
	private static final String AUTOPLAY = "com.ValraDex.moallemAymeen.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT = "com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT";

	/**
	 * Both are replaced by newProcess(), so a test that calls it mid-way continues with a new run
	 * and a new receiver.
	 */
	private AppRun run;
	private Broadcasts cacheBroadcasts;

	@Before
	public void setUp() throws Exception
	{
		// Every test starts from cleared static state and a receiver registered on the new
		// broadcast manager.
		newProcess();
	}

	@Test
	public void aScreenMergesTheOldIndexSavesOnStopAndProgressOutlivesTheProcess() throws Exception
	{
		// the index an older version kept for this podcast, written as AudioCacheSaver writes it
		String uri = HOST + "/Podcast28071/lesson1.wav";
		// The second argument receives eviction reports; none is needed here.
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		old.setProgressAndStatus(uri, 12000, CacheItem.CacheState.STOPPED);
		AudioCacheSaver.writeCache(run.app, "Podcast28071_cache.dat", old);
		File oldFile = run.app.getFileStreamPath("Podcast28071_cache.dat");
		File savedFile = run.app.getFileStreamPath(CACHE_FILENAME);
		// The saved index must not exist yet, so the later check proves that stopping the screen
		// wrote it.
		assertFalse(savedFile.exists());

		ActivityController<Podcast28071> controller = Robolectric.buildActivity(Podcast28071.class).setup();
		Podcast28071 screen = controller.get();
		assertTrue(run.awaitRows(screen));
		// The first load reads the podcast's old index, which is named after the screen class.
		assertNotNull(cacheBroadcasts.await(run, "LOADED", AudioCacheService.PROP_FILENAME, "Podcast28071_cache.dat"));
		AudioCacheService cache = run.service(AudioCacheService.class);
		assertEquals(12000, cache.getProgress(uri));
		assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(uri));
		// 12000 ms of progress shows in the row as "0:12".
		assertEquals("0:12", status(screen, 0));
		// Once merged, the old file is removed; the assertion message names what went wrong if it
		// is not.
		assertTrue("the old index stays", run.await(() -> !oldFile.exists(), 10000));

		controller.pause().stop();
		// Stopping the screen writes the index; this is polled because the write can finish after
		// stop() returns.
		assertTrue("not saved", run.await(() -> savedProgress(uri) == 12000, 10000));
		controller.destroy();

		// a new process: the index comes from the saved file
		newProcess();
		screen = Robolectric.buildActivity(Podcast28071.class).setup().get();
		assertTrue(run.awaitRows(screen));
		// This time the load names the saved file, which shows that the index is read from the
		// file the stop wrote.
		assertNotNull(cacheBroadcasts.await(run, "LOADED", AudioCacheService.PROP_FILENAME, CACHE_FILENAME));
		cache = run.service(AudioCacheService.class);
		assertEquals(12000, cache.getProgress(uri));
		assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(uri));
		assertEquals("0:12", status(screen, 0));
	}

	@Test
	public void theDownloadIntentFetchesAnEpisodeIntoTheCacheAndItsAutoplayIntentPlaysIt() throws Exception
	{
		Podcast28071 screen = Robolectric.buildActivity(Podcast28071.class).setup().get();
		assertTrue(run.awaitRows(screen));
		AudioCacheService cache = run.service(AudioCacheService.class);
		AudioService player = run.service(AudioService.class);
		String uri = uri(screen, 0);
		// A PendingIntent that plays row 0 of the player's playlist, passed along for autoplay.
		PendingIntent play = Podcast28071.createPlayPendingIntent(run.app, player.getPlaylist(), 0, "Lesson 1", RequestCodes.next());

		// Sent as a start command, as a screen does when the service is not bound; the pumping
		// inside await delivers it.
		run.app.startService(download(uri).putExtra(AUTOPLAY, true).putExtra(AUTOPLAY_INTENT, play));
		Intent downloaded = cacheBroadcasts.await(run, "DOWNLOADED", AudioCacheService.PROP_FROM_URI, uri);
		assertNotNull(downloaded);
		File file = new File(downloaded.getStringExtra(AudioCacheService.PROP_TO_PATH));
		// The file lands directly in the cache directory and holds the same bytes the host served.
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(served("Podcast28071/lesson1.wav"), Files.readAllBytes(file.toPath()));
		assertTrue(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
		// Autoplay has to start the cached file, not a stream of the URL.
		assertTrue("no autoplay", run.await(player::isPlaying, 10000));
		assertEquals(uri, player.getCurrentItem().uri);
		assertFalse("streams instead of playing the cached file", player.isStreaming());

		// the bound call, without autoplay
		assertTrue(cache.download(uri(screen, 1), false));
		assertNotNull(cacheBroadcasts.await(run, "DOWNLOADED", AudioCacheService.PROP_FROM_URI, uri(screen, 1)));
		assertTrue(new File(cache.getFilePath(uri(screen, 1))).exists());
		assertTrue(cache.isDownloaded(uri(screen, 1)));
		// Without autoplay the player stays on the first episode.
		assertEquals(uri, player.getCurrentItem().uri);
	}

	@Test
	public void anEpisodeAlreadyInTheCacheIsNotFetchedAgain() throws Exception
	{
		AudioCacheService cache = run.service(AudioCacheService.class);
		// The first fetch puts the episode into the cache.
		assertTrue(cache.download(LESSON3, false));
		assertNotNull(cacheBroadcasts.await(run, "DOWNLOADED", AudioCacheService.PROP_FROM_URI, LESSON3));

		// A second request for the same URI is answered with ALREADY_IN_CACHE and the existing
		// path, and nothing is downloaded.
		run.app.startService(download(LESSON3));
		Intent inCache = cacheBroadcasts.await(run, "ALREADY_IN_CACHE", AudioCacheService.PROP_FROM_URI, LESSON3);
		assertNotNull(inCache);
		assertEquals(cache.getFilePath(LESSON3), inCache.getStringExtra(AudioCacheService.PROP_TO_PATH));
		// After that answer the entry reads READY rather than DOWNLOADED.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(LESSON3));
		assertTrue("the download notification stays", shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDownloadCancelledWhileItRunsEndsCancelled() throws Exception
	{
		// an episode whose answer waits after its first bytes until the test lets it go on
		CountDownLatch goOn = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.wav", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// 8192 bytes are announced but only 1024 are sent before the latch, so the download
			// stays unfinished until the test releases it.
			exchange.sendResponseHeaders(200, 8192);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[1024]);
			body.flush();
			try
			{
				// Waits at most 10 s, so the handler ends even if the test never counts down.
				goOn.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			body.write(new byte[8192 - 1024]);
			body.close();
		});
		server.start();
		try
		{
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav";
			AudioCacheService cache = run.service(AudioCacheService.class);
			assertTrue(cache.download(uri, false));
			// Polled until the download has really started, so the cancel reaches a running job.
			assertTrue(run.await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING, 10000));

			cache.cancelDownload(uri);
			// The cancel is delivered before the server is released; releasing first could let the
			// download complete before the cancel lands.
			run.pump();
			goOn.countDown();
			assertTrue(run.await(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED, 10000));
			assertFalse(cache.isDownloaded(uri));
			assertFalse(new File(cache.getFilePath(uri)).exists());
			// Neither the finished file nor the partial .part file may remain after the cancel.
			assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
			assertTrue(shadowOf(cache).isForegroundStopped());
		}
		finally
		{
			// Counted down again in finally, so a failed assertion never leaves the handler thread
			// waiting the full 10 s.
			goOn.countDown();
			// stop(0) closes at once without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void aDownloadCutOffByTheProcessEndIsCancelledFromTheRow() throws Exception
	{
		String uri = HOST + "/Podcast28071/lesson1.wav";
		// An index as a process that ended mid-download would leave it: the entry still reads
		// DOWNLOADING.
		AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		saved.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
		AudioCacheSaver.writeCache(run.app, CACHE_FILENAME, saved);

		Podcast28071 screen = Robolectric.buildActivity(Podcast28071.class).setup().get();
		assertTrue(run.awaitRows(screen));
		assertNotNull(cacheBroadcasts.await(run, "LOADED", AudioCacheService.PROP_FILENAME, CACHE_FILENAME));
		AudioCacheService cache = run.service(AudioCacheService.class);
		// Loading keeps the stale DOWNLOADING state, which is why the row offers cancel.
		assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(uri));

		// pick fails the test if the row does not offer cancel.
		pick(screen, 0, R.string.audio_context_menu_cancel_download);
		assertTrue(run.await(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED, 10000));
		// Once cancelled, the row offers streaming again; pick asserts that the item exists and
		// selects it.
		pick(screen, 0, R.string.audio_context_menu_stream);
	}

	@Test
	public void deleteInTheContextMenuRemovesTheDownloadedFile() throws Exception
	{
		Podcast28071 screen = Robolectric.buildActivity(Podcast28071.class).setup().get();
		assertTrue(run.awaitRows(screen));
		AudioCacheService cache = run.service(AudioCacheService.class);
		String uri = uri(screen, 2);
		run.app.startService(download(uri));
		assertNotNull(cacheBroadcasts.await(run, "DOWNLOADED", AudioCacheService.PROP_FROM_URI, uri));
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());

		// Chosen from row 2's long-press menu; the DELETED broadcast must name the same path, and
		// the screen shows a toast.
		pick(screen, 2, R.string.audio_context_menu_delete);
		Intent deleted = cacheBroadcasts.await(run, "DELETED", AudioCacheService.PROP_FROM_URI, uri);
		assertNotNull(deleted);
		assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.PROP_TO_PATH));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anHtmlAnswerIsRefusedWithAMessageTheScreenShows() throws Exception
	{
		Podcast28955 screen = Robolectric.buildActivity(Podcast28955.class).setup().get();
		assertTrue(run.awaitRows(screen));
		AudioCacheService cache = run.service(AudioCacheService.class);
		// A non-audio file the host serves under Podcast28955.
		String uri = HOST + "/Podcast28955/notaudio.html";

		run.app.startService(download(uri));
		// The ERROR broadcast carries the URI under PROP_FILE, not PROP_FROM_URI.
		Intent error = cacheBroadcasts.await(run, "ERROR", AudioCacheService.PROP_FILE, uri);
		assertNotNull(error);
		String message = error.getStringExtra(AudioCacheService.PROP_ERROR_MESSAGE);
		// The message names the refused MIME type, and the screen shows it unchanged as a toast.
		assertTrue(message, message != null && message.contains("text/html"));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
		assertFalse(cache.isDownloaded(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	// ----------------------------------------------------------------------------------------------
	// Rules

	@Test
	public void aFullCacheMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception
	{
		List<String> reports = new ArrayList<>();
		// Capacity 2; the listener records each eviction as "uri path success".
		AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> reports.add(from + " " + to + " " + success));
		File a = downloadedFile(map, HOST + "/a.wav");
		File b = downloadedFile(map, HOST + "/b.wav");
		// Reading a marks it as recently used, which leaves b as the oldest entry.
		map.getItem(HOST + "/a.wav");

		// A third entry exceeds the capacity of 2, so b is dropped: its file is deleted and
		// reported with success true.
		File c = downloadedFile(map, HOST + "/c.wav");
		// Awaited rather than checked at once, so a report that arrives after the call returns
		// still counts.
		assertTrue(run.await(() -> !reports.isEmpty(), 10000));
		assertEquals(Collections.singletonList(HOST + "/b.wav " + b.getPath() + " true"), reports);
		assertFalse(b.exists());
		assertFalse(map.containsItem(HOST + "/b.wav"));
		assertTrue(a.exists() && c.exists() && map.containsItem(HOST + "/a.wav"));
	}

	@Test
	public void filePathsComeFromAUriOrABareFileNameAndAMergedEntryReplacesTheOlder()
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		String uri = HOST + "/a.wav";
		// getFilePath resolves both the URI and the bare file name to the same file in the map's
		// directory.
		map.setFileName(uri, "a.wav");
		String path = new File(map.getDirectory(), "a.wav").getPath();
		assertEquals(path, map.getFilePath(uri));
		assertEquals(path, map.getFilePath(map.getItem(uri).fileName));
		// A URI the map has no entry for gets no path, which is checked here as the empty string.
		assertEquals("", map.getFilePath(HOST + "/unknown.wav"));

		map.setProgress(uri, 1000);
		map.setProgress(HOST + "/kept.wav", 2000);
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		other.setProgressAndStatus(uri, 5000, CacheItem.CacheState.PAUSED);
		other.setProgress(HOST + "/new.wav", 3000);
		// For a URI in both maps the other map's entry wins (5000 and PAUSED); entries found in
		// only one map are kept.
		map.mergeFrom(other);
		assertEquals(5000, map.getProgress(uri));
		assertEquals(CacheItem.CacheState.PAUSED, map.getStatus(uri));
		assertEquals(2000, map.getProgress(HOST + "/kept.wav"));
		assertEquals(3000, map.getProgress(HOST + "/new.wav"));
	}

	@Test
	public void theDownloaderKeepsAnExistingFileUnlessToldToOverwrite() throws Exception
	{
		File target = new File(run.app.getCacheDir(), "lesson2.wav");
		// The target already holds "old" before the first fetch.
		Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// FileDownloader broadcasts under its own prefix, not the cache's.
		Broadcasts downloader = new Broadcasts(run.app, "com.ValraDex.moallemAymeen.FileDownloader.broadcast.", "DOWNLOADED", "ERROR");

		// Without OVERWRITE the existing file is kept, yet DOWNLOADED is still sent.
		run.app.startService(fetch(target, false));
		assertNotNull(downloader.await(run, "DOWNLOADED", AudioCacheService.PROP_FROM_URI, LESSON2));
		assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

		// Cleared so that the second await cannot match the first broadcast, which has the same
		// URI.
		downloader.received.clear();
		run.app.startService(fetch(target, true));
		assertNotNull(downloader.await(run, "DOWNLOADED", AudioCacheService.PROP_FROM_URI, LESSON2));
		assertArrayEquals(served("Podcast28071/lesson2.wav"), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void theServiceStaysInTheForegroundOnlyWhileADownloadRuns() throws Exception
	{
		AudioCacheService cache = run.service(AudioCacheService.class);
		ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// offline: nothing is queued, and the count goes down again
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network, download returns false and queues nothing.
		assertFalse(cache.download(LESSON2, false));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Restores the network the shadow reported at the start.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertTrue(cache.download(LESSON2, false));
		// While the job runs, the service is in the foreground.
		assertFalse(shadowOf(cache).isForegroundStopped());
		assertNotNull(cacheBroadcasts.await(run, "DOWNLOADED", AudioCacheService.PROP_FROM_URI, LESSON2));
		assertTrue("the download notification stays", shadowOf(cache).isForegroundStopped());
	}

	// ----------------------------------------------------------------------------------------------

	/**
	 * As in a new process: the app's static cache registry holds no index, no screen or service
	 * of an earlier run receives this run's broadcasts, and the services are created anew.
	 */
	private void newProcess() throws Exception
	{
		// Builds the AppRun first, because its constructor clears the broadcast manager that the
		// receiver registers with.
		run = new AppRun();
		cacheBroadcasts = new Broadcasts(run.app, "com.ValraDex.moallemAymeen.AudioCache.broadcast.",
				"LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR");
	}

	/** The DOWNLOAD intent, as a screen sends it when the cache service is not bound. */
	private Intent download(String uri)
	{
		// Names only the source; the target path in the cache directory is the service's choice.
		return new Intent(AudioCacheService.ACTION_DOWNLOAD, null, run.app, AudioCacheService.class)
				.putExtra(AudioCacheService.PROP_FROM_URI, uri);
	}

	/** A download of lesson 2 into the target, as AudioCacheService starts one. */
	private Intent fetch(File target, boolean overwrite)
	{
		// The same refused type that the HTML test expects in its error message.
		ArrayList<String> refused = new ArrayList<>(Collections.singletonList("text/html"));
		return new Intent(run.app, FileDownloader.class)
				.putExtra(AudioCacheService.PROP_FROM_URI, LESSON2)
				.putExtra(AudioCacheService.PROP_TO_PATH, target.getPath())
				.putExtra("com.ValraDex.moallemAymeen.extra.ACCEPT_HEADER", "audio/*")
				.putExtra("com.ValraDex.moallemAymeen.extra.TIMESTAMP", System.currentTimeMillis())
				.putExtra(AudioCacheService.PROP_OVERWRITE, overwrite)
				.putStringArrayListExtra("com.ValraDex.moallemAymeen.extra.UNACCEPTABLE_MIME_TYPES", refused);
	}

	/** The content the podcast host serves for a path. */
	private static byte[] served(String path) throws Exception
	{
		// Uses the host's default root, so it matches what is served only while serveFrom has not
		// changed the root.
		return Files.readAllBytes(new File(System.getProperty("podcasthost.root", "stubs/podcasthost/www"), path).toPath());
	}

	/** An entry of the map with its downloaded file in the cache directory. */
	private static File downloadedFile(AudioCacheMap map, String uri) throws Exception
	{
		// createFileName picks the name, and setDownloaded marks the entry, so an eviction deletes
		// its file.
		map.setFileName(uri, map.createFileName(uri));
		map.setDownloaded(uri, true);
		File file = new File(map.getFilePath(uri));
		// The cache directory may not exist yet in a fresh test.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		return file;
	}

	/** The play progress of the URI in the saved index file, read as AudioCacheLoader reads it; -2 if unreadable. */
	private int savedProgress(String uri)
	{
		try
		{
			return AudioCacheLoader.readCache(run.app, CACHE_FILENAME).getProgress(uri);
		}
		catch (Exception e)
		{
			// Returned instead of throwing, so await keeps polling until the index has been
			// written.
			return -2;
		}
	}

	private static String uri(Activity screen, int index)
	{
		// URIs are read from the adapter, so tests follow the order of the feed.
		return ((EpisodeListAdapter) AppRun.list(screen).getAdapter()).getItem(index).uri;
	}

	/** The status line of a row, as the list shows it now. */
	private static String status(Activity screen, int index)
	{
		RecyclerView list = AppRun.list(screen);
		// Measuring and laying out make the RecyclerView bind its rows; the tall layout keeps the
		// rows asked for on screen.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.episode_status)).getText().toString();
	}

	/** Picks an action from the context menu that a long-press of the row shows, then delivers what follows. */
	private void pick(Activity screen, int index, int titleRes)
	{
		RecyclerView list = AppRun.list(screen);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		// performLongClick returns true only if the row handled the long-press.
		assertTrue(list.findViewHolderForAdapterPosition(index).itemView.performLongClick());
		// The context menu shows up as the latest AlertDialog, and its list holds MenuItems.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		String title = screen.getString(titleRes);
		for (int i = 0; i < items.getCount(); i++)
		{
			MenuItem item = (MenuItem) items.getItem(i);
			// contentEquals compares the String with the CharSequence title by content.
			if (title.contentEquals(item.getTitle()))
			{
				// Dismissed first, as choosing from a real menu closes it.
				dialog.dismiss();
				assertTrue(screen.onContextItemSelected(item));
				// Delivers the service commands that the choice started.
				run.pump();
				return;
			}
		}
		throw new AssertionError(title + " not offered for row " + index);
	}

	/** The local broadcasts of the given names, as a screen receives them. */
	private static final class Broadcasts extends BroadcastReceiver
	{
		/**
		 * Grows for the whole test; clear it to ignore earlier broadcasts.
		 */
		final List<Intent> received = new ArrayList<>();
		private final String prefix;

		Broadcasts(Context context, String prefix, String... names)
		{
			this.prefix = prefix;
			IntentFilter filter = new IntentFilter();
			for (String name : names)
			{
				filter.addAction(prefix + name);
			}
			// A filter matches only if it holds every category the intent carries, so broadcasts
			// marked CATEGORY_DEFAULT still arrive.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Registered with the manager current at construction; after newProcess a new
			// Broadcasts is needed.
			LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}

		/** The broadcast of the name whose extra has the value, once it came; null if none came in 10 s. */
		Intent await(AppRun run, String name, String extra, String value) throws InterruptedException
		{
			// A one-element array, because the lambda cannot assign a local variable.
			Intent[] found = new Intent[1];
			run.await(() ->
			{
				for (Intent intent : received)
				{
					// Both the action and the extra must match, so broadcasts about other episodes
					// are skipped.
					if ((prefix + name).equals(intent.getAction()) && value.equals(intent.getStringExtra(extra)))
					{
						found[0] = intent;
						return true;
					}
				}
				return false;
			}, 10000);
			// Still null if run.await timed out.
			return found[0];
		}
	}
}
