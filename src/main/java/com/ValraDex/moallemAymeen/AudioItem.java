/*
 * Holds one track's text fields and type, compares tracks by uri, and flattens an item into a
 * Parcel in a fixed field order. The private Parcel constructor must read the fields in the same
 * order that writeToParcel writes them, so a new field means changing both. A shared EMPTY
 * sentinel stands for no track: isSameTrack never matches it, not even against itself, though
 * areSame does by identity.
 */
package com.ValraDex.moallemAymeen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an episode of a podcast feed, a remote audio file, a live stream
 * or an audio file packaged under assets/.
 * <p>
 * Parcelable, so it can travel in a Bundle or an Intent extra. It is deliberately not also
 * Serializable, which would make {@code Intent.putExtra(String, AudioItem)} ambiguous.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track's uri points. The names match the entries of the {@code *_track_types} string
	 * arrays ("asset", "remote", "live_stream", "feed") in upper case.
	 */
	public enum Type
	{
		/** A file under assets/, in the playlist's rootFolder. */
		ASSET,
		/** An audio file fetched over the network. */
		REMOTE,
		/** A live stream: it is played while it is received and has no end. */
		LIVE_STREAM,
		/** An RSS 2.0 feed, expanded by Playlist.PlaylistBuilder into REMOTE episodes. */
		FEED;

		/**
		 * The same test as AudioItem.isLive, available from the Type alone.
		 */
		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	/** The sentinel returned by empty(). */
	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String uri;
	public String description;
	public String album;
	public String artist;
	/** The publication date as the feed gave it; read it with DateParser.parse. */
	public String pubDate;
	/**
	 * May be null, for example on an item built by the package-private constructor and not yet
	 * filled; the parcel code writes null for it.
	 */
	public Type type;

	/**
	 * Package-private: items are built inside this package and filled field by field.
	 */
	AudioItem()
	{
	}

	private AudioItem(Parcel in)
	{
		title = in.readString();
		uri = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		pubDate = in.readString();
		String typeName = in.readString();
		// A null name comes back as a null type; an unknown name makes valueOf throw
		// IllegalArgumentException.
		type = (typeName != null) ? Type.valueOf(typeName) : null;
	}

	/**
	 * @return a non-null item that is the same track as no other item, for comparisons where
	 * nothing is playing.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * @return true if the uri is fetched over the network: a remote file or a live stream.
	 */
	public boolean isRemote()
	{
		// A FEED or ASSET item, or one with a null type, is not remote.
		return (type == Type.REMOTE) || (type == Type.LIVE_STREAM);
	}

	/**
	 * @return true for a live stream, which can be played but not downloaded.
	 */
	public boolean isLive()
	{
		return type == Type.LIVE_STREAM;
	}

	/**
	 * @return true for an audio file packaged under assets/.
	 */
	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * Two items are the same track when they have the same uri.
	 * 
	 * @return false for null and whenever either item is the empty() sentinel.
	 */
	public boolean isSameTrack(AudioItem other)
	{
		// A null uri never matches, not even another null uri.
		return (other != null) && (this != EMPTY) && (other != EMPTY)
				&& (uri != null) && uri.equals(other.uri);
	}

	/**
	 * Null-safe form of isSameTrack: the same instance (null included) is always the same.
	 */
	public static boolean areSame(AudioItem first, AudioItem second)
	{
		// Identity is tested first, so areSame(null, null) and areSame(empty(), empty()) are true,
		// although isSameTrack is false for both.
		if (first == second)
		{
			return true;
		}
		// A null first with a non-null second, or the reverse, gives false.
		return (first != null) && first.isSameTrack(second);
	}

	@Override
	public int describeContents()
	{
		// The parcel holds no file descriptors, so no flags are needed.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(pubDate);
		// Written by name, so reordering the enum does not change what a parcel decodes to.
		dest.writeString((type != null) ? type.name() : null);
	}

	/**
	 * The Parcelable contract requires this field; the platform finds it by the name CREATOR
	 * through reflection.
	 */
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
