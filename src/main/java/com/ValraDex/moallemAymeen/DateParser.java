package com.ValraDex.moallemAymeen;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that podcast feeds carry: RFC 822 dates of RSS 2.0 ({@code <pubDate>}, e.g.
 * "Tue, 10 Jun 2003 04:00:00 GMT") and ISO 8601 dates (e.g. "2003-06-10T04:00:00Z").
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

	/**
	 * ISO 8601 forms, after parse has turned a "Z" or "+hh:mm" zone into "+0000" / "+hhmm". Forms
	 * without a zone are read as UTC.
	 */
	private static final String[] ISO8601_PATTERNS =
	{
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
	};

	private DateParser()
	{
	}

	/**
	 * @param text an RFC 822 or ISO 8601 date; null or unreadable text is allowed.
	 * @return the date, never null: new Date(0) when the text can't be read.
	 */
	static Date parse(String text)
	{
		Date result = null;

		if (text != null)
		{
			String trimmed = text.trim();

			if ((trimmed.length() >= 10) && Character.isDigit(trimmed.charAt(0)) && (trimmed.charAt(4) == '-'))
			{
				// ISO 8601: a trailing Z means UTC; "+hh:mm" becomes "+hhmm" for the Z pattern.
				String iso = trimmed;
				if (iso.endsWith("Z") || iso.endsWith("z"))
				{
					iso = iso.substring(0, iso.length() - 1) + "+0000";
				}
				else if (iso.matches(".*T.*[+-]\\d\\d:\\d\\d$"))
				{
					iso = iso.substring(0, iso.length() - 3) + iso.substring(iso.length() - 2);
				}
				result = parseWith(ISO8601_PATTERNS, iso);
			}
			if (result == null)
			{
				result = parseWith(RFC822_PATTERNS, trimmed);
			}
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
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);

			if ((date != null) && (position.getIndex() == text.length()))
			{
				return date;
			}
		}
		return null;
	}
}
