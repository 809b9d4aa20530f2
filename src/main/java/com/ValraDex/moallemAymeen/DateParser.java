/*
 * Turns a feed date string into a Date by trying a list of SimpleDateFormat patterns in order,
 * each in US English with UTC as its zone, and taking the first one that reads the whole trimmed
 * text; text that no pattern reads fully falls back to the epoch date.
 */
package com.ValraDex.moallemAymeen;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that podcast feeds carry: the RFC 822 dates of RSS 2.0 ({@code <pubDate>}, e.g.
 * "Tue, 10 Jun 2003 04:00:00 GMT").
 */
final class DateParser
{
	/**
	 * RFC 822 forms, the most complete first: with and without the day name and the seconds. "z"
	 * reads zone names (GMT, EST) and "Z" numeric offsets (+0000). "yy" reads a two-digit year in
	 * the current century window and a four-digit year as it is.
	 */
	private static final String[] RFC822_PATTERNS =
	{
		"EEE, d MMM yy HH:mm:ss z",
		"EEE, d MMM yy HH:mm:ss Z",
		"EEE, d MMM yy HH:mm z",
		"EEE, d MMM yy HH:mm Z",
		"d MMM yy HH:mm:ss z",
		"d MMM yy HH:mm:ss Z",
		"d MMM yy HH:mm z",
		"d MMM yy HH:mm Z",
		"EEE, d MMM yy HH:mm:ss",
		"EEE, d MMM yy",
		"d MMM yy",
	};

	private DateParser()
	{
	}

	/**
	 * @param text an RFC 822 date; null or unreadable text is allowed.
	 * @return the date, never null: new Date(0) when the text can't be read.
	 */
	static Date parse(String text)
	{
		Date result = null;

		if (text != null)
		{
			// Trimming first lets whitespace around the date in the XML pass the whole-text check.
			result = parseWith(RFC822_PATTERNS, text.trim());
		}

		return (result != null) ? result : new Date(0);
	}

	/**
	 * Tries each pattern in turn; a pattern counts only when it reads the whole text.
	 * SimpleDateFormat is not thread-safe, so each call makes its own.
	 */
	private static Date parseWith(String[] patterns, String text)
	{
		for (String pattern : patterns)
		{
			// Locale.US makes day and month names read in English whatever the device language is.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);

			// Example: for "Tue, 10 Jun 2003 04:00" the pattern "EEE, d MMM yy" reads only up to
			// the year, and this check rejects that partial match instead of dropping the time.
			if ((date != null) && (position.getIndex() == text.length()))
			{
				return date;
			}
		}
		return null;
	}
}
