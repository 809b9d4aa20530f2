/*
 * Opens track info through each screen's managed dialogs. showTrackInfo sets the screen's
 * trackInfoItem and shows dialog 3, then waits until the number of shown support AlertDialogs
 * reaches the expected count and takes the latest one. The live stream test serves a status page
 * from its own HttpServer, whose code and body it swaps between runs. The other tests seed
 * ShadowMediaMetadataRetriever with tags, keyed by episode URI or by file descriptor.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Track info, which the screens keep off their context menus: Podcast28956's progress
 * dialog runs OnlineCheckTask for a live stream (against a status page served here), its and
 * Podcast28955's run ItemFetchTask for a remote episode, and the track info dialog shows what they
 * found, a server status only for the live stream;
 * MetadataTask, for an asset (the app packages none), reads a file's tags on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * The id handed to showDialog for the progress dialog; it has to equal the value the screens
	 * use.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Expected multi-line texts are joined with the JVM's line separator.
	 */
	private static final String EOL = System.getProperty("line.separator");

	@Test
	public void liveStreamShowsItsServerStatusOrKeepsTheErrorPage() throws Exception
	{
		AppRun run = new AppRun();
		Podcast28956 screen = Robolectric.buildActivity(Podcast28956.class).setup().get();
		// Code and body sit in an array so the handler reads whatever the test set last. The
		// assertions read this body as 12 and 30 for current listeners, 40 peak, 100 max and 128
		// bitrate, and everything after the sixth comma, comma included, as the title.
		String[] page = {"200", "<html><body>12,1,40,100,30,128,News, live</body></html>"};
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The stream's path is /;stream.mp3, so a request for /7.html reaches this handler only
		// through the host and port taken from that URI.
		server.createContext("/7.html", exchange ->
		{
			byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// The finally block stops the server even when an assertion fails, so its thread doesn't
		// outlive the test.
		try
		{
			AudioItem stream = new AudioItem();
			stream.title = "Radio";
			stream.type = AudioItem.Type.LIVE_STREAM;
			stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

			Dialog info = showTrackInfo(run, screen, stream, 1);
			assertEquals("Radio" + EOL + EOL + "News, live", text(info, R.id.title_text));
			assertEquals(screen.getString(R.string.metadata_status_online) + EOL
					+ screen.getString(R.string.metadata_current_listeners, 12, 30) + EOL
					+ screen.getString(R.string.metadata_peak_listeners, 40) + EOL
					+ screen.getString(R.string.metadata_max_listeners, 100) + EOL
					+ screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));

			// On a new screen: Robolectric prepares a managed dialog only when it creates it.
			page[0] = "404";
			page[1] = "<html>No status here</html>";
			screen = Robolectric.buildActivity(Podcast28956.class).setup().get();
			// Times is 2 because the shown-dialog list keeps the first screen's dialog too.
			info = showTrackInfo(run, screen, stream, 2);
			assertEquals(page[1], screen.lastBadHtml);
			assertEquals("Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void remoteEpisodeShowsItsTagsWithoutAServerStatus() throws Exception
	{
		AppRun run = new AppRun();
		Activity[] screens = {Robolectric.buildActivity(Podcast28955.class).setup().get(), Robolectric.buildActivity(Podcast28956.class).setup().get()};
		for (int i = 0; i < screens.length; i++)
		{
			assertTrue(run.awaitRows(screens[i]));
			AudioItem episode = ((EpisodeListAdapter) AppRun.list(screens[i]).getAdapter()).getItem(0);
			// Tags are keyed by the exact URI string, so they are found only if the task hands
			// episode.uri to the retriever unchanged.
			DataSource source = DataSource.toDataSource(episode.uri);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Aymeen");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stories");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

			// Times is i + 1 because the dialogs of both screens add up within the test.
			Dialog info = showTrackInfo(run, screens[i], episode, i + 1);
			String screen = screens[i].getClass().getSimpleName();
			// The title comes from the item and not from the "Tagged title" tag.
			assertEquals(screen, episode.title, text(info, R.id.title_text));
			assertEquals(screen, "Aymeen", text(info, R.id.artist_text));
			assertEquals(screen, "Stories", text(info, R.id.album_text));
			assertEquals(screen, "2019", text(info, R.id.year_text));
			assertEquals(screen, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
	}

	@Test
	public void metadataTaskReadsTheTagsOfAFileOnceAndClosesIt() throws Exception
	{
		AppRun run = new AppRun();
		File file = File.createTempFile("episode", ".mp3");
		file.deleteOnExit();
		List<TrackData> heard = new ArrayList<>();

		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		// The key is the descriptor with offset 0 and length 0, so the task has to pass the
		// asset's descriptor, offset and length exactly.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Lesson");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Aymeen");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lessons");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		new MetadataTask(heard::add).execute(asset);
		assertTrue(run.await(() -> heard.size() == 1, 10000));
		TrackData data = heard.get(0);
		assertEquals("Lesson", data.getStreamTitle());
		assertEquals("Aymeen", data.artist);
		assertEquals("Lessons", data.album);
		assertEquals("2020", data.year);
		// An invalid descriptor shows the task closed the asset after reading it.
		assertFalse(asset.getFileDescriptor().valid());

		// A file that can't be read is heard as null.
		AssetFileDescriptor unreadable = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(), 0, 0), new IllegalArgumentException("not audio"));
		new MetadataTask(heard::add).execute(unreadable);
		assertTrue(run.await(() -> heard.size() == 2, 10000));
		assertNull(heard.get(1));
		// After pending work has run, the count is still 2, so each execute reports exactly once.
		run.pump();
		assertEquals(2, heard.size());
	}

	/**
	 * Opens the progress dialog for the item as the screen's context menu would, and returns the
	 * track info dialog once it has been shown for the given time.
	 */
	private static Dialog showTrackInfo(AppRun run, Activity screen, AudioItem item, int times) throws InterruptedException
	{
		if (screen instanceof Podcast28955)
		{
			((Podcast28955) screen).trackInfoItem = item;
		}
		else
		{
			((Podcast28956) screen).trackInfoItem = item;
		}
		screen.showDialog(DIALOG_GETTING_TRACK_INFO);
		// Waiting for at least times, then pumping and requiring equality, catches a second track
		// info dialog that would otherwise appear after the wait.
		assertTrue(run.await(() -> trackInfoShown() >= times, 10000));
		run.pump();
		assertEquals(times, trackInfoShown());
		return ShadowDialog.getLatestDialog();
	}

	private static long trackInfoShown()
	{
		// Only support-library AlertDialogs are counted. The list holds every dialog shown during
		// the test, across screens, so the count only grows.
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog).count();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
