/*
 * Runs downloads for the audio cache on the IntentService's single worker thread, one queued
 * intent at a time, and reports each through LocalBroadcastManager. Cancellation crosses threads
 * through cancelTimes: onStartCommand records a cancel on the main thread as soon as it arrives,
 * the worker's read loop polls it before every read, and the cancel's own queued intent later
 * clears it. answeredCancels, touched only by the worker, keeps a cancel that already stopped or
 * outlasted a download from being answered a second time.
 */
package com.ValraDex.moallemAymeen;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files into the audio cache for AudioCacheService, one start command at a time.
 *
 * A start command without an action downloads FROM_URI to TO_PATH: an HTTP GET that sends the
 * ACCEPT_HEADER extra as its Accept header and refuses an answer whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES. The body goes to a temporary file next to TO_PATH, which is renamed to
 * TO_PATH once complete. With OVERWRITE false, a file already at TO_PATH counts as the download.
 *
 * The action CANCEL (with FROM_URI and TIMESTAMP) cancels the downloads of FROM_URI started up to
 * that time: the running one stops at its next read, queued ones end before they begin. Cancels
 * arrive in onStartCommand on the main thread while the worker thread downloads. A cancel that
 * reached no download (the URI was not being fetched) is answered with CANCELLED itself.
 *
 * Local broadcasts, all with AUDIO_CACHE_FILENAME (the start command's tag) and FROM_URI:
 * DOWNLOADING (+ TO_PATH) once the answer is accepted; PROGRESS (+ TO_PATH, PROGRESS_BYTES,
 * TOTAL_BYTES, -1 when the length is unknown) while it arrives; then one of DOWNLOADED (+ TO_PATH,
 * AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR (+ ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL =
		"com.ValraDex.moallemAymeen.FileDownloader.action.CANCEL";

	private static final String BROADCAST_PREFIX =
		"com.ValraDex.moallemAymeen.FileDownloader.broadcast.";

	private static final String EXTRA_FROM_URI =
		"com.ValraDex.moallemAymeen.extra.FROM_URI";
	private static final String EXTRA_TO_PATH =
		"com.ValraDex.moallemAymeen.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME =
		"com.ValraDex.moallemAymeen.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP =
		"com.ValraDex.moallemAymeen.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER =
		"com.ValraDex.moallemAymeen.extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE =
		"com.ValraDex.moallemAymeen.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"com.ValraDex.moallemAymeen.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_AUTOPLAY =
		"com.ValraDex.moallemAymeen.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT =
		"com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_PROGRESS_BYTES =
		"com.ValraDex.moallemAymeen.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES =
		"com.ValraDex.moallemAymeen.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE =
		"com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE";

	/**
	 * Milliseconds: 15 s to connect and 30 s of silence between reads; a timeout throws
	 * SocketTimeoutException, an IOException, so it ends as ERROR.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT    = 30000;

	/**
	 * Progress goes out at least every this many bytes, or every hundredth of a known length if
	 * that is more.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;

	/**
	 * Time of the latest cancel per URI. onStartCommand writes it on the main thread, the worker
	 * thread reads it; the cancel's own start command removes it again when the worker reaches it,
	 * after every download queued before the cancel.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	/**
	 * URIs whose download ended while a cancel aimed at it, until the worker reaches that cancel:
	 * the download's own broadcast answered it. Worker thread only.
	 */
	private final Set<String> answeredCancels = new HashSet<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A cancel takes effect here at once instead of waiting behind the download in the queue. It
	 * is still queued, so that the service stops only after it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Without a TIMESTAMP extra the cancel covers every download of the URI started up to now.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			if (fromUri != null)
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The queue is strictly ordered, so when a cancel's own intent is reached, every download
		// queued before it has already finished.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Example: a download stamped 100 and a cancel stamped 150. The read loop sees 100 <=
			// 150 and sends CANCELLED; the check after the download adds the URI to
			// answeredCancels; here remove(uri, 150) succeeds and answeredCancels.remove is true,
			// so nothing more is sent. Had no download run, this cancel would send CANCELLED
			// itself.
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			// A later cancel of the same URI stays, and answers in its turn
			if ((fromUri != null) && cancelTimes.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0))
			    && !answeredCancels.remove(fromUri))
				send(result("CANCELLED", intent));
		}
		else
		{
			download(intent);

			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// Checked after the download, so a download that ended for any reason while a cancel
			// aimed at it counts that cancel as answered: the CANCELLED, DOWNLOADED or ERROR it
			// sent stands in for the cancel's reply.
			if (isCancelled(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0)))
				answeredCancels.add(fromUri);
		}
	}

	private void download(Intent request)
	{
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		File target = new File(toPath);

		// A download queued behind a cancel that covers it ends here without opening a connection.
		if (isCancelled(fromUri, timestamp))
		{
			send(result("CANCELLED", request));
			return;
		}

		// Tested after the cancel, so a cancelled request reports CANCELLED even when the file
		// already exists.
		if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists())
		{
			sendDownloaded(request);
			return;
		}

		// Writing to a separate .part file means a half-finished body never appears at toPath;
		// only a completed rename puts the file there.
		File partial = new File(toPath + ".part");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		String errorMessage = null;
		boolean cancelled = false;

		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			// getResponseCode sends the request and waits for the headers, so the status and MIME
			// type are known before any body byte is read.
			int code = connection.getResponseCode();
			String mimeType = getMimeType(connection.getContentType());

			// Any status outside 200 to 299, an unfollowed redirect included, becomes an ERROR
			// without reading the body.
			if ((code < 200) || (code >= 300))
				errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
			else
			if (isUnacceptable(mimeType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
				errorMessage = "Refused " + mimeType + " from " + fromUri;
			else
			{
				long total = connection.getContentLength();
				// Example: a 10,000,000-byte body gives a step of 100,000, about one PROGRESS per
				// percent; an unknown length of -1 gives -1 / 100 = 0, so the step stays 65,536.
				long step = Math.max(PROGRESS_STEP, total / 100);
				long done = 0;
				long reported = 0;

				Intent downloading = result("DOWNLOADING", request);
				downloading.putExtra(EXTRA_TO_PATH, toPath);
				send(downloading);

				in = connection.getInputStream();
				out = new FileOutputStream(partial);

				byte[] buffer = new byte[8192];
				int count;

				// The cancel test comes first, so a cancel is seen before each 8 KB read rather
				// than only between downloads; cancelled keeps the last answer for the code after
				// the loop.
				while (!(cancelled = isCancelled(fromUri, timestamp))
				    && ((count = in.read(buffer)) >= 0))
				{
					out.write(buffer, 0, count);
					done += count;

					if (done - reported >= step)
					{
						reported = done;

						Intent progress = result("PROGRESS", request);
						progress.putExtra(EXTRA_TO_PATH, toPath);
						progress.putExtra(EXTRA_PROGRESS_BYTES, done);
						progress.putExtra(EXTRA_TOTAL_BYTES, total);
						send(progress);
					}
				}

				// Closed here, before the rename, so every byte has reached the .part file;
				// setting out to null keeps finally from closing it twice.
				out.close();
				out = null;

				if (!cancelled && !partial.renameTo(target))
					errorMessage = "Unable to save " + toPath;
			}
		}
		catch (IOException e)
		{
			errorMessage = e.toString();
		}
		finally
		{
			close(in);
			close(out);

			if (connection != null)
				connection.disconnect();
		}

		// The .part file is removed after a cancel or any failure, so a later attempt starts from
		// nothing; after a success it has already been renamed away.
		if (cancelled || (errorMessage != null))
			partial.delete();

		if (cancelled)
			send(result("CANCELLED", request));
		else
		if (errorMessage != null)
		{
			Intent error = result("ERROR", request);
			error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
			send(error);
		}
		else
			sendDownloaded(request);
	}

	// True when a cancel of the URI came at or after the time the download was started.
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromUri);

		// Comparing times rather than only presence lets a download started after the cancel run
		// normally, e.g. one stamped 200 against a cancel stamped 150.
		return (cancelTime != null) && (timestamp <= cancelTime);
	}

	// The MIME type of a Content-Type header, without its parameters; "" for none.
	private static String getMimeType(String contentType)
	{
		String result = "";

		if (contentType != null)
		{
			int pos = contentType.indexOf(';');

			// Example: "text/html; charset=UTF-8" gives "text/html".
			result = ((pos >= 0) ? contentType.substring(0, pos) : contentType).trim();
		}

		return result;
	}

	private static boolean isUnacceptable(String mimeType, ArrayList<String> unacceptableTypes)
	{
		if (unacceptableTypes != null)
		{
			for (String type : unacceptableTypes)
			{
				if (type.equalsIgnoreCase(mimeType))
					return true;
			}
		}

		return false;
	}

	private void sendDownloaded(Intent request)
	{
		Intent downloaded = result("DOWNLOADED", request);
		downloaded.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));

		// The PendingIntent is passed on only when the request had one, so receivers can test for
		// the extra.
		PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null)
			downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

		send(downloaded);
	}

	// A broadcast of the given kind carrying the request's tag and URI.
	private static Intent result(String kind, Intent request)
	{
		Intent msg = new Intent(BROADCAST_PREFIX + kind);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		msg.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));

		return msg;
	}

	private void send(Intent msg)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	private static void close(java.io.Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
