package com.ValraDex.moallemAymeen;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long error toast.
 */
final class Podcast28956$18 implements Runnable {
	Podcast28956$18(Podcast28956 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Podcast28956 podcast;
}
