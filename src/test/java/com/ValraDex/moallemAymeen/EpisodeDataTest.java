/*
 * Checks two kinds of episode data under Robolectric: DateParser reads the date forms a feed may
 * use and turns anything else into the epoch, and AudioItem keeps every field through a write to a
 * Parcel and a read back.
 */
package com.ValraDex.moallemAymeen;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The data of one episode: the dates of its feed as DateParser reads them, and the AudioItem that
 * carries the episode through a Parcel (saved screen state, service intents).
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeDataTest
{
	/** Fri, 19 Jan 2024 18:30:00 UTC. */
	private static final long EVENING = 1705689000000L;

	@Test
	public void datesAreReadInTheirRfc822Forms() throws Exception
	{
		// The same instant written three ways must all equal EVENING: with a numeric zone, with a
		// named zone five hours behind (13:30 EST is 18:30 UTC), and with a two-digit year and no
		// seconds.
		assertEquals(EVENING, DateParser.parse("Fri, 19 Jan 2024 18:30:00 +0000").getTime());
		assertEquals(EVENING, DateParser.parse("Fri, 19 Jan 2024 13:30:00 EST").getTime());
		assertEquals(EVENING, DateParser.parse("19 Jan 24 18:30 GMT").getTime());

		// unreadable: the epoch, which the list and the episode screen show as no date
		assertEquals(0L, DateParser.parse("next Friday").getTime());
		// A valid date followed by other text is refused too, so the whole string has to match,
		// not only its start.
		assertEquals(0L, DateParser.parse("Fri, 19 Jan 2024 18:30:00 +0000 and more").getTime());
		// null gives a Date at the epoch, not an exception.
		assertEquals(0L, DateParser.parse(null).getTime());
	}

	@Test
	public void anAudioItemComesOutOfAParcelAsItWent() throws Exception
	{
		AudioItem item = new AudioItem();
		item.title = "Evening news";
		item.uri = "http://127.0.0.1:8765/live";
		item.description = "Live from the studio.";
		item.album = "Radio";
		item.artist = "Moallem Aymeen";
		item.pubDate = "Fri, 19 Jan 2024 18:30:00 +0000";
		item.type = AudioItem.Type.LIVE_STREAM;

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// The read must start from position 0, where the write began; otherwise readParcelable
		// would start after the written data.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();

		// All seven fields are compared as one list, so a failure shows every field side by side.
		assertEquals(Arrays.asList(item.title, item.uri, item.description, item.album, item.artist, item.pubDate, AudioItem.Type.LIVE_STREAM),
				Arrays.asList(copy.title, copy.uri, copy.description, copy.album, copy.artist, copy.pubDate, copy.type));
	}
}
