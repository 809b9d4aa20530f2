/*
 * Fetches a SHOUTcast server's one-line status page for a stream address and turns it into
 * TrackData. doInBackground does the HTTP work and chooses between a parsed status, an error
 * result made by failure, or null, while parseStatus and readBody handle the text.
 */
package com.ValraDex.moallemAymeen;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its status, SHOUTcast style: the status page is "/7.html" on
 * the stream's own scheme, host and port (for "http://radio.example:8000/;stream.mp3" that is
 * "http://radio.example:8000/7.html"). Its body holds one line of seven comma-separated values:
 * current listeners, stream status (1 = online), peak listeners, max listeners, unique listeners,
 * bitrate and the stream title, which may itself hold commas.
 * <p>
 * The result: the parsed status; or, with errorCode -1, an answer that could not be read as a
 * status, or, with errorCode -3, an HTTP error page, errorBody holding the body in both cases; or
 * null when no answer came at all.
 */
public class OnlineCheckTask extends TrackInfoTask<String>
{
	private static final String STATUS_PAGE = "/7.html";
	private static final int TIMEOUT_MILLIS = 15000;

	public OnlineCheckTask (Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackData doInBackground (String... streamUris)
	{
		HttpURLConnection connection = null;

		try
		{
			URL streamUrl = new URL(streamUris[0]);
			// getPort is -1 when the address names no port, and the URL constructor then uses the
			// scheme's default port; the path and query of the stream address are dropped.
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), STATUS_PAGE);

			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTcast server sends the status page only to a browser; anyone else gets the
			// stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			int responseCode = connection.getResponseCode();
			// 4xx and 5xx answers carry their body on the error stream, not on the input stream.
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
			{
				return failure(-3, readBody(connection.getErrorStream()));
			}

			String body = readBody(connection.getInputStream());
			TrackData data = parseStatus(body);
			return (data != null) ? data : failure(-1, body);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A malformed address, or a connection or read that fails or times out, ends here and
			// gives null.
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Returns null when the body is not the seven-value status line.
	 */
	private static TrackData parseStatus (String body)
	{
		String text = body;
		String lower = body.toLowerCase(Locale.US);
		// Some servers wrap the line in an HTML page; the text between <body> and </body> is
		// taken, located case-insensitively in the lowercased copy and cut from the original.
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start >= 0 && end > start)
			text = body.substring(start + "<body>".length(), end);

		// The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,News, talk" gives
		// values[6] = "News, talk".
		String[] values = text.trim().split(",", 7);
		if (values.length < 7)
			return null;

		// Html.fromHtml turns entities such as &amp; in the title back into characters.
		TrackData data = new TrackData(Html.fromHtml(values[6]).toString().trim());
		try
		{
			data.currentListeners = Integer.parseInt(values[0].trim());
			data.status = Integer.parseInt(values[1].trim());
			data.peakListeners = Integer.parseInt(values[2].trim());
			data.maxListeners = Integer.parseInt(values[3].trim());
			data.uniqueListeners = Integer.parseInt(values[4].trim());
			data.bitrate = Integer.parseInt(values[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return data;
	}

	private static TrackData failure (int errorCode, String body)
	{
		TrackData data = new TrackData("");
		data.errorCode = errorCode;
		data.errorBody = body;
		return data;
	}

	/**
	 * A missing stream (an error page without a body) reads as "".
	 */
	private static String readBody (InputStream in) throws IOException
	{
		if (in == null)
			return "";

		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			// The body is decoded as UTF-8 only after all bytes are in, so a character split
			// across two reads is not broken.
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
