package com.ValraDex.moallemAymeen;

/**
 * How episodes are played by default (the DEFAULT_PLAY_MODE preference, stored by name).
 */
public enum PlayMode
{
	/** Episodes are played while they are received. */
	STREAM
}
