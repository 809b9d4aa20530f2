/*
 * Shows a podcast's episode list and drives its playback and downloads through two bound services:
 * an audio service that plays tracks and a cache service that downloads them and stores
 * per-episode progress. The playlist is built from resource arrays at once, or loaded and expanded
 * by a playlist manager service whose results come back as local broadcasts. The fields playlist,
 * audioService and audioCacheService are shared state that the service connections, receivers,
 * menus and the background CacheSyncTask all read. onStart binds both services and registers the
 * receivers, and onStop saves, cancels the sync, unbinds and unregisters, so each service field is
 * usable only between a connection callback and onStop. Setting a ringtone, notification or alarm
 * sound runs a multi-step permission flow whose state is held in pendingPermissionGroup and
 * pendingPermissionItem.
 */
package com.ValraDex.moallemAymeen;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity to display a Podcast list, and to start the AudioService, and control playback.
 */
public class Podcast28955 extends AndromoActivity implements
        View.OnClickListener,
        EpisodeListAdapter.EpisodeClickListener,
        EpisodeListAdapter.EpisodeMenuListener {

    /**
     * Checked by onCreateEpisodeContextMenu before it offers download actions; shared by all instances.
     */
    static boolean downloadOptionsEnabled;
    /**
     * One checker for all instances; isParentReachable asks it whether the parent activity can be
     * reached with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate; onStart registers the four receivers with it and onStop unregisters
     * them, so the receivers hear broadcasts only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop; onStart's null check keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the most recently started sync; a new one is assigned on each service connection and
     * on each cache LOADED broadcast, and onStop cancels the one held here.
     */
    private CacheSyncTask cacheSyncTask;

    /** Set to {@code true} in {@link #showTrackInfo} when the track info dialog is being shown. */
    boolean showingTrackInfo;
    /**
     * Holds the error body of the last live-stream check that ended with error code -3 or -1;
     * onPrepareDialog skips the online check for an item whose uri equals it. Saved and restored
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;

    /**
     * When no explicit track was requested and this is true, playback starts at track 0 once the
     * service and playlist are ready; both the connection callback and refreshAdapter clear it
     * after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Set to {@code true} while the configuration is changing.
     */
    private boolean configChanging;

    /**
     * Set in onCreate; the connection callbacks, receivers, playTrack and onStop all read its
     * adapter without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView episodeList;
    /**
     * Shared by restoreListPosition and saveListState, which scroll to and record the first
     * completely visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item; start and stop of the
     * refresh animation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a start request made before the menu existed; onCreateOptionsMenu starts the
     * animation when it sees this set. Saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * True when the playlist is expandable; decides whether onCreateOptionsMenu keeps the refresh
     * item at all.
     */
    private boolean refreshNeeded;
    /**
     * The item whose info is being fetched for the track info dialog; it is saved under
     * "GettingTrackInfo" while set, and showTrackInfo clears it once results are shown.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * -1 marks the color as not yet read; onCreate loads it from AppUtils and share fallbacks pass
     * it to AppUtils.getShareLabel.
     */
    int toolbarColor = -1;
    /**
     * Stored by onToolbarSwatchReady, which ignores -1.
     */
    private int toolbarSwatch;
    /**
     * Last text given to setStatusText; saved and restored so a recreated activity shows the same
     * status.
     */
    private String statusText;
    /**
     * The activity's current playlist, replaced by the builder in onCreate, by the manager's
     * playlist in PlaylistManagerReceiver, or by the service's own instance when the service
     * already plays the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSource;
    /**
     * True when the playlist comes from the manager service's load or expand rather than straight
     * from resources; it controls loading in onCreate, reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set from the binder in the connection callback and cleared in onDestroy; most uses check it
     * for null because it is unset until the connection arrives.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop after unbinding; null means cache
     * actions fall back to starting the service with an intent or are skipped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Looked up lazily by setStatusText; playTrack and onStop reset it so the next lookup finds
     * the current view.
     */
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blink timer toggles its visibility.
     */
    private TextView currentTimeView;

    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private Toast toast = null;

    private int listScrollX = -536870913;
    private int listScrollY = -536870913;

    /**
     * Becomes true when the connection arrives and false on disconnect or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind a
     * second time and onStop still unbinds a bind that has not connected yet.
     */
    private boolean audioServiceBinding = false;
    /**
     * True between the cache connection callback and onStop or a disconnect.
     */
    private boolean audioCacheBound;
    /**
     * Set when onStart starts and binds the cache service, so a second onStart before the
     * connection does not repeat it; onStop unbinds when either this or the bound flag is set.
     */
    private boolean audioCacheStarted;

    /**
     * Each of these flags gates one context menu action: ringtone, notification sound, alarm
     * sound, per-item share and the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Flipped by the blink timer after each tick so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
     * the connection callback or refreshAdapter runs with both playlist and service present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /** The requested permission group of a ringtone, or {@code -1} if none or not requested. */
    private int pendingPermissionGroup = -1;
    /** The requested item of a ringtone permission, or {@code -1} if none or not requested. */
    private int pendingPermissionItem = -1;

    /**
     * Adopts the bound audio service and reconciles its playlist with this activity's, then
     * resumes any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef; its get() may return null,
            // which is why later steps check audioService again.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Sync player playlist with activity
            if (playlist != null && audioService != null) {
                // Three outcomes: the service already has a non-empty playlist that is the same
                // playlist, so the activity adopts the service's instance; it has a different
                // non-empty playlist, so nothing changes; or it has none or an empty one, so the
                // service takes this activity's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance lets both sides share one current index
                        // and player state, and the adapter is switched to it so rows reflect
                        // playback.
                        playlist = servicePlaylist;
                        // Player type 2 is the same value every intent in this activity sends as
                        // PLAYER_TYPE; setKeepPlaylist(true) is paired with it wherever the
                        // service's playlist is set here.
                        audioService.playerType = 2;
                        audioService.setKeepPlaylist(true);

                        EpisodeListAdapter adapter =
                                ((EpisodeListAdapter) episodeList.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setKeepPlaylist(true);
                }

                // The sync runs after the playlist is settled, so PLAYING, STREAMING and PAUSED
                // states are computed against the playlist the service actually holds.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track from the launching intent wins over the pending start at track
                // 0; both markers are cleared so refreshAdapter does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Force the Menu to refresh after service is connected because of the delay from
            // onStart().
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its value until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Adopts the cache service, loads the cache files, hands the service to the adapter and starts
     * a state sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is made current and then this podcast's own cache file is
            // merged into it; onStart repeats the same two calls when the service is already
            // bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28955_cache.dat");

            // When the audio service is already playing this same playlist it is told to keep that
            // playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setKeepPlaylist(true);
                }
            }
            // The adapter reads download state and progress for each row through the cache API
            // given here.
            EpisodeListAdapter adapter = ((EpisodeListAdapter) episodeList.getAdapter());
            if (adapter != null) {
                adapter.setCacheApi(audioCacheService);
            }

            // A sync is started now because cached items can only be checked against disk once the
            // cache service is available.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's cache API is cleared so rows stop reading from the disconnected
            // service; the audioCacheService field itself is left until onStop.
            audioCacheBound = false;
            cacheSource = null;
            EpisodeListAdapter adapter = ((EpisodeListAdapter) episodeList.getAdapter());
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };
    /**
     * Blinks the current-time view: each tick applies the current flag and then flips it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar and the current time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the service and the seek bar exist; it posts itself again one second
            // later only while the service reports playing, so it stops by itself on pause or
            // stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is available, so the time text shows
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Create the pending intent that starts playback of a track in the AudioService.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist,
            int trackIndex, String title, int requestCode) {
        // Builds a PendingIntent for the AudioService play action. Callers must pass distinct
        // request codes or a PendingIntent with the same action and target is
        // reused. onContextItemSelected passes RequestCodes.next().
        Intent intentToPlay = Podcast28955.createPlayIntent(context, playlist,
                trackIndex, title);
        // Flags 0 means an existing PendingIntent with the same request code and an equal intent
        // is returned with its old extras, hence the distinct request codes.
        return PendingIntent.getService(context, requestCode, intentToPlay, 0);
    }

    /**
     * Builds the PLAY intent sent to AudioService: track index, player type 2, the playlist id
     * when a playlist is given, the playlist manager's package prefix, the title when non-empty,
     * and a pending intent that asks the playlist manager to load Podcast28955_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
            int trackIndex, String title) {

        Intent intent = new Intent("com.ValraDex.moallemAymeen.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
        // A null playlist leaves out the PLAYLIST_ID extra; the other extras are still added.
        if (playlist != null) {
            intent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28955_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ValraDex.moallemAymeen.extra.TITLE", title);
        }

        Intent loadIntent = Podcast28955_PlaylistManager.createLoadIntent(context,
                "Podcast28955_playlist.json");
        // Each call draws a fresh request code for the load pending intent, so two play intents do
        // not end up sharing one load intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Get the decorated title string for a track item.
     *
     * @param item An AudioItem to get the title from.
     *
     * @return        Returns the "listening to" string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // With no title, the label is the uri alone, or empty. With a title, the non-empty artist,
        // album and publication date follow in parentheses, separated by ", ", and then a space
        // and the uri. For example, title "Intro", artist "Ann", no album and a date give "Intro
        // (Ann, <date>) <uri>". The result is then formatted into R.string.listening_to.
        String label = "";
        // A null item leaves the label empty, so the result is R.string.listening_to formatted
        // with an empty string.
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    label = item.uri;
                }
            } else {
                label = title;
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasDate = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (date != null && date.length() > 0) {
                    hasDate = true;
                }

                // Only the parts that are present go inside the parentheses, and a comma precedes
                // a part only when another part came before it; with no artist, album or date no
                // parentheses are added.
                if (hasArtist || hasAlbum || hasDate) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasDate) {
                            // The publication date text is parsed and then formatted as an
                            // abbreviated-month date for the device's locale.
                            Date parsedDate = DateParser.parse(date);
                            label = label + ", " +
                                    DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            label = label + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        label = label + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    label = label + ")";
                }

                // A space separates the label from the uri that always closes a titled label.
                if (label.length() > 0) {
                    label = label + " ";
                }
                label = label + item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage write permission is present; the
     * group number (1, 2 or 3) selects the type and also serves as the permission request code.
     */
    private void setRingtoneAfterPermission(int permissionGroup, int item) {
        // The pair is stored first because, when permission is missing, the work finishes later in
        // onRequestPermissionsResult, which reads the stored item.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = item;

        // Check to see if writing files is allowed.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the dialog explains the request
            // first and asks again only if the user accepts; otherwise the system request is made
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast28955.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionGroup);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Clear the pending parameters.
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                default:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed. Request the permission -- the dialog is automatic.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionGroup);
            }
            // With permission missing the method stops here; setting the sound happens only in the
            // permission result callback.
            return;
        }
        // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
        // group does nothing but still clears the pending pair below.
        switch (permissionGroup) {
        default:
            break;
        case 1:
            setRingtone(item, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(item, RingtoneManager.TYPE_ALARM);
            break;
        }
        // Nothing pending.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load Podcast28955_playlist.json, passing maxAgeMillis
     * as MAX_AGE_MILLISECS; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.action.LOAD",
                null, this, Podcast28955_PlaylistManager.class);
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME", "Podcast28955_playlist.json");
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * These fields hold the text of the track info dialog; showTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description; reset to 0 for new info and captured from the
     * view when state is saved.
     */
    int trackInfoScrollY;
    /**
     * Turns fetched metadata into the track info dialog's fields and shows dialog 2 in place of
     * the progress dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackData metadata) {
        // Clearing the task and item first means onSaveInstanceState no longer records a fetch in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;

        // The dialog work is posted to the main-thread handler, so the listener that calls this
        // method need not run on the main thread.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog 3 so it is rebuilt, not reused, the next time
                    // info is requested.
                    removeDialog(3);

                    String shoutCast;
                    // TrackData.empty() is compared by reference as the marker for no metadata.
                    // Only a live stream's data is a server status; a file's data is its tags.
                    if (metadata != null && metadata != TrackData.empty() && item.type.isLiveStream()) {
                        // For a live stream with a stream title, the dialog title is the item's
                        // title, a blank line and then the stream title; an empty stream title
                        // leaves just the item title.
                        String lineSep = System.getProperty("line.separator");
                        String title = metadata.getStreamTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSep + lineSep + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online string; the listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        String onlineStatus = getString((metadata.status != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCast = onlineStatus + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutCast = "";
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year come from the metadata where it has them; an empty
                    // one makes onPrepareDialog hide its row.
                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                    trackInfoYear = (metadata != null) ? metadata.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // onPrepareDialog fills the rows only while this flag is set, and the dialog's
                    // OK and cancel handlers clear it.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, stores its name under
     * REPEAT_MODE in a private preferences file, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.ValraDex.moallemAymeen.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One toast is kept and reused, so repeated taps replace its text instead of queuing
            // new toasts; a null or empty message, as the options menu passes, shows none.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True only when a cache service is given, the name is non-empty and the file at that
     * service's path for that name exists.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null string that differs from the stored bad body; null gives false, so
     * onPrepareDialog then shows empty info without a network check.
     */
    private boolean isNewBadHtml(String html) {
        // If html is bad, is it new?
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Set ringtone function, when the write settings permission has not been granted.
     *
     * @param permissionGroup The ringtone type.
     * @param item The selected item.
     */
    private void requestWriteSettingsThenSetRingtone(int permissionGroup, int item) {
        // Stores the pending pair and, if the user agrees, opens the system screen for granting
        // write-settings permission with request code 50; onActivityResult then checks the
        // permission again and continues with setRingtoneAfterPermission.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Let the user grant the permission in the system settings.
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri names this app so the settings screen opens on its
                            // own entry.
                            intent.setData(Uri.parse("package:com.ValraDex.moallemAymeen"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Clear pending request to set ringtone.
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                        default:
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Synchronizes a newly loaded playlist with the playlist of the AudioService.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only while the service is bound. If the service's playlist is not isEqual to this
        // activity's playlist, it must match newPlaylist or nothing changes. The playing track's
        // position is then carried over. It is kept when current's index still holds the playing
        // item. Otherwise the playing item is looked up in newPlaylist, first by item and then by
        // its uri.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist skips the position carry-over and is simply handed
            // newPlaylist below.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // isEqual compares against the activity's playlist before replacement, while
                // isSamePlaylist compares against the newly loaded one, so an unrelated service
                // playlist is left alone.
                if (!current.isEqual(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: current index 3 still holds the service's playing item, so 3 is
                    // kept; if the item moved to index 5 in newPlaylist, the lookup finds 5 by
                    // item, and failing that by uri.
                    int currentTrack = current.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(current.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        // No valid current item index, or doesn't match the current
                        // item, so look up the playing item in the new playlist.
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            currentTrack = newPlaylist.indexOf(selectedItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(selectedItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's player state is copied into the new playlist so rows and menus
                // show the right state after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text so it can be saved, then shows it in the title view, looking the view up
     * again if it was reset.
     */
    private void setStatusText(String mainText) {
        statusText = mainText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(mainText);
        }
    }

    /**
     * Looks up the current-time view on first use and then sets its text; nothing happens if the
     * layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current, hands the playlist to the service and starts playback there,
     * resuming from the cache service's stored progress when one exists.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        // The item is taken from the adapter, which indexes the same playlist, so an index the
        // adapter cannot resolve aborts playback after the current index has been set.
        EpisodeListAdapter adapter =
                ((EpisodeListAdapter) episodeList.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackNum);
        }
        AudioService as = audioService;
        if (item != null && as != null) {
            as.setPlaylist(playlist);
            as.playerType = 2;
            as.setKeepPlaylist(true);

            // The play action and class are asked of the service itself, so the intent reaches
            // whichever service instance is bound.
            Intent playIntent = new Intent(as.getPlayAction(), null, this, as.getClass());
            playIntent.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", trackNum);

            AudioCacheService cs = audioCacheService;
            if (cs != null) {
                String fromUri = item.uri;
                // A stored progress of 0 or more is passed as SEEK_TO so playback resumes where it
                // stopped; a negative value starts from the beginning.
                int position = cs.getProgress(fromUri);
                if (position >= 0) {
                    playIntent.putExtra("com.ValraDex.moallemAymeen.extra.SEEK_TO", position);
                }
            }

            // Starting the service before binding keeps it running after onStop unbinds.
            startService(playIntent);

            titleView = null;

            // Binding here covers a play request made before onStart's bind has connected or after
            // a disconnect.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for TYPE_RINGTONE only, that the device
     * has a phone; then SetRingtoneService does the work and reports back by broadcast.
     */
    private void setRingtone(int item, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist p = playlist;
            if (p != null) {
                // Get specific audio item from selected title.
                AudioItem selectedItem = null;
                if (p.isValidIndex(item)) {
                    selectedItem = p.getItem(item);
                }
                if (selectedItem != null) {
                    // Do not set ringtone for live stream.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone radio can still take notification and alarm sounds;
                    // only the ringtone type is refused.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Podcast28955.this,
                            SetRingtoneService.class);
                    intent.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.AUDIO_FOLDER", p.rootFolder);
                    intent.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * Podcast28955_playlist.json; the finished playlist comes back with the PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28955_PlaylistManager.class);
        // The template playlist is built with the same id and detail activity as the one onCreate
        // builds, and parked in the manager's static slot before the request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast28955/podcast_playlist_1";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.ValraDex.moallemAymeen.Podcast28955_Episode";
        Podcast28955_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28955_track_files);
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28955_track_titles);
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28955_track_descriptions);
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28955_track_types);
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME", "Podcast28955_playlist.json");
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist and cache
     * service, then restores the scroll position and consumes any pending auto-play.
     */
    private void refreshAdapter() {
        if (episodeList == null) {
            return;
        }

        if (episodeList.getAdapter() == null) {
            episodeList.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast28955));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed, so the adapter keeps the cache API it
                // already has.
                if (audioCacheService != null) {
                    adapter.setCacheApi(audioCacheService);
                }
            }
        }
        // The scroll position is reread from preferences on every refresh, so a reloaded list
        // returns to where the user was.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; example: service paused on this playlist, so nothing plays, yet the
                // request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the row index stored under "listIndex" in the activity's private preferences,
     * defaulting to 0, and scrolls the list to it.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int previousFirstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(previousFirstVisibleItem);
            }
        }
    }

    /**
     * Records the first completely visible row, or 0 when no row is completely visible, together
     * with the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that is the same as this
     * activity's; the service receiver and the prev and next buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * From Android M on, writing system settings needs a runtime grant that
     * Settings.System.canWrite reports; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true; // No need to ask for permission before Marshmallow.
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the mount state of the external storage.
     * @return <code>true</code> if the state is media mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // If there is a menu item already, begin animation, otherwise mark it pending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        // Marks the start as pending when the menu item does not exist yet, so onCreateOptionsMenu
        // begins the animation later.
        progressPending = (refreshMenuItem == null);
    }

    /**
     * Clears the spinner if the menu item exists and drops any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Parks the activity's playlist in the manager's static slot and asks the manager to write it
     * to Podcast28955_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.action.SAVE",
                null, this, Podcast28955_PlaylistManager.class);
        intent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME", "Podcast28955_playlist.json");
        Podcast28955_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent activity can be reached, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28955_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Context menu dispatch. The group id selects the action, as added in onCreateEpisodeContextMenu, and
     * the item id carries the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; INVALID_POSITION means the item did not come from
        // the episode menu, so the base class handles it.
        int index = item.getItemId();
        if (index == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        default:
            return super.onContextItemSelected(item);

        // Groups 1 to 3 set a ringtone, notification or alarm sound when enabled; if system
        // settings are writable the storage permission step follows directly, otherwise the user
        // is first sent to the write-settings screen.
        case 1:
        {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(1/*permission group*/, index);
                } else {
                    requestWriteSettingsThenSetRingtone(1/*permission group*/, index);
                }
            }
            break;
        }

        case 2:
        {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(2/*permission group*/, index);
                } else {
                    requestWriteSettingsThenSetRingtone(2/*permission group*/, index);
                }
            }
            break;
        }
        case 3:
        {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(3/*permission group*/, index);
                } else {
                    requestWriteSettingsThenSetRingtone(3/*permission group*/, index);
                }
            }
            break;
        }
        // Shares the track's label as plain text; the fallback for an empty label uses the app's
        // share label with the toolbar color.
        case 4:
        {
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String playString = buildTrackLabel(audioItem);
                        if (playString.length() == 0) {
                            playString = getString(R.string.listening_to,
                                    AppUtils.getShareLabel(this, toolbarColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, playString);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        }
        // Remembers the item and shows progress dialog 3; onPrepareDialog for that dialog starts
        // the metadata fetch.
        case 6:
        {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        }

        // Download and play: only for remote, non-live items. The pending play intent lets the
        // cache service start playback of this track once the download finishes, directly through
        // the bound service or through a DOWNLOAD intent when the service is not bound.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // A fresh request code keeps this pending intent from replacing one made for
                    // another download.
                    int requestCode = RequestCodes.next();
                    PendingIntent pi = Podcast28955.createPendingPlayIntent(this, playlist,
                            index, audioItem.title, requestCode);
                    if (pi != null) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
                        } else {
                            Intent intent = new Intent("com.ValraDex.moallemAymeen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY", true);
                            intent.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT", pi);

                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only, with AUTOPLAY false; as above, the bound service is used when available,
        // otherwise the cache service is started with an intent.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false);
                    } else {
                        Intent intent = new Intent("com.ValraDex.moallemAymeen.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            break;
        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Stream and play both start the track through playTrack.
        case 14:
        case 15:
            playTrack(index);
            break;
        // Pause and stop are sent only when the service plays this playlist and the chosen track
        // is its current one, so they never affect another playlist's playback.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setKeepPlaylist(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        case 17: {
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setKeepPlaylist(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        }
        // Rewind seeks the service to 0 and resets stored progress when the track is current;
        // otherwise only the stored progress is reset, which needs the cache service. The list is
        // redrawn only if something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setKeepPlaylist(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the downloaded file through the bound cache service, or through a DELETE intent
        // when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.ValraDex.moallemAymeen.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }

        // Every handled group reports true, including when its feature flag is off and nothing was
        // done.
        return true;
    }

    @Override
    public void openEpisode(int trackIndex) {
        // A negative index means no episode, so nothing opens.
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(Podcast28955.this, Podcast28955_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        // The episode activity reads the playlist from the manager's static slot, so it is parked
        // there before the start.
        Podcast28955_PlaylistManager.setCurrentPlaylist(playlist);

        ActivityHelper.startDeferred(this, new DeferredStart(Podcast28955.this, intent));
    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the per-episode context menu; the group ids added here are the cases handled by
        // onContextItemSelected, and the item id is the track index.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Every entry but share needs the bound cache service.
        boolean hasCache = (audioCacheService != null);

        if (hasCache) {
            // First branch: a remote, non-live item that is not yet downloaded. Second branch:
            // local, live or downloaded items, and a null item.
            if (item != null && item.isRemote() && !item.isLive()
                    && !audioCacheService.isDownloaded(item.uri)) {
                if (downloadOptionsEnabled && audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                    // Download is offered only when the item is not already queued, downloading,
                    // downloaded or playing; download-and-play is left out also while it is
                    // streaming.
                    if ((status != CacheItem.CacheState.QUEUED)
                            && (status != CacheItem.CacheState.DOWNLOADING)
                            && (status != CacheItem.CacheState.DOWNLOADED)
                            && (status != CacheItem.CacheState.PLAYING)) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                if (isDownloading(item.uri)) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                if (isStreamingAvailable(item.uri)) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // In this branch pause, stop and rewind follow the service's live state; the other
                // branch reads the playlist's stored player state instead.
                boolean isPlayingPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentItem = isPlayingPlaylist && playlist.isCurrentIndex(trackIndex);

                if (isCurrentItem && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentItem
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    // Rewind is offered for the current item only once it has moved past position
                    // 0.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For a track that is not current, rewind is offered when the cache service
                    // holds progress above 0 for it.
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean hasService = (audioService != null);
                boolean isPlayingPlaylist = hasService && (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentItem = isPlayingPlaylist && playlist.isCurrentIndex(trackIndex);
                AudioService.PlayState state = playlist.playerState;

                // Play is offered unless this item is the current one and the stored state is
                // Playing.
                if (!isCurrentItem || state != AudioService.PlayState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentItem) {
                    if (state == AudioService.PlayState.Playing || state == AudioService.PlayState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlayState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears only for items whose download the cache service reports as
                // complete.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True only while the cache service reports DOWNLOADING for the url; false when the service is
     * not bound.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(url);
            return state == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded or
     * playing; without the cache service it is not offered.
     */
    private boolean isStreamingAvailable(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(url);
            return (state != CacheItem.CacheState.STREAMING)
                    && (state != CacheItem.CacheState.DOWNLOADING)
                    && (state != CacheItem.CacheState.DOWNLOADED)
                    && (state != CacheItem.CacheState.PLAYING);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; just check the permission now.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Use the saved set ringtone parameters set earlier in the context menu.
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setRingtoneAfterPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                // Clear the parameters. This is the end of the request flow.
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls; a null view or a view without an id is ignored.
     */
    @Override
    public void onClick(View view) {
        int viewId = 0;
        if (view != null) {
            viewId = view.getId();
        }
        if (viewId != 0) {
            // Play hands the activity's playlist to the service and starts its current track; with
            // no playlist, track 0 is requested.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's current index moves and the list is redrawn to
                // show it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap advances the repeat mode in a cycle OFF, ONE_TRACK, ALL_TRACKS, OFF and
                // shows the matching toast; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play request and then either starts
     * loading the expandable playlist or builds the fixed playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28955_activity_title);
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        if (toolbarColor == -1) {
            toolbarColor = AppUtils.getToolbarColor(this);
        }

        boolean gettingTrackInfo = false;

        // These keys mirror onSaveInstanceState; a saved GettingTrackInfo item means a metadata
        // fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; a value of 0 or more is consumed once the service and
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!Podcast28955_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28955_track_types, R.array.Podcast28955_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A dialog shown or fetch under way forces a maximum age of 0; otherwise a saved
                // playlist up to a day old is acceptable.
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast28955/podcast_playlist_1";
                builder = builder.loadFromResources(this,
                        R.array.Podcast28955_track_files,
                        R.array.Podcast28955_track_titles,
                        R.array.Podcast28955_track_descriptions,
                        R.array.Podcast28955_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClass = "com.ValraDex.moallemAymeen.Podcast28955_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28955_track_types, R.array.Podcast28955_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The spinner resumes if the manager is still expanding from before.
            if (Podcast28955_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Closing the dialog by OK or cancel clears the flag so
                            // onSaveInstanceState no longer reports it shown.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return dialog;
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch and removes the dialog so it
                    // is created again for the next request.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is kept and shown as an action only when sharing is enabled; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for an expandable playlist; a start request recorded before
        // the menu existed is carried out here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the animation if it was marked to be started.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its listener does not show a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem mi) {
        boolean selected = false;
        Intent intent;

        switch (mi.getItemId()) {
        // Opens the episode screen for the service's current track only when the service plays
        // this playlist and a current index exists; otherwise a toast says there is no current
        // track.
        case R.id.goto_current_track:
            selected = true;
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlayingPlaylist && trackIndex != -1) {
                    intent = new Intent(this, Podcast28955_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast28955_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    break;
                }
            }

            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        // The list position is saved before expanding, so refreshAdapter can restore it once the
        // new playlist arrives.
        case R.id.refresh:
            selected = true;
            saveListState();
            expandPlaylist();
            break;
        // The repeat menu items apply the mode without a toast and count as handled only when a
        // playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                selected = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                selected = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                selected = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.shuffle_mode_on:
        {
            break;
        }
        case R.id.shuffle_mode_off:
        {
            break;
        }
        case R.id.preferences:
            selected = true;
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        // Share text comes from the active service's now-playing text plus the item uri, or from
        // the playlist's current item label, or else from the app's share label.
        case R.id.share:
            selected = true;
        {
            String extraText = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                // The placeholder now-playing text is excluded so it is never shared.
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    extraText = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null) {
                    if (extraText.length() > 0) {
                        extraText += " ";
                    }
                    extraText += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                extraText = buildTrackLabel(item);
            }
            if (extraText.length() == 0) {
                extraText = getString(R.string.listening_to,
                        AppUtils.getShareLabel(this, toolbarColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(shareIntent);
        }
        break;
        case R.id.stop:
            selected = true;
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            selected = false;
            break;
        }

        if (selected) {
            return selected;
        } else {
            return super.onOptionsItemSelected(mi);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position even if the activity is later killed without
        // onStop.
        saveListState();
        configChanging = false;
    }

    /**
     * For dialog 2 each row's heading, divider and text are shown with the stored value or hidden
     * when it is empty; for dialog 3 the metadata fetch for trackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted because the text has not been laid out yet, so
                        // scrolling at once could be clamped to zero.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide text row.
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // A live stream gets an online check of its uri unless that uri equals the last bad
            // body; other items read tags from an asset or fetch them from their uri.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackData metadata) {
                                // Error codes -3 and -1 keep the response body and show the dialog
                                // with empty metadata; any other non-null result is shown as it
                                // is.
                                if (metadata != null && (metadata.errorCode == -3 || metadata.errorCode == -1)) {
                                    // Keep the answer's body for these two error codes.
                                    lastBadHtml = metadata.errorBody;
                                    showTrackInfo(item, TrackData.empty());
                                } else if (metadata != null) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    showTrackInfo(item, TrackData.empty());
                                }
                            }
                        };
                        OnlineCheckTask onlineCheckTask = new OnlineCheckTask(listener);
                        trackInfoTask = onlineCheckTask;
                        onlineCheckTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackData.empty());
                    }
                } else {
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackData metadata) {
                            if (metadata != null) {
                                showTrackInfo(item, metadata);
                            } else {
                                showTrackInfo(item, TrackData.empty());
                            }
                        }
                    };
                    // Assets are opened with the playlist's rootFolder prefixed when it is set,
                    // for example "audio" and "ep1.mp3" give "audio/ep1.mp3".
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        // If the asset cannot be opened, the fetch is dropped and an empty info
                        // dialog is shown through the handler.
                        try {
                            String fileUri = item.uri;
                            String folder = playlist.rootFolder;
                            if (folder != null
                                    && !"".equals(folder)) {
                                fileUri = folder
                                        + "/" + item.uri;
                            }
                            AssetFileDescriptor fd = getAssets()
                                    .openFd(fileUri);
                            metadataTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackData.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        ItemFetchTask itemFetchTask = new ItemFetchTask(listener);
                        trackInfoTask = itemFetchTask;
                        itemFetchTask.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch: the progress dialog is removed and a toast reports that no
                // track info is available.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hide the progress dialog.
                            removeDialog(3);
                            Toast.makeText(Podcast28955.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            trackInfoItem = null;
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track under the same condition its handler checks: the service plays
        // this playlist and it has a current index.
        MenuItem goItem = menu.findItem(R.id.goto_current_track);
        if (goItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlayingPlaylist && trackIndex != -1) {
                    visible = true;
                }
            }
            goItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the groups used by setRingtoneAfterPermission; an empty result
        // array means the request was cancelled and nothing is set.
        switch (requestCode) {
        case 1: {
            // If request is canceled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionItem,
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            // If request is canceled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionItem,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            // If request is canceled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionItem,
                        RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }

        // Regardless of the results, the permission request is finished.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity, an expanded playlist is expanded again, and a saved one is
        // reloaded if it is older than a day; other statuses cause no request.
        if (playlistExpandable) {
            ActivityHelper.notifyRestart();
            PlaylistStatus status = Podcast28955_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change; onPause sets the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while a fetch is pending, which onCreate uses to force a
        // fresh playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the stored value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewIfAny = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewIfAny != null) {
                trackInfoScrollY = scrollViewIfAny.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the audio and cache services' bindings, reloads cache data when already bound,
        // and registers the four broadcast receivers.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The audio service is only bound here, not started; it is started later by play
            // intents so it can outlive the binding.
            Intent playIntent = new Intent("com.ValraDex.moallemAymeen.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;

            Intent cacheIntent = new Intent("com.ValraDex.moallemAymeen.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);

            // The cache service is both started and bound, with BIND_IMPORTANT raising the bound
            // service's importance toward the activity's.
            bindService(cacheIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28955_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.moallemAymeen.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.moallemAymeen.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.moallemAymeen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.moallemAymeen.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.moallemAymeen.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.moallemAymeen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.moallemAymeen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is busy saving or expanding it
        // already.
        if (playlistExpandable && !Podcast28955_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when the bind is merely in progress too, since onStart set the binding flag
        // before the connection arrived.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        EpisodeListAdapter adapter =
                ((EpisodeListAdapter) episodeList.getAdapter());
        // The adapter drops its cache API before the cache service is unbound, so rows do not read
        // from it afterwards.
        if (adapter != null) {
            adapter.setCacheApi(null);
        }
        // The cache service is asked to save its state before it is unbound.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are cleared so the next use looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int index) {
        // A color of -1 is ignored and the previous swatch is kept.
        if (color == -1) {
            return;
        }

        toolbarSwatch = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the layout holding the episode list, the player controls and the content ad.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to the audio service's broadcasts, but only while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ValraDex.moallemAymeen.broadcast.STATE_CHANGED".equals(action)) {
                // A playback state change redraws the list so row state indicators follow the
                // player.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.moallemAymeen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position moves the seek bar and the time text; a missing extra
                    // is taken as 0.
                    int seekPosition = intent.getIntExtra(
                            "com.ValraDex.moallemAymeen.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ValraDex.moallemAymeen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.ValraDex.moallemAymeen.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ValraDex.moallemAymeen.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the status text.
                String message = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts by redrawing rows, reporting deletions and errors,
     * and resyncing after cache files load.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ValraDex.moallemAymeen.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.FROM_URI");
                // The deletion toast is shown only when the deleted uri belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast28955.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }

            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity uses trigger a resync and a redraw.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast28955_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28955.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ValraDex.moallemAymeen.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a failed load falls back to expanding, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the playlist to the service is decided before the activity's
                // playlist is replaced: only when the service has none or holds the same playlist.
                boolean autoPlay = (audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast28955_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    // The new playlist starts with repeat OFF, is synced with the service, shown,
                    // and then saved back through the manager.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but with no save here, since the expand request asked the
                // manager to save after expanding; the spinner stops even when no playlist came
                // back.
                boolean autoPlay = (audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast28955_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ValraDex.moallemAymeen.Podcast28955.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.ValraDex.moallemAymeen.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // statusString must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks the cache state of each playlist item against the files on disk
     * and the current player state, and fixes the stored states.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Walks the playlist and corrects each cached item's downloaded flag and state against the
         * files on disk and the service's playback; returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The services are read once: onStop and onDestroy clear the fields while this runs.
            final AudioCacheService audioCacheService = Podcast28955.this.audioCacheService;
            final AudioService audioService = Podcast28955.this.audioService;
            // Compare the playlist to the cache.
            Playlist p = playlist;
            boolean changed = false;

            // Both a playlist and the cache service are needed; the loops check isCancelled on
            // each item, so onStop's cancel ends the walk early.
            if (p != null && audioCacheService != null) {
                boolean storageReadable = ConnectionChecks.isStorageReadable();
                boolean autoDownload = ConnectionChecks.canAutoDownload();
                if (audioService != null) {
                    boolean thisPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, no item of this one is matched as
                    // playing.
                    AudioItem playing = thisPlayer ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int index = 0, count = playlist.size(); !isCancelled()
                            && index < count; ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            boolean match = item.isSameTrack(playing);
                            if (audioCacheService.containsItem(id)) {
                                // Check if item has been actually written.
                                CacheItem ci = audioCacheService.getItem(id);
                                // A downloaded flag whose file cannot be found is cleared; when
                                // storage is unreadable the file counts as absent too, so the flag
                                // is cleared as well.
                                if (ci.downloaded) {
                                    boolean contains = storageReadable && isCachedFilePresent(audioCacheService, ci.fileName);
                                    if (!contains) {
                                        audioCacheService.setDownloadedFlag(id, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag becomes downloaded if
                                    // the file is present, or is reset to NONE if it is not.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = storageReadable && isCachedFilePresent(audioCacheService, ci.fileName);
                                        if (downloaded) {
                                            // Fix it, the file is there.
                                            audioCacheService.setDownloadedFlag(id, true);
                                        } else {
                                            // File is missing, so reset state.
                                            audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState queueState = ci.state;
                                // A queued remote, non-live item is requested again when
                                // auto-download is allowed; otherwise a PLAYING or STREAMING state
                                // left on a track that is not the service's current one is set to
                                // STOPPED.
                                if (autoDownload && queueState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        // Re-enqueue the item.
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else {
                                    // Item is not playing, so set status back to "Stopped".
                                    if ((queueState == CacheItem.CacheState.PLAYING
                                            || queueState == CacheItem.CacheState.STREAMING)
                                            && (!thisPlayer || !match)) {
                                        audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped player leaves its state as it was.
                            if (thisPlayer && match) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(id,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(id,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(id,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the downloaded flag and the DOWNLOADED state are
                    // checked; items with any other state are skipped.
                    for (int index = 0, count = playlist.size();
                            !isCancelled() && index < count; ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            if (!audioCacheService.containsItem(id)) {
                                continue;
                            }
                            CacheItem ci = audioCacheService.getItem(id);
                            if (ci.downloaded) {
                                boolean contains = storageReadable && isCachedFilePresent(audioCacheService, ci.fileName);
                                if (contains) {
                                    continue;
                                }
                                // Set it as not downloaded.
                                audioCacheService.setDownloadedFlag(id, false);
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = storageReadable && isCachedFilePresent(audioCacheService, ci.fileName);
                                if (downloaded) {
                                    // Fix it, the file is there.
                                    audioCacheService.setDownloadedFlag(id, true);
                                } else {
                                    // File is missing, so reset state.
                                    audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && episodeList != null) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
