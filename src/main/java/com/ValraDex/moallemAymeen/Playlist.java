/*
 * Holds a podcast screen's ordered AudioItem tracks, its descriptive fields, a current-track
 * cursor and the repeat and shuffle settings, and moves the cursor with next and previous as the
 * repeat mode says. The nested PlaylistBuilder gathers tracks either from four parallel
 * string-array resources or by fetching and parsing RSS feeds with XmlPullParser, and build()
 * copies its fields into a new Playlist. The nested PlaylistLoader writes a playlist to a JSON
 * file and reads it back in two steps, open then readPlaylist. Both nested classes keep volatile
 * state and cancel flags, so another thread can watch or stop their work.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one podcast screen, with a cursor on the current track and the repeat and
 * shuffle modes the player follows.
 * <p>
 * A playlist is made by a {@link PlaylistBuilder}: from the fixed tracks of the resource arrays,
 * or by expanding the podcast's feeds over the network. A {@link PlaylistLoader} saves it to and
 * reads it from a JSON file in the app's storage.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Kept with the playlist; the order of play does not depend on it. */
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/** When the feeds of a playlist are expanded: MANUAL = when the user or the screen asks. */
	public enum ExpandMode
	{
		MANUAL
	}

	/** Why the cursor moves: MANUAL = a next or previous request. */
	public enum AdvanceType
	{
		MANUAL
	}

	/** The entry of a {@code *_track_types} array that marks an RSS 2.0 feed to expand. */
	private static final String FEED_TYPE = "feed";

	public String id;
	public String name;
	/** The sub-folder of assets/ that holds the ASSET tracks; null or "" = assets/ itself. */
	public String rootFolder;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	public String summary;
	public String category;
	public String artwork;
	public String tags;
	/**
	 * build and readPlaylist add to this list; currentIndex is not adjusted when the list changes,
	 * so a caller that edits it must set the index again.
	 */
	public List<AudioItem> tracks = new ArrayList<AudioItem>();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state as last taken from the AudioService. */
	public AudioService.PlayState playerState = AudioService.PlayState.Stopped;
	/**
	 * -1 means no current track; every method that sets it leaves it either -1 or an index valid
	 * at that moment.
	 */
	private int currentIndex = -1;

	/**
	 * Private, so a Playlist comes only from PlaylistBuilder.build or PlaylistLoader.readPlaylist.
	 */
	private Playlist()
	{
	}

	/**
	 * @param typesArrayRes a {@code *_track_types} string array.
	 * @param filesArrayRes the matching {@code *_track_files} string array.
	 * @return true if any entry is a feed, which must be expanded over the network.
	 */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);

		// Only entries present in both arrays are looked at, so entries of a types array beyond
		// the end of the files array don't count.
		for (int i = 0; (i < types.length) && (i < files.length); i++)
		{
			// trim lets an entry written as " feed " still count.
			if (FEED_TYPE.equals(types[i].trim()))
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return tracks.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < tracks.size());
	}

	/**
	 * @return the track at index, or null if there is none.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/**
	 * @return the uri of the track at index, or null if there is none.
	 */
	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * @return the index of the current track, -1 if there is none.
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index that is not valid clears the current track (-1).
	 */
	public void setCurrentIndex(int index)
	{
		// Example: with 3 tracks, 2 is kept, while 3 or -5 become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 test keeps isCurrentIndex(-1) false even while there is no current track.
		return (index != -1) && (index == currentIndex);
	}

	/**
	 * @return the current track, or null if there is none.
	 */
	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * @return the index of this very item instance, -1 if it is not in the playlist. Use
	 * indexOf(item.uri) to find the same track in a playlist read again.
	 */
	public int indexOf(AudioItem item)
	{
		return tracks.indexOf(item);
	}

	/**
	 * @return the index of the first track with this uri, -1 if there is none.
	 */
	public int indexOf(String uri)
	{
		if (uri != null)
		{
			for (int i = 0; i < tracks.size(); i++)
			{
				// Calling equals on the argument skips tracks whose uri is null.
				if (uri.equals(tracks.get(i).uri))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Moves the current track forward, as the repeat mode says:
	 * <ul>
	 * <li>ONE_TRACK: the current track stays current (it is played again);</li>
	 * <li>ALL_TRACKS: after the last track comes the first;</li>
	 * <li>OFF: the last track stays current, so the index does not change. A player tells the end
	 * of the playlist by that: the index is the same as before and the mode is not ONE_TRACK.</li>
	 * </ul>
	 * With no current track the first track becomes current. An empty playlist does not change.
	 * The shuffle mode does not change the order.
	 */
	public void next(AdvanceType advanceType)
	{
		// Example with 3 tracks and current 2: OFF leaves 2, ALL_TRACKS gives 0, ONE_TRACK leaves
		// 2; from current 0 every mode but ONE_TRACK gives 1.
		int count = tracks.size();

		if (count > 0)
		{
			if (currentIndex < 0)
			{
				currentIndex = 0;
			}
			else if (repeatMode == RepeatMode.ONE_TRACK)
			{
				// the same track again
			}
			else if (currentIndex + 1 < count)
			{
				currentIndex++;
			}
			else if (repeatMode == RepeatMode.ALL_TRACKS)
			{
				currentIndex = 0;
			}
		}
	}

	/**
	 * next() backwards: ONE_TRACK keeps the current track, ALL_TRACKS goes from the first track to
	 * the last, OFF keeps the first track current. With no current track the first track becomes
	 * current.
	 */
	public void previous()
	{
		// Example with 3 tracks and current 0: OFF leaves 0 and ALL_TRACKS gives 2.
		int count = tracks.size();

		if (count > 0)
		{
			if (currentIndex < 0)
			{
				currentIndex = 0;
			}
			else if (repeatMode == RepeatMode.ONE_TRACK)
			{
				// the same track again
			}
			else if (currentIndex > 0)
			{
				currentIndex--;
			}
			else if (repeatMode == RepeatMode.ALL_TRACKS)
			{
				currentIndex = count - 1;
			}
		}
	}

	/**
	 * @return true if other is the same playlist, in this or another version: the same id.
	 * False for null.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		if (other == null)
		{
			return false;
		}
		// Two playlists with null ids count as the same only when they are one instance.
		return (this == other) || ((id != null) && id.equals(other.id));
	}

	/**
	 * Stricter than isSamePlaylist: the same instance, or the same playlist with the same tracks in
	 * the same order.
	 */
	public boolean isEqual(Playlist other)
	{
		if (this == other)
		{
			return true;
		}
		// isSamePlaylist also rejects null, so other is not null past this test.
		if (!isSamePlaylist(other) || (other.tracks.size() != tracks.size()))
		{
			return false;
		}
		for (int i = 0; i < tracks.size(); i++)
		{
			if (!AudioItem.areSame(tracks.get(i), other.tracks.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @param typeName an entry of a {@code *_track_types} array: "asset", "remote", "live_stream"
	 * or "feed".
	 */
	private static AudioItem.Type typeOf(String typeName)
	{
		// Example: " live_stream " becomes the name LIVE_STREAM; a name with no matching
		// AudioItem.Type constant makes valueOf throw IllegalArgumentException.
		return AudioItem.Type.valueOf(typeName.trim().toUpperCase(Locale.US));
	}

	/**
	 * Only the four given fields are set; album, artist and pubDate stay as a new AudioItem has
	 * them.
	 */
	private static AudioItem createItem(String uri, String title, String description, AudioItem.Type type)
	{
		AudioItem item = new AudioItem();
		item.uri = uri;
		item.title = title;
		item.description = description;
		item.type = type;
		return item;
	}

	/**
	 * Makes a {@link Playlist}. Two uses:
	 * <ul>
	 * <li>{@code new PlaylistBuilder(context)} + loadFromResources: the fixed tracks of the
	 * resource arrays, read at once on the calling thread (no network);</li>
	 * <li>{@code new PlaylistBuilder(id, name)} + addTracks: the feeds among the tracks are fetched
	 * and expanded into their episodes. addTracks blocks on the network, so a playlist manager calls
	 * it on its worker thread; cancel() may be called from any other thread.</li>
	 * </ul>
	 * The fields set before build() go into the playlist; expandMode and detailActivityClass
	 * describe the screen that asked for it.
	 */
	public static class PlaylistBuilder
	{
		/**
		 * Values of state, which moves from PENDING to RUNNING to FINISHED only inside addTracks.
		 */
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int FINISHED = 2;
		/**
		 * Milliseconds for a feed request: 15 s to connect and 30 s between reads.
		 */
		private static final int CONNECT_TIMEOUT_MS = 15000;
		private static final int READ_TIMEOUT_MS = 30000;

		public String id;
		public String name;
		public String rootFolder;
		public String description;
		public String imageUrl;
		public String author;
		public String link;
		public String summary;
		public String category;
		public String artwork;
		public String tags;
		/** Tracks the built playlist starts with; loadFromResources and addTracks add to them. */
		public List<AudioItem> tracks;
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The class name of the screen that shows one episode of the playlist. */
		public String detailActivityClass;

		/**
		 * volatile so that a thread other than the one in addTracks sees the state and the flags
		 * at once, without locks.
		 */
		private volatile int state = PENDING;
		private volatile boolean cancelled;
		/** Set when a feed could not be fetched or read; build() then gives null. */
		private volatile boolean failed;

		/**
		 * For a playlist of the screen's own tracks; the id and the modes are set in the fields.
		 * The context is not kept.
		 */
		public PlaylistBuilder(Context context)
		{
		}

		/**
		 * For expanding a playlist's feeds.
		 */
		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track per entry of the four parallel string arrays, as they are: a "feed" entry
		 * becomes a FEED track and is not fetched.
		 * 
		 * @return this builder.
		 */
		public PlaylistBuilder loadFromResources(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int typesArrayRes)
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesArrayRes);
			String[] titles = resources.getStringArray(titlesArrayRes);
			String[] descriptions = resources.getStringArray(descriptionsArrayRes);
			String[] types = resources.getStringArray(typesArrayRes);
			// startTracks copies any tracks set before, so the resource tracks come after them.
			List<AudioItem> result = startTracks();

			// files sets the count: titles, descriptions and types must be at least as long, or
			// the loop throws ArrayIndexOutOfBoundsException; an unknown type name throws
			// IllegalArgumentException from typeOf.
			for (int i = 0; i < files.length; i++)
			{
				result.add(createItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
			}
			tracks = result;

			return this;
		}

		/**
		 * Adds the tracks of four parallel arrays. Each "feed" entry is fetched over HTTP as an RSS
		 * 2.0 feed and replaced by its episodes (the items with an enclosure, in the feed's order);
		 * every other entry becomes one track as it is. Blocks on the network: never call it on the
		 * main thread. A cancel() is seen between feeds and between items.
		 * 
		 * @return this builder; when a feed failed, its build() gives null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Marked RUNNING before any work, so isRunning turns true as soon as another thread
			// could look.
			state = RUNNING;
			try
			{
				List<AudioItem> result = startTracks();

				// cancelled is read before every entry; once it is set the rest are not added, and
				// build() gives null anyway.
				for (int i = 0; (i < files.length) && !cancelled; i++)
				{
					// Feed entries are matched by the trimmed type name before typeOf is reached,
					// so a feed entry never becomes a track itself.
					if (FEED_TYPE.equals(types[i].trim()))
					{
						try
						{
							fetchFeed(files[i], titles[i], result);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							failed = true;
							// One failed feed ends the whole run: later entries are not added, and
							// failed makes build() return null.
							break;
						}
						catch (XmlPullParserException e)
						{
							e.printStackTrace();
							failed = true;
							break;
						}
					}
					else
					{
						result.add(createItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
					}
				}
				// Assigned even after a cancel or a failure, so tracks holds what was gathered up
				// to that point.
				tracks = result;
			}
			finally
			{
				// finally sets FINISHED also when a RuntimeException, such as one for an unknown
				// type name, leaves the method.
				state = FINISHED;
			}

			return this;
		}

		/**
		 * @return the playlist, or null when a feed failed or the builder was cancelled.
		 */
		public Playlist build()
		{
			// A builder that never ran addTracks has both flags false and builds normally.
			if (cancelled || failed)
			{
				return null;
			}

			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.rootFolder = rootFolder;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.summary = summary;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.tags = tags;
			if (tracks != null)
			{
				// The tracks are copied into the playlist's own list, so later changes to the
				// builder's list don't reach it; the AudioItems themselves are shared.
				playlist.tracks.addAll(tracks);
			}
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;

			return playlist;
		}

		/** True until addTracks starts. */
		public boolean isPending()
		{
			return state == PENDING;
		}

		/** True while addTracks runs. */
		public boolean isRunning()
		{
			return state == RUNNING;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * Stops addTracks at its next feed or item; build() then gives null. Safe from any thread.
		 */
		public void cancel()
		{
			cancelled = true;
		}

		/**
		 * A new list holding the tracks set so far, so a list copied from another playlist is not
		 * changed.
		 */
		private List<AudioItem> startTracks()
		{
			List<AudioItem> result = new ArrayList<AudioItem>();
			if (tracks != null)
			{
				result.addAll(tracks);
			}
			return result;
		}

		/**
		 * Fetches the RSS 2.0 feed at feedUrl and adds its episodes to into.
		 * 
		 * @param feedTitle the entry's title, the episodes' album when the feed has no title.
		 */
		private void fetchFeed(String feedUrl, String feedTitle, List<AudioItem> into) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try
			{
				connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
				connection.setReadTimeout(READ_TIMEOUT_MS);
				connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");

				int responseCode = connection.getResponseCode();
				// Only 200 is accepted; any other code, even another 2xx, becomes an IOException
				// and marks the builder failed.
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + responseCode + " for " + feedUrl);
				}

				InputStream in = new BufferedInputStream(connection.getInputStream());
				try
				{
					readFeed(in, feedTitle, into);
				}
				finally
				{
					// The stream is closed before the connection is disconnected, and both happen
					// even when parsing throws.
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/**
		 * Reads rss/channel/item elements: title, description, pubDate, itunes:author (else author)
		 * and the url of the enclosure. An item becomes a REMOTE track whose album is the channel's
		 * title; items without an enclosure have no audio and are left out.
		 */
		private void readFeed(InputStream in, String feedTitle, List<AudioItem> into) throws IOException, XmlPullParserException
		{
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, getName returns the name as written with its prefix,
			// so "itunes:author" is matched literally.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(in, null);

			String album = feedTitle;
			AudioItem item = null;
			int itemDepth = 0;
			String itunesAuthor = null;
			String plainAuthor = null;
			int eventType = parser.getEventType();

			// cancelled is checked on every parse event, so a cancel stops even a long feed
			// part-way; the episodes found so far stay in into.
			while ((eventType != XmlPullParser.END_DOCUMENT) && !cancelled)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();

					if ("item".equals(tag))
					{
						item = new AudioItem();
						item.type = AudioItem.Type.REMOTE;
						item.album = album;
						// itemDepth keeps only the item's direct children in view: with rss at
						// depth 1 and channel at 2, an item is at 3 and its fields at 4.
						itemDepth = parser.getDepth();
						// Both authors are reset for each item, so one item's author never carries
						// over to the next.
						itunesAuthor = null;
						plainAuthor = null;
					}
					else if (item == null)
					{
						// rss > channel > title
						if ("title".equals(tag) && (parser.getDepth() == 3))
						{
							// Depth 3 picks the channel's own title and skips rss > channel >
							// image > title at depth 4; items before this element keep feedTitle
							// as their album.
							album = parser.nextText();
						}
					}
					else if (parser.getDepth() == itemDepth + 1)
					{
						if ("title".equals(tag))
						{
							item.title = parser.nextText();
						}
						else if ("description".equals(tag))
						{
							item.description = parser.nextText();
						}
						else if ("pubDate".equals(tag))
						{
							// Trimmed so whitespace around the date in the XML is not stored with
							// it.
							item.pubDate = parser.nextText().trim();
						}
						else if ("itunes:author".equals(tag))
						{
							itunesAuthor = parser.nextText();
						}
						else if ("author".equals(tag))
						{
							plainAuthor = parser.nextText();
						}
						else if ("enclosure".equals(tag))
						{
							// Read from the url attribute without consuming any text; with several
							// enclosures, the last one's url is kept.
							item.uri = parser.getAttributeValue(null, "url");
						}
					}
				}
				else if ((eventType == XmlPullParser.END_TAG) && (item != null) && "item".equals(parser.getName()))
				{
					// An enclosure without a url attribute also leaves uri null, so that item is
					// dropped too.
					if (item.uri != null)
					{
						// itunes:author wins over author whatever their order in the item.
						item.artist = (itunesAuthor != null) ? itunesAuthor : plainAuthor;
						into.add(item);
					}
					item = null;
				}
				// nextText leaves the element's end tag as the current event, so this next() moves
				// past it and that end tag never reaches the END_TAG test.
				eventType = parser.next();
			}
		}
	}

	/**
	 * Keeps a playlist as a JSON file in the app's storage (Context.openFileOutput). The file also
	 * holds the time of the save, which open() reads into savedTimeMillis; unlike the file's own
	 * time it stays with the content when the file is copied.
	 * <p>
	 * Loading is open() then readPlaylist(). cancelState may be set from another thread; it stops
	 * a load (a save, which is short, is not stopped).
	 */
	public static class PlaylistLoader
	{
		public enum CancelState
		{
			CANCELLED
		}

		/**
		 * Values of state: PENDING before any work and between open and readPlaylist, RUNNING
		 * during file work, FINISHED after readPlaylist or save.
		 */
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int FINISHED = 2;

		/**
		 * Keys of the JSON file; save and readPlaylist must use the same set, or saved fields are
		 * lost on reading.
		 */
		private static final String KEY_SAVED_TIME = "savedTimeMillis";
		private static final String KEY_ID = "id";
		private static final String KEY_NAME = "name";
		private static final String KEY_ROOT_FOLDER = "rootFolder";
		private static final String KEY_DESCRIPTION = "description";
		private static final String KEY_IMAGE_URL = "imageUrl";
		private static final String KEY_AUTHOR = "author";
		private static final String KEY_LINK = "link";
		private static final String KEY_SUMMARY = "summary";
		private static final String KEY_CATEGORY = "category";
		private static final String KEY_ARTWORK = "artwork";
		private static final String KEY_TAGS = "tags";
		private static final String KEY_REPEAT_MODE = "repeatMode";
		private static final String KEY_SHUFFLE_MODE = "shuffleMode";
		private static final String KEY_TRACKS = "tracks";
		private static final String KEY_TITLE = "title";
		private static final String KEY_URI = "uri";
		private static final String KEY_ALBUM = "album";
		private static final String KEY_ARTIST = "artist";
		private static final String KEY_PUB_DATE = "pubDate";
		private static final String KEY_TYPE = "type";

		/**
		 * Checked after the file is read in open and before each track in readPlaylist.
		 */
		public volatile CancelState cancelState;
		/** Epoch milliseconds of the save of the opened file (or of the last save()). */
		public long savedTimeMillis;

		/** The playlist that save() writes. */
		private final Playlist playlist;
		/** The content of the opened file. */
		private JSONObject opened;
		private volatile int state = PENDING;
		private volatile boolean error;

		/** For loading. */
		public PlaylistLoader()
		{
			// Leaves playlist null, so save() must not be called on a loader made this way.
			this(null);
		}

		/** For saving playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its save time (savedTimeMillis).
		 * 
		 * @throws java.io.FileNotFoundException if there is no such file.
		 * @throws IOException if it can't be read or is not a playlist file.
		 */
		public void open(Context context, String file) throws IOException
		{
			state = RUNNING;
			try
			{
				// openFileInput throws FileNotFoundException, an IOException, for a missing file;
				// it lands in the IOException branch below, which sets error.
				String text = readText(context.openFileInput(file));
				// A cancel seen here leaves opened as it was; if nothing was opened before,
				// readPlaylist then throws.
				if (!isCancelled())
				{
					opened = new JSONObject(text);
					// A file without the key gives savedTimeMillis 0.
					savedTimeMillis = opened.optLong(KEY_SAVED_TIME, 0L);
				}
			}
			catch (JSONException e)
			{
				// The JSON error is wrapped in an IOException, so callers handle one exception
				// type.
				error = true;
				throw new IOException("Not a playlist file: " + file, e);
			}
			catch (IOException e)
			{
				error = true;
				throw e;
			}
			finally
			{
				// the opened file waits for readPlaylist
				state = PENDING;
			}
		}

		/**
		 * @return the playlist of the opened file, or null when the loader was cancelled.
		 * @throws IOException if no file was opened or its content is not a playlist.
		 */
		public Playlist readPlaylist(Context context) throws IOException
		{
			state = RUNNING;
			try
			{
				if (opened == null)
				{
					throw new IOException("No playlist file is open");
				}

				Playlist result = new Playlist();
				result.id = optString(opened, KEY_ID);
				result.name = optString(opened, KEY_NAME);
				result.rootFolder = optString(opened, KEY_ROOT_FOLDER);
				result.description = optString(opened, KEY_DESCRIPTION);
				result.imageUrl = optString(opened, KEY_IMAGE_URL);
				result.author = optString(opened, KEY_AUTHOR);
				result.link = optString(opened, KEY_LINK);
				result.summary = optString(opened, KEY_SUMMARY);
				result.category = optString(opened, KEY_CATEGORY);
				result.artwork = optString(opened, KEY_ARTWORK);
				result.tags = optString(opened, KEY_TAGS);
				// A missing mode key falls back to OFF or SEQUENTIAL; an unknown name throws
				// IllegalArgumentException, handled below.
				result.repeatMode = RepeatMode.valueOf(opened.optString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
				result.shuffleMode = ShuffleMode.valueOf(opened.optString(KEY_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));

				// The tracks array and each track's type are required: getJSONArray and getString
				// throw JSONException when they are missing.
				JSONArray tracks = opened.getJSONArray(KEY_TRACKS);
				for (int i = 0; i < tracks.length(); i++)
				{
					if (isCancelled())
					{
						// A cancel between tracks drops the partial playlist and returns null;
						// state still ends FINISHED.
						return null;
					}

					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = createItem(optString(track, KEY_URI), optString(track, KEY_TITLE), optString(track, KEY_DESCRIPTION), AudioItem.Type.valueOf(track.getString(KEY_TYPE)));
					item.album = optString(track, KEY_ALBUM);
					item.artist = optString(track, KEY_ARTIST);
					item.pubDate = optString(track, KEY_PUB_DATE);
					result.tracks.add(item);
				}

				return result;
			}
			catch (JSONException e)
			{
				error = true;
				throw new IOException("Not a playlist file", e);
			}
			catch (IllegalArgumentException e)
			{
				// an unknown mode or type name
				error = true;
				throw new IOException("Not a playlist file", e);
			}
			catch (IOException e)
			{
				error = true;
				throw e;
			}
			finally
			{
				// FINISHED even after an error, so isRunning turns false in every case.
				state = FINISHED;
			}
		}

		/**
		 * Writes the loader's playlist, with the time of the save, to file (replacing it).
		 * 
		 * @throws IOException if the file can't be written.
		 */
		public void save(Context context, String file) throws IOException
		{
			state = RUNNING;
			try
			{
				// The same time goes into the file and, after a successful write, into
				// savedTimeMillis.
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put(KEY_SAVED_TIME, now);
				// A null field is not stored: JSONObject.put with a null value removes the key,
				// and optString on reading turns the missing key back into null.
				json.put(KEY_ID, playlist.id);
				json.put(KEY_NAME, playlist.name);
				json.put(KEY_ROOT_FOLDER, playlist.rootFolder);
				json.put(KEY_DESCRIPTION, playlist.description);
				json.put(KEY_IMAGE_URL, playlist.imageUrl);
				json.put(KEY_AUTHOR, playlist.author);
				json.put(KEY_LINK, playlist.link);
				json.put(KEY_SUMMARY, playlist.summary);
				json.put(KEY_CATEGORY, playlist.category);
				json.put(KEY_ARTWORK, playlist.artwork);
				json.put(KEY_TAGS, playlist.tags);
				json.put(KEY_REPEAT_MODE, playlist.repeatMode.name());
				json.put(KEY_SHUFFLE_MODE, playlist.shuffleMode.name());

				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					JSONObject track = new JSONObject();
					track.put(KEY_TITLE, item.title);
					track.put(KEY_URI, item.uri);
					track.put(KEY_DESCRIPTION, item.description);
					track.put(KEY_ALBUM, item.album);
					track.put(KEY_ARTIST, item.artist);
					track.put(KEY_PUB_DATE, item.pubDate);
					// item.type must not be null, or name() throws.
					track.put(KEY_TYPE, item.type.name());
					tracks.put(track);
				}
				json.put(KEY_TRACKS, tracks);

				// MODE_PRIVATE replaces any earlier content of the file.
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try
				{
					// The whole JSON is written in one call as UTF-8, the encoding readText
					// decodes.
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				// Updated only after the write and the close succeeded.
				savedTimeMillis = now;
			}
			catch (JSONException e)
			{
				error = true;
				throw new IOException("Can't write the playlist", e);
			}
			catch (IOException e)
			{
				error = true;
				throw e;
			}
			finally
			{
				state = FINISHED;
			}
		}

		/** True after a failed open, readPlaylist or save. */
		public boolean hasError()
		{
			return error;
		}

		public boolean isCancelled()
		{
			return cancelState == CancelState.CANCELLED;
		}

		/** True before any work, and while an opened file waits for readPlaylist. */
		public boolean isPending()
		{
			return state == PENDING;
		}

		/** True while the file is read or written. */
		public boolean isRunning()
		{
			return state == RUNNING;
		}

		/** A missing key (a null field at the save) gives null. */
		private static String optString(JSONObject json, String key)
		{
			// isNull is true for a missing key and for a JSON null, and both give null here;
			// optString alone would return a string for them.
			return json.isNull(key) ? null : json.optString(key);
		}

		private static String readText(InputStream in) throws IOException
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				// Decoded only after all bytes are read, so a multibyte character split between
				// two reads stays intact.
				return bytes.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
	}
}
