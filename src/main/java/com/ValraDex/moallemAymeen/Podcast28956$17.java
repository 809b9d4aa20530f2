package com.ValraDex.moallemAymeen;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Podcast28956$17 implements Runnable {
	Podcast28956$17(Podcast28956 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		podcast.setupHeaderView();
		// Unlike the loaded-info case, the buttons are updated before showingTrackInfo becomes
		// true.
		podcast.updateTrackInfoButtons();

		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.updateTrackInfoDialog();

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

    final AudioItem item;

    final Podcast28956 podcast;
}
