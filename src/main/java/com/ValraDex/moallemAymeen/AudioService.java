/*
 * Plays the tracks of a shared playlist in an Android service that is both bound by screens and
 * started with action intents. onStartCommand sends each action to a handler. PLAY either plays at
 * once or first fires a playlist manager's load intent and waits for its broadcast on a temporary
 * local receiver. startTrack builds a fresh MediaPlayer for every track and prepares it
 * asynchronously, and its prepared, completion and error listeners drive start, advance and stop.
 * The fields player, prepared, state, currentItem and startPosition are shared by all paths: every
 * state change goes through setState, and every position is saved with writeProgress. The static
 * instance and loadedPlaylist let playlist managers on worker threads hand playlists over to the
 * main thread.
 */
package com.ValraDex.moallemAymeen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a {@link MediaPlayer}. The podcast screens bind it (action
 * START) to share their playlist with it, and start it with the PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT actions that its getters name. A PLAY may also come from a PendingIntent in a process that
 * holds no playlist: it then carries the playlist manager's load intent, which the service fires
 * before it plays.
 * <p>
 * A track plays from its cached file when the audio cache holds it downloaded, from the assets
 * when it is an asset, and from its URI otherwise. At a track's end the repeat mode decides what
 * follows. While it plays, the service is in the foreground with a notification whose tap opens
 * the playlist's screen.
 * <p>
 * Play progress and state go into the audio cache ({@link #AUDIO_CACHE_FILENAME}), from which the
 * screens resume a track (extra SEEK_TO) and offer Rewind. Changes go out as local broadcasts,
 * each with {@link Intent#CATEGORY_DEFAULT}: STATE_CHANGED (extras STATE, the PlayState name, and
 * PLAYER_TYPE), POSITION_CHANGED (SEEK_POSITION, ms), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
 * ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service
{
	/**
	 * onStartCommand matches these exact strings, and screens learn them only through the getters,
	 * so intents built earlier carry whatever value was current when they were made.
	 */
	private static final String ACTION_PLAY = "com.ValraDex.moallemAymeen.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ValraDex.moallemAymeen.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ValraDex.moallemAymeen.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.ValraDex.moallemAymeen.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.ValraDex.moallemAymeen.audio.action.NEXT";

	/**
	 * Extras read from the bind and PLAY intents; PLAYER_TYPE is also echoed back in every
	 * STATE_CHANGED broadcast.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.ValraDex.moallemAymeen.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.ValraDex.moallemAymeen.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = "com.ValraDex.moallemAymeen.extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.moallemAymeen.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
			"com.ValraDex.moallemAymeen.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT =
			"com.ValraDex.moallemAymeen.extra.PLAYLIST_LOAD_INTENT";
	/** The playlist id in the playlist managers' broadcasts: another key than the PLAY intent's. */
	private static final String MANAGER_EXTRA_PLAYLIST_ID =
			"com.ValraDex.moallemAymeen.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extras of the outgoing broadcasts; STATE holds PlayState.name(), so renaming a constant
	 * changes what receivers compare against.
	 */
	private static final String EXTRA_STATE = "com.ValraDex.moallemAymeen.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.ValraDex.moallemAymeen.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE";

	/**
	 * Outgoing actions, sent only through localBroadcastManager, so they are delivered inside this
	 * app's process alone.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.ValraDex.moallemAymeen.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED =
			"com.ValraDex.moallemAymeen.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.ValraDex.moallemAymeen.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ValraDex.moallemAymeen.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ValraDex.moallemAymeen.broadcast.ERROR";

	/** The cache index file that every screen selects in AudioCacheService. */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * The notification channel, shared with AudioCacheService's download notification and created
	 * with the same settings, so that the app has one channel for its audio.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/** The id of the playing notification; AudioCacheService's uses R.id.audio_download_notification. */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The state of the player, also kept in the playlist's playerState. Paused is the state that
	 * is neither playing, preparing nor stopped, where the screens offer Play and Stop.
	 */
	public enum PlayState
	{
		/**
		 * Only setState assigns the service's state, and it copies each value into the playlist's
		 * playerState.
		 */
		Playing, Preparing, Paused, Stopped
	}

	/** The running service, for the static playlist reports; null when none runs. */
	private static AudioService instance;
	/** The playlist that a playlist manager loaded last; the PLAY that awaits a load takes it. */
	private static volatile Playlist loadedPlaylist;

	/** The kind of player the screens ask for (they write 2); sent with STATE_CHANGED. */
	public int playerType;

	/**
	 * Replaced by setPlaylist, by the load receiver after a pending PLAY, and by the static
	 * reports when isOutdatedBy allows it.
	 */
	private Playlist playlist;
	/**
	 * While true, isOutdatedBy always returns false, so neither static report can swap the
	 * playlist.
	 */
	private boolean keepPlaylist;
	/**
	 * Held by the service, not the playlist, and read at each completion, previous and next; the
	 * default OFF stops the service after the last track.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	/**
	 * A new instance is made for every track, and each listener compares its MediaPlayer argument
	 * with this field, so callbacks from any other instance are ignored.
	 */
	private MediaPlayer player;
	/** True once the player has been prepared, so it can seek, start and tell its position. */
	private boolean prepared;
	/**
	 * Starts as Stopped, so a fresh service reports no active track and getNowPlayingText gives
	 * the no_track text.
	 */
	private PlayState state = PlayState.Stopped;
	/** The track that plays, is paused or was played last; null before the first play. */
	private AudioItem currentItem;
	/** True when the current track plays from the network rather than a file or an asset. */
	private boolean streaming;
	/**
	 * The position in ms where the current track starts or resumes (from SEEK_TO, seekTo, pause
	 * and stop), and the position reported while there is no prepared player; -1 = none.
	 */
	private int startPosition = -1;
	/** The now-playing text last broadcast. */
	private String nowPlayingText;

	/** The playlist id, track and position of a PLAY that awaits the playlist manager's load. */
	private String pendingPlaylistId;
	/**
	 * Read by the load receiver when PLAYLIST_LOADED arrives; pendingPlaylistId being null means
	 * no PLAY is waiting.
	 */
	private int pendingTrackIndex;
	private int pendingSeekTo;
	/**
	 * At most one receiver is registered at a time, because requestPlaylist unregisters the
	 * previous one first.
	 */
	private BroadcastReceiver playlistLoadedReceiver;

	/**
	 * Set in onCreate before anything can broadcast or register a receiver.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The static reports reach the service through this reference, and only on the main
		// thread.
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Seeded with the Stopped text, so the first setState broadcasts NOW_PLAYING_TEXT_CHANGED
		// only when the text really changes.
		nowPlayingText = getNowPlayingText();

		// Channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// IMPORTANCE_LOW shows the notification without sound; creating a channel that already
			// exists does not change its importance, so this is harmless on every onCreate.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Hidden on the lock screen, and without badge, lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * The screens bind with action START and the extra PLAYER_TYPE.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// The current playerType is kept when the bind intent has no PLAYER_TYPE extra.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// Each call returns a new binder that wraps this service instance.
		return new AudioBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action does nothing, yet the service stays started.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action))
			{
				handlePlay(intent);
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pause();
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_PREVIOUS.equals(action))
			{
				previous();
			}
			else if (ACTION_NEXT.equals(action))
			{
				next();
			}
		}
		// After its process is killed, the system does not recreate the service to redeliver an
		// intent, so playback is never resumed on its own.
		return START_NOT_STICKY;
	}

	/**
	 * The track that plays is left at its position in the cache.
	 */
	@Override
	public void onDestroy()
	{
		if (state != PlayState.Stopped)
		{
			// The position is saved before releasePlayer, because afterwards getPosition can only
			// return startPosition.
			writeProgress(currentItem, getPosition(), CacheItem.CacheState.STOPPED);
		}
		releasePlayer();
		// Removes a waiting load receiver, so it cannot outlive the service.
		unregisterPlaylistLoadedReceiver();
		stopForeground(true);
		// Clears the static reference only when it still points at this service, so a newer
		// instance keeps its own.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	// ------------------------------------------------------------------------------------------
	// Playlist

	/**
	 * @return the playlist the service plays from, or null if it holds none
	 */
	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Replaces the playlist the service plays from. A track that plays goes on; the next PLAY,
	 * PREVIOUS, NEXT or track end uses the new playlist. A new copy of the same playlist takes the
	 * player's state; another playlist leaves the replaced one stopped, as nothing plays from it.
	 */
	public void setPlaylist(Playlist playlist)
	{
		// A null argument takes the else branch: the old playlist is marked Stopped and the
		// service holds none, so a later play broadcasts error_no_playlist.
		if (playlist != null && playlist.isSamePlaylist(this.playlist))
		{
			playlist.playerState = state;
		}
		else if (this.playlist != null)
		{
			this.playlist.playerState = PlayState.Stopped;
		}
		this.playlist = playlist;
	}

	/**
	 * @param keep true while a screen shares its playlist with the service: a playlist manager's
	 *            report of the same playlist (onPlaylistLoaded, onPlaylistExpanded) then leaves it
	 *            in place
	 */
	public void setKeepPlaylist(boolean keep)
	{
		keepPlaylist = keep;
	}

	/**
	 * Called by the playlist managers, on their worker thread, when they have loaded a playlist
	 * from its file and before they broadcast PLAYLIST_LOADED. The PLAY that awaits that load takes
	 * this playlist; an idle service whose playlist is the same one, and not kept by a screen,
	 * takes it too.
	 */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		// Written on the manager's worker thread before its broadcast; the field is volatile so
		// the main-thread load receiver sees this value when PLAYLIST_LOADED arrives.
		loadedPlaylist = playlist;
		// The swap is posted to the main thread, where every other read and write of
		// instance.playlist happens.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null && instance.isOutdatedBy(playlist))
				{
					instance.playlist = playlist;
				}
			}
		});
	}

	/**
	 * Called by the playlist managers, on their worker thread, when they have expanded a playlist,
	 * with the expanded playlist: an idle service whose playlist is the same one, and not kept by a
	 * screen, takes it in place of its old copy.
	 */
	public static void onPlaylistExpanded(final Playlist playlist)
	{
		// The copy held now: a playlist that a screen hands over before the post runs is not old.
		final Playlist held = (instance != null) ? instance.playlist : null;
		// If a screen calls setPlaylist between the report and this run, instance.playlist no
		// longer equals held, and the screen's playlist stays.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null && instance.playlist == held && instance.isOutdatedBy(playlist))
				{
					instance.playlist = playlist;
				}
			}
		});
	}

	/**
	 * @return true if the reported playlist is a newer copy of this service's own playlist, which
	 *         no screen keeps and from which nothing plays
	 */
	private boolean isOutdatedBy(Playlist reported)
	{
		// The reference check skips a report of the very object already held. Example: the service
		// holds copy A and is Stopped with keepPlaylist false, and copy B of the same playlist is
		// reported, so it returns true and B replaces A.
		return !keepPlaylist && !isActive() && playlist != null && playlist != reported
				&& playlist.isSamePlaylist(reported);
	}

	/**
	 * @return the shuffle mode of the playlist; SEQUENTIAL without a playlist
	 */
	public Playlist.ShuffleMode getShuffleMode()
	{
		// The shuffle mode lives on the playlist, so a newly handed-over playlist brings its own.
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * @param mode what follows at a track's end: the same track (ONE_TRACK), the next track and
	 *            the first after the last (ALL_TRACKS), or the next track until the last (OFF)
	 */
	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		// Takes effect at the next track end, previous or next, and never interrupts the track
		// that plays.
		repeatMode = mode;
	}

	// ------------------------------------------------------------------------------------------
	// State queries

	/**
	 * @return the position of the current track in ms, or -1 if there is none
	 */
	public int getPosition()
	{
		if (player != null && prepared)
		{
			// MediaPlayer reports a position only once it is prepared, so this branch needs both
			// checks.
			return player.getCurrentPosition();
		}
		// Without a prepared player, this is the last saved point. Example: after
		// stopPlayback(1500) it returns 1500 until the next track is prepared.
		return (currentItem != null) ? startPosition : -1;
	}

	public PlayState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayState.Stopped;
	}

	/**
	 * @return true if a track plays, is being prepared or is paused
	 */
	public boolean isActive()
	{
		// Paused and Preparing count as active, so a paused track blocks the static playlist swaps
		// as much as one that plays.
		return state != PlayState.Stopped;
	}

	/**
	 * @return true if the active track plays from the network
	 */
	public boolean isStreaming()
	{
		// streaming stays set after a stop, so the state check keeps this false once the track is
		// stopped.
		return isActive() && streaming;
	}

	/**
	 * @return the active track's title, or the no_track text when no track is active
	 */
	public String getNowPlayingText()
	{
		if (isActive() && currentItem != null)
		{
			// A null or empty title gives the track_has_no_title text, never an empty notification
			// title.
			if (currentItem.title != null && currentItem.title.length() > 0)
			{
				return currentItem.title;
			}
			return getString(R.string.track_has_no_title);
		}
		return getString(R.string.no_track);
	}

	/**
	 * @return the track that plays, is paused or was played last; null before the first play
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	// ------------------------------------------------------------------------------------------
	// Actions

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * Moves the current track to a position and broadcasts POSITION_CHANGED. Before the player is
	 * prepared, the position is where the track starts.
	 *
	 * @param ms the position in milliseconds
	 */
	public void seekTo(int ms)
	{
		// Stored even when the player is prepared. If preparation is still under way, onPrepared
		// seeks to this value; for example, seekTo(30000) during Preparing makes the track start
		// at 30 s.
		startPosition = ms;
		if (player != null && prepared)
		{
			player.seekTo(ms);
		}
		Intent msg = new Intent(BROADCAST_POSITION_CHANGED);
		msg.putExtra(EXTRA_SEEK_POSITION, ms);
		// POSITION_CHANGED is sent even when the player cannot seek yet.
		broadcast(msg);
	}

	/**
	 * PLAY: TRACK_INDEX (default: the playlist's current track, else the first), optional SEEK_TO
	 * (ms) and PLAYER_TYPE. A PLAY from a PendingIntent also carries PLAYLIST_ID,
	 * PLAYLIST_MANAGER_PREFIX and PLAYLIST_LOAD_INTENT: if the service does not hold that playlist,
	 * it fires the load intent and plays once the manager broadcasts PLAYLIST_LOADED for that id.
	 */
	private void handlePlay(Intent intent)
	{
		// A PLAY's PLAYER_TYPE overrides the type the bind set.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// -1 stands for an absent extra: play picks the playlist's current track, and the start
		// falls back to 0.
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

		// The load runs only when the intent has both an id and a load intent and the held
		// playlist differs; otherwise play uses whatever is held, even null, which broadcasts an
		// error.
		if (playlistId != null && loadIntent != null
				&& (playlist == null || !playlistId.equals(playlist.id)))
		{
			requestPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
					loadIntent, trackIndex, seekTo);
		}
		else
		{
			play(trackIndex, seekTo);
		}
	}

	/**
	 * Plays a track of the playlist. The track that is active already goes on: a paused one
	 * resumes (at seekTo, if given), one that plays or is being prepared is left alone.
	 */
	private void play(int trackIndex, int seekTo)
	{
		if (playlist == null)
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (trackIndex < 0)
		{
			// The current index can be negative, and Math.max turns it into the first track.
			// Example: a current index of -1 plays track 0.
			trackIndex = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}

		// Sameness is by URI. Choosing the active track moves the playlist's index to the chosen
		// position, and a track that plays or is preparing ignores seekTo.
		if (isActive() && isSameTrack(item))
		{
			playlist.setCurrentIndex(trackIndex);
			if (state == PlayState.Paused)
			{
				resume(seekTo);
			}
		}
		else
		{
			// Used when the service is stopped or the chosen URI differs; startTrack then restarts
			// the track from scratch.
			startTrack(trackIndex, seekTo);
		}
	}

	/**
	 * Fires the playlist manager's load intent and waits for its PLAYLIST_LOADED broadcast
	 * (action prefix + "broadcast.PLAYLIST_LOADED") with this playlist id. Its PLAYLIST_NOT_LOADED,
	 * or the ERROR of a load (neither names a playlist), ends the wait with an ERROR. A later
	 * request replaces this one.
	 */
	private void requestPlaylist(String playlistId, String managerPrefix, PendingIntent loadIntent,
			int trackIndex, int seekTo)
	{
		// Comes first, because unregistering resets pendingPlaylistId, which this request then
		// sets again.
		unregisterPlaylistLoadedReceiver();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = trackIndex;
		pendingSeekTo = seekTo;

		playlistLoadedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// onPlaylistLoaded stores the playlist before the manager broadcasts, so this read
				// sees it. Both the broadcast id and loaded.id must match, so a playlist loaded
				// for another request is never taken.
				Playlist loaded = loadedPlaylist;
				if (pendingPlaylistId != null
						&& pendingPlaylistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))
						&& loaded != null && pendingPlaylistId.equals(loaded.id))
				{
					unregisterPlaylistLoadedReceiver();
					setPlaylist(loaded);
					play(pendingTrackIndex, pendingSeekTo);
				}
				else if (intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID) == null)
				{
					unregisterPlaylistLoadedReceiver();
					broadcastError(getString(R.string.error_no_playlist));
				}
			}
		};
		// The three actions come from the PLAY's manager prefix, so only that manager's broadcasts
		// reach this receiver.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(playlistLoadedReceiver, filter);

		try
		{
			// The load runs elsewhere; its result arrives later through the receiver registered
			// above, which is why registration comes before the send.
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled PendingIntent can never report a load, so the wait ends here with an
			// error.
			unregisterPlaylistLoadedReceiver();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Also forgets the PLAY that awaited the load.
	 */
	private void unregisterPlaylistLoadedReceiver()
	{
		if (playlistLoadedReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = null;
		}
		// Reset on every call, even with no receiver, so stop always drops a waiting PLAY.
		pendingPlaylistId = null;
	}

	/**
	 * Pauses the track that plays, or the one being prepared, and leaves its position in the
	 * cache. The notification stays, but the service leaves the foreground.
	 */
	private void pause()
	{
		if (state == PlayState.Playing)
		{
			// The position is read before pausing, then saved both as the resume point and into
			// the cache.
			startPosition = player.getCurrentPosition();
			player.pause();
			setState(PlayState.Paused);
			writeProgress(currentItem, startPosition, CacheItem.CacheState.PAUSED);
			// false keeps the notification showing while the service leaves the foreground.
			stopForeground(false);
		}
		else if (state == PlayState.Preparing)
		{
			// The player has not started yet. Setting Paused stops onPrepared from starting it,
			// and getPosition returns startPosition, because prepared is still false.
			setState(PlayState.Paused);
			writeProgress(currentItem, getPosition(), CacheItem.CacheState.PAUSED);
			stopForeground(false);
		}
	}

	/**
	 * Resumes the paused track, at seekTo if it is not negative.
	 */
	private void resume(int seekTo)
	{
		if (seekTo >= 0)
		{
			// Updates startPosition too, which onPrepared uses if preparation has not finished.
			seekTo(seekTo);
		}
		if (prepared)
		{
			startPlaying();
		}
		else
		{
			// Still preparing: it starts once prepared.
			setState(PlayState.Preparing);
			// The service returns to the foreground, which pause had left, while it waits for
			// onPrepared.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/**
	 * Stops the active track, leaving its position in the cache (a later PLAY resumes there),
	 * drops a PLAY that awaits a playlist load, and ends the started service.
	 */
	private void stop()
	{
		unregisterPlaylistLoadedReceiver();
		if (state != PlayState.Stopped)
		{
			// The position is read before stopPlayback releases the player.
			stopPlayback(getPosition());
		}
		// Ends only the started state; screens that are still bound keep the service alive.
		stopSelf();
	}

	/**
	 * Plays the track before the current one; at the first track, the last one when repeating all
	 * tracks, else the first one again.
	 */
	private void previous()
	{
		if (playlist != null && playlist.size() > 0)
		{
			// Example with 5 tracks at index 0: -1 is invalid, so ALL_TRACKS goes to index 4, and
			// other modes go to index 0. A current index of -1 gives -2 and the same outcome.
			int trackIndex = playlist.getCurrentIndex() - 1;
			if (!playlist.isValidIndex(trackIndex))
			{
				trackIndex = (repeatMode == Playlist.RepeatMode.ALL_TRACKS) ? playlist.size() - 1 : 0;
			}
			// Always restarts from the beginning, even when the chosen index is the current track.
			startTrack(trackIndex, -1);
		}
	}

	/**
	 * Plays the track after the current one; at the last track, the first one when repeating all
	 * tracks, else nothing.
	 */
	private void next()
	{
		if (playlist != null && playlist.size() > 0)
		{
			// Example with 3 tracks at index 2: 3 is invalid, so ALL_TRACKS wraps to 0, and OFF or
			// ONE_TRACK does nothing while the current track goes on.
			int trackIndex = playlist.getCurrentIndex() + 1;
			if (!playlist.isValidIndex(trackIndex) && repeatMode == Playlist.RepeatMode.ALL_TRACKS)
			{
				trackIndex = 0;
			}
			if (playlist.isValidIndex(trackIndex))
			{
				startTrack(trackIndex, -1);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Player

	/**
	 * Prepares a track of the playlist and starts it once prepared (OnPreparedListener). The track
	 * that was active is left at its position in the cache.
	 *
	 * @param seekTo the position to start at in ms; negative = the beginning
	 */
	private void startTrack(int trackIndex, int seekTo)
	{
		AudioItem item = playlist.getItem(trackIndex);
		// A missing item leaves the active track untouched, because nothing has been released yet.
		if (item == null)
		{
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		if (isActive() && player != null)
		{
			// The old track's position is saved before releasePlayer and before currentItem is
			// replaced, so it is stored under the old URI.
			writeProgress(currentItem, getPosition(), CacheItem.CacheState.STOPPED);
		}
		releasePlayer();

		// Compared against the previous currentItem, so restarting the same URI sends no
		// TRACK_CHANGED.
		boolean trackChanged = !isSameTrack(item);
		playlist.setCurrentIndex(trackIndex);
		currentItem = item;
		// A live stream has no position to resume at.
		startPosition = (seekTo > 0 && !item.type.isLiveStream()) ? seekTo : 0;
		if (trackChanged)
		{
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		}

		player = new MediaPlayer();
		// The listeners are set before prepareAsync, so no callback can be missed.
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try
		{
			streaming = false;
			// The cache map can be null; the file and URI branches then skip the downloaded check.
			AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
			if (item.isAsset())
			{
				String path = item.uri;
				if (playlist.rootFolder != null && playlist.rootFolder.length() > 0)
				{
					// Asset paths sit under the playlist's rootFolder when it has one. Example:
					// rootFolder "a" and uri "b.mp3" open "a/b.mp3".
					path = playlist.rootFolder + "/" + item.uri;
				}
				AssetFileDescriptor asset = getAssets().openFd(path);
				// The start offset and length select the asset's bytes inside the shared
				// descriptor; the descriptor may be closed once setDataSource returns.
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
						asset.getLength());
				asset.close();
			}
			else if (cache != null && cache.isDownloaded(item.uri))
			{
				player.setDataSource(cache.getFilePath(item.uri));
			}
			else
			{
				player.setDataSource(item.uri);
				// Only a remote URI counts as streaming, so it decides between the STREAMING and
				// PLAYING cache states.
				streaming = item.isRemote();
			}
			// Preparing is set before prepareAsync, so onPrepared knows to start playback unless a
			// pause changes the state first.
			setState(PlayState.Preparing);
			player.prepareAsync();
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
		{
			// Catches failures from openFd, setDataSource and prepareAsync alike; the requested
			// start position stays in the cache for a later try.
			stopPlayback(startPosition);
			broadcastError(describeFailure(item, String.valueOf(e.getMessage())));
		}
	}

	/**
	 * Starts the prepared player at startPosition, unless the track was paused meanwhile.
	 */
	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if (mp == player)
			{
				prepared = true;
				if (startPosition > 0)
				{
					// Zero needs no seek, since a prepared track already starts at its beginning.
					player.seekTo(startPosition);
				}
				// A track paused during preparation stays paused but prepared, so a later resume
				// starts it at once.
				if (state == PlayState.Preparing)
				{
					startPlaying();
				}
			}
		}
	};

	/**
	 * At a track's end its progress goes back to 0, and the repeat mode decides what follows:
	 * ONE_TRACK plays the track again, ALL_TRACKS the next one and the first after the last, OFF
	 * the next one until the last, where the service stops.
	 */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if (mp != player)
			{
				return;
			}
			// Released first, so getPosition cannot read the finished player.
			releasePlayer();
			startPosition = 0;
			// Resets the finished track's progress, so a later play of it starts from the
			// beginning.
			writeProgress(currentItem, 0, CacheItem.CacheState.STOPPED);
			int trackIndex = -1;
			if (playlist != null)
			{
				trackIndex = playlist.getCurrentIndex();
				if (repeatMode != Playlist.RepeatMode.ONE_TRACK)
				{
					// Example with 3 tracks, finishing index 2: OFF gives 3, which is invalid, so
					// the service stops; ALL_TRACKS wraps to 0. ONE_TRACK keeps 2 and restarts the
					// same track without TRACK_CHANGED.
					trackIndex++;
					if (!playlist.isValidIndex(trackIndex)
							&& repeatMode == Playlist.RepeatMode.ALL_TRACKS)
					{
						trackIndex = 0;
					}
				}
			}
			if (playlist != null && playlist.isValidIndex(trackIndex))
			{
				startTrack(trackIndex, 0);
			}
			else
			{
				stopPlayback(0);
				// Stopping the service after the last track also unbinds nothing: bound screens
				// keep it running.
				stopSelf();
			}
		}
	};

	/**
	 * A player error stops the track and is broadcast as ERROR with a readable message.
	 */
	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if (mp == player)
			{
				AudioItem item = currentItem;
				// Saves the track's start or resume point rather than the player's position, and
				// the player is released here.
				stopPlayback(startPosition);
				broadcastError(describeFailure(item, describeError(what, extra)));
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	/**
	 * Starts the prepared player; startPosition is where it starts, as the seek to it may still
	 * be under way.
	 */
	private void startPlaying()
	{
		player.start();
		setState(PlayState.Playing);
		// startPosition is saved instead of getCurrentPosition, since a seek started in onPrepared
		// may not have finished yet.
		writeProgress(currentItem, startPosition,
				streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		// Also refreshes the notification with the new now-playing text.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/**
	 * Releases the player, leaves the track at position in the cache, and takes the service out
	 * of the foreground with its notification.
	 */
	private void stopPlayback(int position)
	{
		releasePlayer();
		// Set before setState, so receivers of STATE_CHANGED that call getPosition already see the
		// new position.
		startPosition = position;
		setState(PlayState.Stopped);
		writeProgress(currentItem, position, CacheItem.CacheState.STOPPED);
		stopForeground(true);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Cleared even when there was no player, so prepared never outlives its player.
		prepared = false;
	}

	/**
	 * Tracks are compared by URI.
	 */
	private boolean isSameTrack(AudioItem item)
	{
		// A null URI never matches, and a null currentItem makes the first play always count as a
		// new track.
		return currentItem != null && item.uri != null && item.uri.equals(currentItem.uri);
	}

	/**
	 * Keeps the playlist's playerState and broadcasts STATE_CHANGED, and NOW_PLAYING_TEXT_CHANGED
	 * when the text changes with it.
	 */
	private void setState(PlayState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		Intent msg = new Intent(BROADCAST_STATE_CHANGED);
		msg.putExtra(EXTRA_STATE, newState.name());
		msg.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(msg);

		// The text depends on the state. Example: Stopped to Preparing changes no_track into the
		// track title, while Preparing to Playing leaves it, so only the first sends
		// NOW_PLAYING_TEXT_CHANGED.
		String text = getNowPlayingText();
		if (!text.equals(nowPlayingText))
		{
			nowPlayingText = text;
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Cache, broadcasts, notification

	/**
	 * Writes a track's play progress and state into the audio cache, when AudioCacheService has
	 * it. A live stream's progress is always 0, so Rewind is never offered for it.
	 */
	private void writeProgress(AudioItem item, int position, CacheItem.CacheState status)
	{
		// Fetched on every call, as the map can be absent at one moment and present at the next.
		AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		if (cache != null && item != null)
		{
			// Negative positions are stored as 0. Example: getPosition's -1 with no current track
			// never reaches here, because item is null, but a startPosition of -1 would become 0.
			cache.setProgressAndStatus(item.uri,
					item.type.isLiveStream() ? 0 : Math.max(position, 0), status);
		}
	}

	private void broadcastError(String message)
	{
		Intent msg = new Intent(BROADCAST_ERROR);
		msg.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(msg);
	}

	private void broadcast(Intent msg)
	{
		// Every outgoing broadcast gets CATEGORY_DEFAULT here, so no sender needs to add it.
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(msg);
	}

	private static String describeFailure(AudioItem item, String reason)
	{
		// Falls back from the title to the URI, then to an empty name. Example: an untitled
		// "x.mp3" gives "Unable to play x.mp3 (timed out)".
		String title = (item != null && item.title != null && item.title.length() > 0)
				? item.title : (item != null ? item.uri : "");
		return "Unable to play " + title + " (" + reason + ")";
	}

	/**
	 * @return the reason of a MediaPlayer error in words
	 */
	private static String describeError(int what, int extra)
	{
		// MediaPlayer puts the specific codes (IO, malformed, unsupported, timed out) in extra,
		// and the general kind such as server died in what, so extra is checked first.
		switch (extra)
		{
		case MediaPlayer.MEDIA_ERROR_IO:
			return "file or network error";
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			return "malformed audio";
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			return "unsupported audio format";
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			return "timed out";
		default:
			return (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
					? "media server died" : "error " + what + ", " + extra;
		}
	}

	/**
	 * The notification shows the now-playing text and the playlist's name. Its tap opens the
	 * playlist's screen, named by the playlist id's first part ("Podcast28955/podcast_playlist_1"
	 * opens Podcast28955), with the extra fromNotification.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist != null)
		{
			builder.setContentText(playlist.name);
			// slash must be above 0, so an id without a slash or starting with one gives a
			// notification that has no tap action.
			int slash = (playlist.id != null) ? playlist.id.indexOf('/') : -1;
			if (slash > 0)
			{
				String packageName = AudioService.class.getName();
				// The screen's class name is this class's package plus the id's first part, so the
				// screen has to live in the same package as AudioService.
				packageName = packageName.substring(0, packageName.lastIndexOf('.'));
				Intent screen = new Intent();
				screen.setClassName(this, packageName + "." + playlist.id.substring(0, slash));
				// With these flags, an existing instance of the screen comes to the top and
				// receives the intent instead of a new one being stacked.
				screen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				screen.putExtra("fromNotification", true);
				// Request code 0 with FLAG_UPDATE_CURRENT means all taps share one PendingIntent,
				// whose extras and target the latest notification overwrites.
				builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
						PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		return builder.build();
	}
}
