/*
 * Runs playlist work off the main thread: load a saved playlist file, expand the current playlist
 * with tracks from string-array resources, and save it, each requested by an intent and reported
 * back through local broadcasts. The static loadedPlaylist field carries the current playlist from
 * one request to the next, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or
 * setLoadedPlaylist left there. Each status change goes both into a field and into shared
 * preferences, so the static is… queries can be answered from any component without reaching the
 * service. Cancel requests are handled in onStartCommand on the main thread: it sets volatile
 * flags that the worker thread checks after loading or building, and onDestroy also cancels the
 * loader and builder if they are still pending or running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast28071_PlaylistManager extends IntentService 
{
	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread to cancel their work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Mirrors the status stored in preferences; broadcastError and the not-loaded broadcast read
	 * this field, so setStatus must be called before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, each later LOAD or EXPAND handled by the
	 * same service instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared with callers of getLoadedPlaylist and outlives this service instance
	 * within the process.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Name of the preferences file; STATUS_KEY holds the name of a PlaylistStatus constant.
	 */
	static final String PREF_FILE_KEY = "com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	public Podcast28071_PlaylistManager() 
	{
		super("Podcast28071_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, and loadPlaylist checks age only when the max age is above 0, so a file
	 * of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28071_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}	
		
	/**
	 * Every action and broadcast name begins with this prefix, which getActionPrefix also returns.
	 */
	public static final String BROADCAST_ACTION_PREFIX = "com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PLAYLIST_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.moallemAymeen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ValraDex.moallemAymeen.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.moallemAymeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// is expanding a playlist
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the status stored in preferences, not the service field, so this works whether or
		// not the service is running.
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}			

		return result;
	}
	
	// loading or expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		// True for LOADING or EXPANDING only; ERROR, STALE and similar end states give false.
		PlaylistStatus status = getStatus(contextWrapper);
		
		if ((status == PlaylistStatus.LOADING) 
		||  (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}			

		return result;
	}
	
	// saving or expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		// True for SAVING or EXPANDING, since an EXPAND with the save flag set goes on to save.
		PlaylistStatus status = getStatus(contextWrapper);
		
		if ((status == PlaylistStatus.SAVING) 
		||  (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}			

		return result;
	}

	public static String getActionPrefix()
	{
		return Podcast28071_PlaylistManager.BROADCAST_ACTION_PREFIX;
	}

	/**
	 * 
	 * @return Playlist loaded by this service, or the Playlist most recently provided by calling setLoadedPlaylist.
	 */
	static Playlist getLoadedPlaylist()
	{
		return Podcast28071_PlaylistManager.loadedPlaylist;
	}

	
	/**
	 * May be used, so Services that use the playlist can know what the most recent playlist is.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Podcast28071_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the provided {@link Playlist} using the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING; the error
		// broadcast omits the filename when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a saving loader matters to onDestroy, which leaves
			// the loader alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
						
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns the playlist only when it opened without error or cancel and is fresh enough;
	 * otherwise it returns null and the reason is left in status (STALE, NOT_FOUND,
	 * ERROR_LOADING), or for a cancel in the loader itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before open, so the file's age is measured from the start of the request.
				final long curTimeInMs = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				// A cancel leaves the status as it was, so the caller must check the loader itself.
				if ((loader.isCancelled()) || loader.hasError())
				{
					// nothing loaded; the caller checks the loader for cancellation
					if (loader.hasError())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long ageInMilliseconds = curTimeInMs - loader.savedTimeMillis;
					
					// Example: maxAge 86,400,000 (one day) and a file saved 90,000,000 ms ago
					// gives STALE; a saved time in the future gives a negative age and is also
					// STALE; a maxAge of 0 accepts any age.
					if ((maxAgeInMilliseconds > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeInMilliseconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
				
		return result;
	}
	
	/**
	 * Updates the field and the preference together, so the instance and other components see the
	 * same status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPref(STATUS_KEY, status);
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Podcast28071_PlaylistManager.PREF_FILE_KEY, Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(STATUS_KEY)))
		{
			// valueOf throws if the stored string is not the name of a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	private void putStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status can be read back as soon as
				// setStatus returns; this runs on the worker thread.
				edit.commit();
			}				
		}		
	}
	
	// notifies listeners that the playlist has been saved
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
				
		return;		
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

		return;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Broadcasts rely on this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// cancel any pending IO in the PlaylistLoader
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending() || (loader.isRunning()))))
		{
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		// cancel any pending IO in the PlaylistBuilder
		if ((builder != null) && ((builder.isRunning() || (builder.isPending()))))
		{
			builder.cancel();
		}		
		super.onDestroy();
	}

	/**
	 * Process intents.
	 * 	ACTION_LOAD - loads the playlist file named by EXTRA_FILENAME, unless it is older than EXTRA_MAX_AGE_MILLISECS.
	 *  ACTION_EXPAND - expands the loaded playlist with the string arrays given by EXTRA_FILES_RES_ID,
	 *  EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID, and saves it to
	 *  EXTRA_FILENAME if EXTRA_SAVE_AFTER_EXPANDING is set.
	 *  ACTION_SAVE - saves the loaded playlist to the passed filename.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// Set before the filename is checked, so even a request with a bad filename passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day, used only when the extra is absent; an explicit 0 turns off
				// the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
									
					// Treats the load as cancelled if any of three signals is set: the service
					// flag, the loader, or a builder left cancelled by an earlier EXPAND.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((builder == null) || (!builder.isCancelled())) )
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
								// Stored before the broadcast is sent, so receivers calling
								// getLoadedPlaylist get the new playlist.
								Podcast28071_PlaylistManager.loadedPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);							
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
							// The status name tells receivers why nothing loaded, for example
							// NOT_FOUND, STALE or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());	
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static playlist, so a LOAD or setLoadedPlaylist must come
				// first; without one the result is ERROR_EXPANDING.
				Playlist playlist = getLoadedPlaylist();
				Playlist playlistExpanded = null;
				String playlistId = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					// All four extras must name string-array resources; 0 is not a valid resource
					// id, so getStringArray would throw for a missing extra.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
										
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
					
						if (resources != null)
						{
							// The new builder copies id, name and the four metadata fields from
							// the current playlist, then takes the tracks from the four arrays.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(tracktypesResId);
								
								builder.author = playlist.author;
								builder.summary = playlist.summary;
								builder.category = playlist.category;
								builder.artwork = playlist.artwork;							
								
								playlistExpanded = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
							
					// Checked after build returns, because onStartCommand may cancel the builder
					// from the main thread while it runs.
					if ((builder != null) && (builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (playlistExpanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);										
						AudioService.onPlaylistExpanded(playlistExpanded);
							
						if (playlistExpanded != null)
						{
							// notify UI that playlist was expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
							// The expanded playlist replaces the static one before the broadcast,
							// and any save happens after receivers are notified.
							Podcast28071_PlaylistManager.loadedPlaylist = playlistExpanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(broadcast);							
						}							
							
						if (saveAfterExpanding)
						{
							savePlaylist(playlistExpanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// Saves whatever playlist is stored statically; savePlaylist fails with
				// ERROR_SAVING if none has been loaded or set.
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// nothing to do here, because onStartCommand takes care of it				
			}
		}
	}

	/**
	 * Runs on the main thread, so it can mark the loader and builder as cancelled while the worker
	 * thread is still inside onHandleIntent; stopSelf then asks the service to stop, which leads
	 * to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// a cancel request is handled here at once instead of waiting in the queue
				
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;	
			if (loader != null)
			{
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			stopSelf();
		}
					
		return super.onStartCommand(intent, flags, startId);
	}
}
