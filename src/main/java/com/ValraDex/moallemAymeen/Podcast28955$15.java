package com.ValraDex.moallemAymeen;

/**
 * Passes loaded track data back to the activity for this item.
 */
final class Podcast28955$15 implements OnlineCheckTask.LoadListener
{
	private final AudioItem item;
	private final Podcast28955 activity;

	Podcast28955$15(Podcast28955 activity, AudioItem item)
	{		
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public final void onLoaded(TrackData trackData)
	{
		Podcast28955.access$2700(activity, item, trackData);
	}

	@Override
	public final void onError(String data, int responseCode)
	{
		// keep the response body for these two error codes
		if ((responseCode == -3) || (responseCode == -1))
		{
			activity.lastBadHtml = data;
		}
	}
}
