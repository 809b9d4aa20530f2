package com.ValraDex.moallemAymeen;

/**
 * Fills the track info fields from loaded info and shows dialog 2 in place of dialog 3.
 */
final class Podcast28956$16 implements TrackInfoListener {
	Podcast28956$16(Podcast28956 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		podcast.removeDialog(3);

		podcast.setupHeaderView();
		podcast.infoTitle = item.title;
		// When info is null, artist, album and year are left blank.
		if (info != null) {
			podcast.infoArtist = info.artist;
			podcast.infoAlbum = info.album;
			podcast.infoYear = info.year;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.updateTrackInfoDialog();

		podcast.showingTrackInfo = true;
		podcast.updateTrackInfoButtons();
		podcast.showDialog(2);
	}

    final AudioItem item;

    final Podcast28956 podcast;
}
