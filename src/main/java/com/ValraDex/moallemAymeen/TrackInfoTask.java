package com.ValraDex.moallemAymeen;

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
		listener.onTrackInfo(data);
	}
}
