/*
 * Lists the loading, feed-fetching and saving phases of a playlist, each with in-progress, done,
 * cancelled and error outcomes; because values are kept and sent by name, renaming one breaks what
 * was stored or broadcast earlier.
 */
package com.ValraDex.moallemAymeen;

/**
 * What a playlist manager is doing, or how its last job ended. Stored by name in the manager's
 * preferences and sent by name in its broadcasts' STATUS extra.
 */
public enum PlaylistStatus
{
	/** Nothing was ever stored. */
	UNKNOWN,
	LOADING,
	/** The playlist file was loaded and was young enough. */
	FRESH,
	/** The playlist file is older than the allowed age, so it was not used. */
	STALE,
	/** There is no playlist file. */
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	/** The feeds of the playlist are being fetched. */
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
