/*
 * Holds the cache's record of one episode URI: its download or play state, whether its file is
 * complete, the file's name in the cache directory, and a saved play position; empty() hands out a
 * fresh record with the field defaults.
 */
package com.ValraDex.moallemAymeen;

/**
 * One entry of an AudioCacheMap: what the cache knows about one episode URI. The map is the only
 * writer; readers get the live entry.
 */
public class CacheItem
{
	/**
	 * The download states (NONE to READY) and the play states (PLAYING to STOPPED) of an entry.
	 * Its name() is broadcast in the STATUS extra and stored in the cache file.
	 */
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;

	/**
	 * True once the file named by fileName holds the whole download.
	 */
	public boolean downloaded;

	/**
	 * Name of the downloaded file inside the cache directory; "" until a download is queued.
	 */
	public String fileName = "";

	/**
	 * Saved play position in milliseconds; -1 when none is saved.
	 */
	public int progress = -1;

	/**
	 * A new entry that stands for an unknown URI: state NONE, not downloaded, no file, no position.
	 */
	public static CacheItem empty()
	{
		// Each call returns a new instance, so a caller that changes it changes no other entry.
		return new CacheItem();
	}
}
