package com.ValraDex.moallemAymeen;

/**
 * Hands a resolved stream for this item back to the podcast.
 */
final class Podcast28956$15 implements CacheLoader.LoadListener {
	Podcast28956$15(Podcast28956 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(StreamInfo streamInfo) {
		Podcast28956.access$2700(podcast, item, streamInfo);
	}

	@Override
	public final void onResolveError(String msg, int statusCode) {
		// Only these two status codes keep the message in lastBadHtml; other errors are ignored.
		if (statusCode == -3 || statusCode == -1) {
			podcast.lastBadHtml = msg;
		}
	}

    final AudioItem item;

    final Podcast28956 podcast;
}
