package com.ValraDex.moallemAymeen;

final class Podcast28955$16
	implements TrackInfoListener
{


	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Podcast28955.access$4700(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast28955.access$4500(activity);
		activity.showingTrackInfo = true;
		Podcast28955.access$4900(activity);
		activity.showDialog(2);
	}

	final AudioItem item;
	final Podcast28955 activity;

	Podcast28955$16(Podcast28955 activity, AudioItem item)
	{
	
		this.activity = activity;
		this.item = item;
	}
}
