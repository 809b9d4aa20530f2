/*
 * Binds each Playlist track to a row of three text views: the title, a date made from the track's
 * pubDate through DateParser and DateUtils, and a status that prefers the player's state for the
 * current track, then the cache's state, then the saved play position. The playlist and the cache
 * service can be swapped at run time through the setters, each of which redraws every row. Click
 * and long-press listeners are set once per view holder and look up the row's adapter position
 * when they fire, so a recycled holder reports the track it shows now.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the episodes of a {@link Playlist} in a RecyclerView, one row per track: its title, its
 * date, and its state (playing, or what the audio cache knows of it).
 * <p>
 * A tap on a row goes to the {@link EpisodeClickListener}. A long press opens a context menu that
 * the {@link EpisodeMenuListener} fills; the menu is the activity's, so a pick reaches its
 * onContextItemSelected.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.EpisodeViewHolder>
{
	public interface EpisodeClickListener
	{
		/**
		 * A row was tapped.
		 */
		void openEpisode(int trackIndex);
	}

	public interface EpisodeMenuListener
	{
		/**
		 * A row was long-pressed: add the actions for that track to menu.
		 */
		void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex);
	}

	/**
	 * The views of one row: R.id.episode_title, R.id.episode_date and R.id.episode_status in the
	 * row layout.
	 */
	static class EpisodeViewHolder extends RecyclerView.ViewHolder
	{
		final TextView titleView;
		final TextView dateView;
		final TextView statusView;

		EpisodeViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.episode_title);
			dateView = (TextView) itemView.findViewById(R.id.episode_date);
			statusView = (TextView) itemView.findViewById(R.id.episode_status);
		}
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final EpisodeMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;
	/**
	 * Asked for each row's cache state and position at bind time; nothing is kept here, so a
	 * redraw is what refreshes the statuses.
	 */
	private AudioCacheApi cacheApi;

	/**
	 * @param playlist may be null: the list is then empty.
	 * @param cacheApi may be null: the rows then show no cache state.
	 * @param rowLayoutRes a row layout holding the episode_title, episode_date and episode_status
	 * TextViews.
	 */
	public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener, Playlist playlist, AudioCacheApi cacheApi, int rowLayoutRes)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheApi = cacheApi;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is redrawn, since the new playlist may differ in length and order.
		notifyDataSetChanged();
	}

	/**
	 * @param cacheApi null while no cache service is bound.
	 */
	public void setCacheApi(AudioCacheApi cacheApi)
	{
		this.cacheApi = cacheApi;
		notifyDataSetChanged();
	}

	/**
	 * @return the track of that row, or null if there is none.
	 */
	public AudioItem getItem(int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// A null playlist gives zero rows, so no row is bound without a playlist, which
		// getStatusText relies on.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false: RecyclerView adds the row itself, but the parent still supplies
		// the layout params.
		View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
		final EpisodeViewHolder holder = new EpisodeViewHolder(row);

		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read when the tap happens, not when the holder was made, because
				// a holder is reused for other rows; NO_POSITION means the row is being removed or
				// the data was just replaced and not yet laid out.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
				{
					clickListener.openEpisode(position);
				}
			}
		});
		// The row's own listener makes it long-clickable; the menu it fills is shown by the
		// activity's window, which hands the pick to the activity's onContextItemSelected.
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				// The same lookup as for a tap; without a valid position no items are added to the
				// menu.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
				{
					menuListener.onCreateEpisodeContextMenu(menu, position);
				}
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(EpisodeViewHolder holder, int position)
	{
		// getItem gives a track here, because position is below getItemCount, which counts the
		// same playlist.
		AudioItem item = getItem(position);

		holder.titleView.setText(item.title);
		setText(holder.dateView, formatDate(item.pubDate));
		setText(holder.statusView, getStatusText(item, position));
	}

	/**
	 * An empty text hides its view, so a row has no blank lines.
	 */
	private static void setText(TextView view, String text)
	{
		view.setText(text);
		// GONE rather than INVISIBLE, so the hidden view takes no space; a null text counts as
		// empty.
		view.setVisibility(((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE);
	}

	/**
	 * @return the date in the device's locale with an abbreviated month; "" when there is no date
	 * or it can't be read.
	 */
	private String formatDate(String pubDate)
	{
		if ((pubDate == null) || (pubDate.length() == 0))
		{
			return "";
		}

		Date date = DateParser.parse(pubDate);
		// DateParser returns the epoch, never null, for text it can't read, and that value is
		// taken to mean there is no date.
		if (date.getTime() == 0)
		{
			return "";
		}
		// Only the date and the year, with the month abbreviated and no time of day; the wording
		// follows the device locale.
		return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
	}

	/**
	 * The current track shows the player's state (playlist.playerState) unless the player is
	 * stopped; otherwise a track shows its cache state, or, with none to show, the position it
	 * will resume from.
	 */
	private String getStatusText(AudioItem item, int position)
	{
		int textRes = 0;

		// isCurrentIndex is false for -1, so with no current track this block is skipped.
		if (playlist.isCurrentIndex(position))
		{
			if (playlist.playerState == AudioService.PlayState.Playing)
			{
				textRes = R.string.episode_status_playing;
			}
			else if (playlist.playerState == AudioService.PlayState.Preparing)
			{
				textRes = R.string.episode_status_preparing;
			}
			else if (playlist.playerState != AudioService.PlayState.Stopped)
			{
				// the player holds the track without playing it
				textRes = R.string.episode_status_paused;
			}
		}

		// The cache is asked only when the player gave no text: for the current track while the
		// player is stopped, and for every other track.
		if ((textRes == 0) && (cacheApi != null))
		{
			CacheItem.CacheState state = cacheApi.getStatus(item.uri);

			// NONE, CANCELLED, ERROR, READY and STOPPED give no text here, so such a row falls
			// through to the saved position.
			if (state == CacheItem.CacheState.QUEUED)
			{
				textRes = R.string.episode_status_queued;
			}
			else if (state == CacheItem.CacheState.DOWNLOADING)
			{
				textRes = R.string.status_downloading;
			}
			else if (state == CacheItem.CacheState.DOWNLOADED)
			{
				textRes = R.string.episode_status_downloaded;
			}
			else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
			{
				textRes = R.string.episode_status_playing;
			}
			else if (state == CacheItem.CacheState.PAUSED)
			{
				textRes = R.string.episode_status_paused;
			}
		}

		if (textRes != 0)
		{
			return context.getString(textRes);
		}

		if (cacheApi != null)
		{
			// the play position kept in the cache, in ms; -1 = none
			int progress = cacheApi.getProgress(item.uri);
			// Both -1 (no position) and 0 show nothing; only a position past the start is
			// formatted.
			if (progress > 0)
			{
				return TimeFormatter.format(progress);
			}
		}
		// The empty string makes setText hide the status view.
		return "";
	}
}
