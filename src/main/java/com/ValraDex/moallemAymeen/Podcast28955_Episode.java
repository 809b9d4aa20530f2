/*
 * Reads the playlist another screen left in Podcast28955_PlaylistManager's static slot, picks the
 * entry at the passed index and fills the title, date and description views with it, closing at
 * once when either is missing.
 */
package com.ValraDex.moallemAymeen;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows one episode of the Podcast28955 screen: its title, date and description.
 * <p>
 * Started with the int extra "TRACK_INDEX"; the playlist is the one the screen put in
 * Podcast28955_PlaylistManager's slot. Without it (e.g. after the process was restarted) there is
 * nothing to show, and the screen closes.
 */
public class Podcast28955_Episode extends AndromoActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28955_activity_title);

		Playlist playlist = Podcast28955_PlaylistManager.getCurrentPlaylist();
		// The index defaults to -1 when the extra is absent, and a missing playlist also leaves
		// item null.
		AudioItem item = (playlist != null) ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;

		if (item == null)
		{
			// finish() does not end onCreate by itself, so the return keeps the code below from
			// reaching a null item.
			finish();
			return;
		}

		((TextView) findViewById(R.id.episode_title)).setText(item.title);
		// Stays empty, clearing the date view, when there is no pubDate or it gives no usable
		// time.
		String date = "";
		if ((item.pubDate != null) && (item.pubDate.length() > 0))
		{
			Date pubDate = DateParser.parse(item.pubDate);
			// A time of 0 counts as no date, so nothing is shown for it.
			if (pubDate.getTime() != 0)
			{
				// Formats day, month and year by the device's locale, without a time of day.
				date = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			}
		}
		((TextView) findViewById(R.id.episode_date)).setText(date);
		// feed descriptions may hold HTML
		((TextView) findViewById(R.id.episode_description)).setText((item.description != null) ? Html.fromHtml(item.description) : null);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.podcast_episode);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
}
