/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Each step writes a status both to a volatile field and to private SharedPreferences, so the
 * static helpers such as getStatus can read it from other components even when the service is not
 * running. Results go out as local broadcasts; a loaded or expanded playlist is also handed to
 * AudioService and kept in the static currentPlaylist, which later expand and save requests read.
 * Cancel requests are handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after each step.
 */
package com.ValraDex.moallemAymeen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ValraDex.moallemAymeen.Playlist.PlaylistBuilder;
import com.ValraDex.moallemAymeen.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28956_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions sent through LocalBroadcastManager; receivers must filter on these exact
	 * strings and the DEFAULT category.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED  = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED  = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED  = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED  = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.ERROR";
	/**
	 * Request actions for incoming intents; CANCEL is acted on in onStartCommand, before the
	 * intent is queued.
	 */
	private final static String ACTION_PLAYLIST_LOAD = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.action.LOAD";
	private final static String ACTION_PLAYLIST_EXPAND = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.action.EXPAND";
	private final static String ACTION_PLAYLIST_SAVE = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.action.SAVE";
	private final static String ACTION_PLAYLIST_CANCEL = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.action.CANCEL";
	private final static String EXTRA_FILENAME = "com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.moallemAymeen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILE_RESOURCE_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RESOURCE_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTION_RESOURCE_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACKTYPE_RESOURCE_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.moallemAymeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_STATUS = "com.ValraDex.moallemAymeen.PlaylistManager.extra.STATUS";

	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
	 * is checked after a load and before an expansion is built.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the running load or save, so onStartCommand and onDestroy can reach it
	 * to cancel.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the status stored in prefs; broadcasts read it to fill EXTRA_PLAYLIST_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; set by the loaded and expanded broadcasts and
	 * by setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Private prefs file where setStatus keeps the status name under PREFS_STATUS.
	 */
	private static final String PREFS_NAME = "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public Podcast28956_PlaylistManager ()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Podcast28956_PlaylistManager");
	}

	/**
	 * The action and broadcast strings above start with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix ()
	{
		return "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.";
	}

	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Podcast28956_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, while a load intent built
		// without this extra gets one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a missing, unreadable or stale file, and when the loader reports cancelled
	 * or failed. A cancel leaves the status as it was, usually LOADING; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the file is opened, so time spent reading does not
				// count toward the age.
				long epoch = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasError())
				{
					long age = epoch - playlistLoader.savedTimeMillis;
					// Example with maxAge of one day (86,400,000 ms): a file saved 25 hours ago
					// has age 90,000,000, which is more than maxAge, so the result is STALE and
					// null; a saved time in the future gives a negative age and is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					// AudioService hears of the playlist here, before onHandleIntent broadcasts it
					// and before it becomes currentPlaylist.
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch has to come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status from prefs, so any component can ask for it. It returns UNKNOWN when no
	 * status has been stored yet; valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This method is used by the service to set the status both internally and in sharedPrefs
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		// The prefs write uses commit, which is synchronous, so other components read the new
		// status as soon as this returns.
		saveStatusToPrefs(PREFS_STATUS, status);
	}

	private void saveStatusToPrefs (String key, PlaylistStatus status)
	{
		// We need an Editor object to make preference changes
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Set and commit the updates
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Invalid input (a null playlist, or a null or empty filename) and an IOException both end in
	 * ERROR_SAVING with an error broadcast; only a completed save gives SAVED and the saved
	 * broadcast. The save loader replaces playlistLoader, and onDestroy leaves it running while
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/** Broadcasts that the playlist has been saved to the given file.
	 */
	private void broadcastPlaylistSaved (String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always included so receivers can tell CANCELLED_* from ERROR_* states;
	 * the filename and id are added only when they are not null.
	 */
	private void broadcastError (String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		Podcast28956_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns true if the stored status is EXPANDING.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast; IntentService runs onCreate before it delivers intents
		// to onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is cancelled only when no save is running; the expander is cancelled whenever
		// it is pending or running.
		if(status != PlaylistStatus.SAVING)
		{
			// a running save is not cancelled
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.cancelState = PlaylistLoader.CancelState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so even a rejected request
				// replaces the earlier status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is still thrown away with CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, for example STALE, NOT_FOUND
						// or ERROR_LOADING, so receivers can tell why there is no playlist.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a local copy of the static playlist, so the source stays the same for the
				// whole expansion even if currentPlaylist is replaced.
				final Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				String filename;
				boolean saveAfterExpanding;

				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					// A missing extra gives resource id 0, so the caller has to supply all four
					// array ids.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILE_RESOURCE_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTION_RESOURCE_ID, 0);
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACKTYPE_RESOURCE_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is true and the filename is not empty. A
					// null filename still gives true, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null)
							{
								// The four arrays are read and passed to addTracks in this order:
								// files, titles, descriptions, types.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] types = resources.getStringArray(typesResourceId);

								// save source playlist metadata, then add files and expand
								playlistExpander.rootFolder = sourcePlaylist.rootFolder;
								playlistExpander.tracks = sourcePlaylist.tracks;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.tags = sourcePlaylist.tags;

								playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// The builder's own flag catches a cancel from onStartCommand or onDestroy
					// that arrived while addTracks and build were running.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						// Order matters: status EXPANDED, then AudioService, then the broadcast
						// (which makes the result currentPlaylist), then the optional save, which
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else // currentPlaylist is null
				{
					/* Nothing has been loaded yet, so there is nothing to expand.
					 */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No filename or id is available here, so the error broadcast carries only the
					// status.
					broadcastError(null, null);
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action))
			{
				// Saves the static currentPlaylist, not a playlist from the intent; savePlaylist
				// sets SAVING again when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so a cancel takes effect at once. The
	 * cancel intent is still passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null) // just set the member variable
				{
					// The loader is cancelled by setting its state field directly; the loader
					// checks this state, and loadPlaylist reads it back through isCancelled.
					playlistLoader.cancelState = PlaylistLoader.CancelState.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the service to stop, which leads to onDestroy and its own round of
				// cancelling.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded (String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// this playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded (Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers are told.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

}
