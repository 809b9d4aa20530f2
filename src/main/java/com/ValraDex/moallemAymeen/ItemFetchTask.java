/*
 * Runs a MediaMetadataRetriever on a remote address in the background: the first argument is
 * opened through the headers form of setDataSource, the retriever goes to TrackInfoTask's
 * readTags, and it is released whatever happens.
 */
package com.ValraDex.moallemAymeen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file: artist, album and year. Null when the file can't be
 * read.
 */
public class ItemFetchTask extends TrackInfoTask<String>
{
	public ItemFetchTask (Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackData doInBackground (String... uris)
	{
		// A new retriever per call, released in finally, so its native resources don't outlive the
		// task.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The headers form is the one that takes an http(s) address; no extra headers are sent.
			retriever.setDataSource(uris[0], new HashMap<String, String>());

			return readTags(retriever, "");
		}
		catch (RuntimeException e)
		{
			// setDataSource throws IllegalArgumentException or RuntimeException for a file it
			// can't read.
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				// release() declares IOException on newer platforms.
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
