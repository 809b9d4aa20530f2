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
 * Runs load, expand, save and cancel requests for the playlist. Work happens on the IntentService
 * worker thread, one intent at a time. Results go out as local broadcasts. The status is also kept
 * in shared preferences so the static is* checks can read it from any context.
 */
public class Podcast28955_PlaylistManager extends IntentService {

	// Constant used to store the playlist manager status
	private static final String STATUS = "STATUS";

	// Name of the shared preferences file that holds the playlist manager status.
	private static final String PREFERENCES_NAME = "com.example.tutorapp.Podcast28955.PlaylistManager";

	/**
	 * @return a string that appears at the start of the names of actions and broadcasts related to the PlaylistManager class.
	 */
	public static String getPackagePrefix() {
		// The trailing dot is part of every action and broadcast name built below. Changing this
		// string changes all of them, so receivers must use the same constants.
		return "com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.";
	}

	// Local broadcast actions:
	static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	// Intent labels:
	static final String EXTRA_FILENAME = "com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME";
	/**
	 * Extra keys are built without getPackagePrefix(), so senders and receivers must use exactly
	 * these strings.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.moallemAymeen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.moallemAymeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.ValraDex.moallemAymeen.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ValraDex.moallemAymeen.PlaylistManager.extra.STATUS";

	// Holds a reference to the current playlist.
	private static Playlist currentPlaylist;

	// Broadcast manager used to send messages from the IntentService to its clients:
	private LocalBroadcastManager broadcastManager;

	// Holds a reference to the playlist file that has been loaded, if applicable. Also used
	// as a reference to the playlist file being saved if the status is Saving.
	private volatile Playlist.PlaylistLoader playlistFile;

	// Holds a reference to the PlaylistBuilder that's expanding a playlist.
	private volatile Playlist.PlaylistBuilder expander;

	// Indicates whether a request to cancel a playlist operation has been received.
	private volatile boolean cancelled;

	// Holds the current status of the playlist manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an instance of Podcast28955_PlaylistManager.
	 */
	public Podcast28955_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Podcast28955_PlaylistManager");
	}

	/**
	 * Utility method to create an intent to load a playlist.
	 * @param context The context.
	 * @param filename The filename of the playlist.
	 * @return The new intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast28955_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so a load from this intent accepts a file of
		// any age. If the extra were left out, onHandleIntent would apply its one-day default
		// instead.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads a playlist from a file.
	 * @param filename Name of the file to load.
	 * @param maxAgeMilliSecs Maximum age of the file in milli-seconds.
	 * @return Loaded playlist if successful, null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread while this thread is still opening or reading.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before open() so the time spent opening does not count toward
				// the file's age.
				long beforeTime = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// Here result stays null; a file that could not be read sets ERROR_LOADING. The
				// caller then reports either a cancellation or PLAYLIST_NOT_LOADED.
				if (playlistFile.isCancelled() || playlistFile.hasError()) {
					if (playlistFile.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: beforeTime 1,000,000 and savedTimeMillis 940,000 give an age of 60,000
					// ms, which passes a one-day limit of 86,400,000.
					long fileAge = beforeTime - playlistFile.savedTimeMillis;
					// A limit of 0 or less disables the check. With a limit set, a negative age
					// (savedTimeMillis after beforeTime) is treated as stale.
					if (maxAgeMilliSecs <= 0 || (fileAge >= 0L && fileAge <= maxAgeMilliSecs)) {
						// No maximum age or the file's age isn't too great.

						// Attempt to load the playlist from the file.
						result = playlistFile.readPlaylist(this);
						// FRESH is set as soon as readPlaylist returns without throwing.
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						// File was too old to use, indicate this by setting the status to stale.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Return loaded playlist (if successful) to caller.
		return result;
	}

	/**
	 * Gets the last status stored in the shared preferences.
	 * @param context Current context - used to fetch shared preferences.
	 * @return The status is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. saveStatus only ever stores status.name(), so stored values read back
				// correctly.
				result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		// Return current status to caller.
		return result;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the given filename.
	 * @param currentPlaylist Playlist to save.
	 * @param filename Filename to save to.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A missing playlist or a null or empty filename ends in ERROR_SAVING and an error
		// broadcast that carries no playlist id.
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save target shares the playlistFile field. onDestroy leaves it alone while the
			// status is SAVING, so a save in progress is not cancelled.
			playlistFile = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the current status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Stores a playlist status in the shared preferences.
	 * @param label Shared preference label.
	 * @param status Playlist status to store.
	 */
	private void saveStatus(String label, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(label, status.name());
				// commit() writes synchronously, so a getStatus call made after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localErrorIntent = new Intent();
		localErrorIntent.setAction(BROADCAST_ERROR);
		localErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as ERROR_SAVING or CANCELLED_LOADING.
		localErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localErrorIntent);
	}

	/**
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Convenience method that returns true if a playlist expansion operation is in progress.
	 * @param context Current context - used to fetch shared preferences.
	 * @return True if a playlist expansion operation is in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that returns true if a playlist load operation is in progress.
	 * @param context Current context - used to fetch shared preferences.
	 * @return True if a playlist load operation is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here, and as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method that returns true if a playlist loader is saving or expanding the playlist currently loaded.
	 * @param context Current context - used to fetch shared preferences.
	 * @return True if a playlist save or expansion operation is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a local broadcast manager instance so the client activity can register to observe broadcast messages.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a loading playlist operation (if any).
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			// Only an open or read still under way is marked cancelled.
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}

		// Cancel a playlist expansion operation (if any).
		if (expander != null) {
			// Stops an expansion that has not finished building.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		// Call the base class method to perform any required processing.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Indicate that loading a playlist from a file has commenced:
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit is one day (24 × 60 × 60 × 1000 = 86,400,000
				// ms).
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// LOADING was set just above and is overwritten here.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel request wins even if the load itself succeeded; the result is then
					// discarded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Build an Intent to indicate that a playlist was successfully loaded:
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only after a successful,
								// uncancelled load.
								currentPlaylist = loadedPlaylist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								// Broadcast a message to the main activity, passing the broadcast info on.
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// Build an Intent to indicate that a playlist was not loaded:
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING after a cancelled open.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);

							// Broadcast a message to the main activity, passing the broadcast info on.
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Indicate that the playlist is being expanded.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToSave = null;
				String playlistId = null;
				// The static field is read once into a local. The local shadows the field, so
				// writes to the shared playlist must name the class, as below.
				final Playlist currentPlaylist = Podcast28955_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					// Get details of playlist being expanded:
					playlistId = currentPlaylist.id;

					// Get playlist expansion options:
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					// Check if the process was cancelled before it really started.
					if (cancelled) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Reported before any builder is created, and only once.
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// Expand the playlist with the tracks listed in the given resource arrays:
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									// Each resource id defaults to 0 when its extra is missing.
									// getStringArray throws Resources.NotFoundException for an id
									// with no string array.
									String[] fileUrls = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The builder constructor takes only the id and name, so the
									// remaining metadata is copied from the current playlist by
									// hand.
									expander.description = currentPlaylist.description;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.author = currentPlaylist.author;
									expander.link = currentPlaylist.link;
									playlistToSave = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Check if the process was cancelled during the process.
					if (expander != null && expander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Check the status.
						if (playlistToSave != null) {
							// Mark playlist as expanded.
							setStatus(PlaylistStatus.EXPANDED);

							// Receives the expanded playlist; the shared field is replaced a few
							// lines later.
							AudioService.onPlaylistExpanded(playlistToSave);

							if (playlistToSave != null) {
								// Build an Intent to indicate that a playlist was successfully expanded:
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Writes the static field, not the local copy.
								Podcast28955_PlaylistManager.currentPlaylist = playlistToSave;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);

								// Broadcast a message to the main activity, passing the broadcast info on.
								broadcastManager.sendBroadcast(localIntent);
							}

							// If requested, save the playlist.
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast, so clients see the
								// expansion before SAVING or SAVED.
								savePlaylist(playlistToSave, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or switches to ERROR_SAVING when there is no
				// current playlist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here on the main thread. onHandleIntent runs queued intents one by
			// one, so a cancel handled there would only run after the current job finishes.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any file load, file save or playlist expansion operations
				// and exit.

				// Indicate to the worker thread that the user wants to cancel.
				cancelled = true;

				// Set the cancel flags of any running operations and exit.
				if (playlistFile != null) {
					playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
