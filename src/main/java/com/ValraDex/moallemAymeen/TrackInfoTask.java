/*
 * Base for background lookups that produce a TrackData. A subclass does the work in
 * doInBackground, and AsyncTask hands the result to the stored listener on the main thread through
 * onPostExecute. readTags is a helper for subclasses that read a file's tags.
 */
package com.ValraDex.moallemAymeen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's information off the main thread. The listener hears once per task, from
 * onPostExecute, also when the lookup failed (then with null); a cancelled task does not call it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackData>
{
	/**
	 * Receives the result of a lookup: the data found, or null when nothing could be read.
	 */
	public interface Listener
	{
		void onTrackInfo (TrackData data);
	}

	private final Listener listener;

	protected TrackInfoTask (Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute (TrackData data)
	{
		// Passes the result on unchanged, null included, so every listener has to handle null.
		listener.onTrackInfo(data);
	}

	/**
	 * The artist, album and year tags of the retriever's data source, with the given stream title.
	 */
	static TrackData readTags (MediaMetadataRetriever retriever, String streamTitle)
	{
		TrackData data = new TrackData(streamTitle);
		// extractMetadata gives null for a tag the source lacks, and the field then keeps that
		// null.
		data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return data;
	}
}
