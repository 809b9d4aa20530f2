/*
 * Read-only view of the cache for screens, plus the callback type that AudioCacheMap uses to
 * report changes to entries.
 */
package com.ValraDex.moallemAymeen;

/**
 * What a screen's episode list reads from the audio cache: the saved play position and the cache
 * state of an episode, both keyed by the episode's URI. AudioCacheService implements it.
 */
public interface AudioCacheApi
{
	/**
	 * Reports every state change of a cache entry. AudioCacheMap calls it for the URI whose entry
	 * changed, with the entry's state after the change.
	 */
	interface StatusListener
	{
		/**
		 * Called outside the map's lock and possibly off the main thread, because the map is also
		 * changed from the loader and saver threads.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

	/**
	 * The saved play position in milliseconds, or -1 when none is saved.
	 */
	int getProgress(String fromUri);

	/**
	 * The cache state of the URI; NONE when the cache does not know it.
	 */
	CacheItem.CacheState getStatus(String fromUri);
}
