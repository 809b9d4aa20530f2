package com.ValraDex.moallemAymeen;

final class Podcast28955$17
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Podcast28955.access$4700(activity);
		Podcast28955.access$4900(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast28955.access$4500(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Podcast28955 activity;

	Podcast28955$17(Podcast28955 activity, AudioItem item)
	{

		this.activity = activity;
		this.item = item;
	}
}
