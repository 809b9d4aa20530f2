/*
 * Turns a millisecond play position into a minutes-and-seconds string for display.
 */
package com.ValraDex.moallemAymeen;

import java.util.Locale;

/**
 * Formats play positions for the current-time view.
 */
final class TimeFormatter
{
	/**
	 * Formats a position as minutes and two-digit seconds, e.g. 75000 as "1:15" and 3725000 as
	 * "62:05". Minutes are not split into hours.
	 *
	 * @param ms the position in milliseconds, not negative
	 * @return the position as "m:ss"
	 */
	static String format(int ms)
	{
		// Integer division drops the leftover milliseconds, so 75999 becomes 75 seconds and shows
		// as "1:15"; it never rounds up.
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
