package com.ValraDex.moallemAymeen;

import android.widget.Toast;

final class Podcast28955$18
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Podcast28955 activity;

	Podcast28955$18(Podcast28955 activity)
	{

		this.activity = activity;
	}
}
