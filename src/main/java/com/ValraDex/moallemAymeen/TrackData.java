/*
 * Carries the result of one track lookup from a background task to its listener. A task creates
 * one with the title, fills the public fields it knows and leaves the rest at their defaults.
 */
package com.ValraDex.moallemAymeen;

/**
 * What a TrackInfoTask found out about a track: a live stream's server status (OnlineCheckTask) or
 * the tags of an audio file (MetadataTask, ItemFetchTask). Fields a task does not fill keep their
 * defaults: 0 for the numbers, null for the tags.
 */
public class TrackData
{
	/**
	 * Built once when the class loads; empty() returns this one object every time, which is what
	 * makes comparison by identity work.
	 */
	private static final TrackData EMPTY = new TrackData("");

	/** The stream server's status: 0 = offline, anything else = online. */
	public int status;
	/**
	 * Listener counts as read from the stream server's status; they stay 0 for file lookups, which
	 * fill only the tags.
	 */
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s, as the stream server reports it. */
	public int bitrate;

	public String artist;
	public String album;
	public String year;

	/**
	 * 0 when the server's status was read. -1: the answer could not be read as a status; -3: the
	 * server answered with an HTTP error page. errorBody then holds the answer's body.
	 */
	public int errorCode;
	public String errorBody;

	private final String streamTitle;

	/**
	 * A null title is kept as "".
	 */
	TrackData (String streamTitle)
	{
		this.streamTitle = (streamTitle != null) ? streamTitle : "";
	}

	/**
	 * The marker for "no data". Always the same instance, so callers compare it by identity.
	 */
	public static TrackData empty ()
	{
		return EMPTY;
	}

	/**
	 * The title the stream is playing now, or the title tag of a file. Never null; "" = none.
	 */
	public String getStreamTitle ()
	{
		return streamTitle;
	}
}
