/*
 * Tests the Playlist model directly, with no screens. PlaylistBuilder.addTracks fetches feeds from
 * the host on AppRun.PORT and turns them into items; PlaylistLoader writes a playlist to app
 * storage and reads it back along with its save time; next and previous move the current index.
 * Each test builds its own playlists, so only the feed test needs an AppRun.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules under the episode lists: how Playlist.PlaylistBuilder expands a feed into episodes,
 * how Playlist.PlaylistLoader keeps a playlist and the time of its save, and how next() and
 * previous() move through a playlist in each repeat mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Base URL for the feeds and wav files, each under its screen's folder.
	 */
	private static final String HOST = "http://127.0.0.1:" + AppRun.PORT + "/";

	@Test
	public void aFeedIsExpandedIntoItsEpisodesAndAnythingElseFailsOrStops() throws Exception
	{
		// The instance is not kept; the test only needs one to be created before anything is
		// fetched.
		new AppRun();
		// Four parallel arrays, matched by index: uri, title, description and type. The "feed"
		// entry is expanded into its episodes, and the "remote" entry becomes one item as given.
		Playlist playlist = new Playlist.PlaylistBuilder("stories", "Stories").addTracks(
				new String[] {HOST + "Podcast28956/feed.xml", HOST + "Podcast28071/lesson1.wav"},
				new String[] {"Story feed", "Lesson 1"},
				new String[] {"The stories feed.", "Greetings"},
				new String[] {"feed", "remote"}).build();

		// The feed's three episodes plus the one remote lesson make 4.
		assertEquals(4, playlist.size());
		AudioItem episode = playlist.getItem(0);
		assertEquals("The patient gardener", episode.title);
		assertEquals("A gardener plants a tree he will never sit under, and tells his grandson why.", episode.description);
		assertEquals("Fri, 19 Jan 2024 18:30:00 +0000", episode.pubDate);
		assertEquals("Moallem Aymeen", episode.artist);
		assertEquals("Stories", episode.album);
		// Feed episodes come first, in feed order, and take their album from the builder's name,
		// "Stories".
		assertEquals(HOST + "Podcast28956/episode3.wav", episode.uri);
		assertEquals(AudioItem.Type.REMOTE, episode.type);
		assertEquals("The merchant and the well", playlist.getItem(2).title);
		AudioItem fixed = playlist.getItem(3);
		assertEquals(Arrays.asList("Lesson 1", "Greetings", HOST + "Podcast28071/lesson1.wav", AudioItem.Type.REMOTE),
				Arrays.asList(fixed.title, fixed.description, fixed.uri, fixed.type));

		// an answer that is not a feed fails the whole expansion
		assertNull(new Playlist.PlaylistBuilder("stories", "Stories").addTracks(new String[] {HOST + "Podcast28071/lesson1.wav"},
				new String[] {"Story feed"}, new String[] {""}, new String[] {"feed"}).build());
		// a cancelled expansion gives no playlist
		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("stories", "Stories");
		// Earlier, a wav file given as a feed made build return null rather than a partial
		// playlist; cancelling before addTracks also makes it return null.
		cancelled.cancel();
		assertNull(cancelled.addTracks(new String[] {HOST + "Podcast28956/feed.xml"}, new String[] {"Story feed"}, new String[] {""}, new String[] {"feed"}).build());
	}

	@Test
	public void aSavedPlaylistReadsBackWithTheTimeOfItsSave() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("lessons", "Lessons");
		builder.rootFolder = "audio";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.tracks = Arrays.asList(item("Week 1", "Week 1: Meeting people", "Mon, 01 Jan 2024 08:00:00 +0000", AudioItem.Type.REMOTE),
				item("intro.mp3", "Intro", null, AudioItem.Type.ASSET));
		// before and after bracket the save, so the stored time can be checked without a fixed
		// clock.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(builder.build()).save(context, "lessons.json");
		long after = System.currentTimeMillis();

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// open makes savedTimeMillis available before readPlaylist is called; the test calls them
		// in that order.
		loader.open(context, "lessons.json");
		assertTrue(before <= loader.savedTimeMillis && loader.savedTimeMillis <= after);
		Playlist read = loader.readPlaylist(context);
		assertEquals(Arrays.asList("lessons", "Lessons", "audio", Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, 2),
				Arrays.asList(read.id, read.name, read.rootFolder, read.repeatMode, read.shuffleMode, read.size()));
		AudioItem first = read.getItem(0);
		assertEquals(Arrays.asList("Week 1", "Week 1: Meeting people", "About Week 1", "Lessons", "Moallem Aymeen", "Mon, 01 Jan 2024 08:00:00 +0000", AudioItem.Type.REMOTE),
				Arrays.asList(first.uri, first.title, first.description, first.album, first.artist, first.pubDate, first.type));
		// A null pubDate comes back as null.
		assertNull(read.getItem(1).pubDate);
		assertEquals(AudioItem.Type.ASSET, read.getItem(1).type);

		// no file is told apart from a file that is not a playlist (NOT_FOUND vs ERROR_LOADING)
		try
		{
			// A file that does not exist throws FileNotFoundException.
			new Playlist.PlaylistLoader().open(context, "missing.json");
			fail("no FileNotFoundException");
		}
		catch (FileNotFoundException expected)
		{
		}
		// A file that exists but holds XML instead of a playlist.
		OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		out.write("<rss/>".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
		try
		{
			broken.open(context, "broken.json");
			fail("no IOException");
		}
		catch (IOException expected)
		{
			// Such a file gives an IOException that is not FileNotFoundException, and the loader
			// records the failure in hasError.
			assertFalse(expected instanceof FileNotFoundException);
			assertTrue(broken.hasError());
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("three", "Three");
		builder.tracks = Arrays.asList(item("a", "A", null, AudioItem.Type.REMOTE), item("b", "B", null, AudioItem.Type.REMOTE),
				item("c", "C", null, AudioItem.Type.REMOTE));
		Playlist playlist = builder.build();

		// with no current track, both start at the first
		playlist.next(Playlist.AdvanceType.MANUAL);
		// From -1, next moves to index 0.
		assertEquals(0, playlist.getCurrentIndex());
		// -1 clears the current track again, so previous is also tried from no track.
		playlist.setCurrentIndex(-1);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		// OFF: the ends stay where they are
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceType.MANUAL);
		playlist.next(Playlist.AdvanceType.MANUAL);
		playlist.next(Playlist.AdvanceType.MANUAL);
		// Three moves from index 0 under OFF go to 1, then 2, and then stay at 2.
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS: round from the last to the first and back
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, next from 2 wraps to 0, and previous from 0 wraps back to 2.
		playlist.next(Playlist.AdvanceType.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK: the same track again
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.next(Playlist.AdvanceType.MANUAL);
		playlist.previous();
		// Under ONE_TRACK, neither move changes index 1.
		assertEquals(1, playlist.getCurrentIndex());

		// an empty playlist has no current track to move to
		Playlist empty = new Playlist.PlaylistBuilder("none", "None").build();
		empty.next(Playlist.AdvanceType.MANUAL);
		// With zero items, next leaves the index at -1, meaning no current track.
		assertEquals(-1, empty.getCurrentIndex());
	}

	private static AudioItem item(String uri, String title, String pubDate, AudioItem.Type type)
	{
		AudioItem item = new AudioItem();
		item.uri = uri;
		item.title = title;
		// The description comes from the uri, so "Week 1" gives "About Week 1", which the round
		// trip above checks.
		item.description = "About " + uri;
		item.album = "Lessons";
		item.artist = "Moallem Aymeen";
		item.pubDate = pubDate;
		item.type = type;
		return item;
	}
}
