/*
 * Shows one podcast's episode list and drives playback, downloads and per-episode actions through
 * separate services. onStart binds AudioService, starts and binds AudioCacheService and registers
 * four local broadcast receivers; onStop saves state, unbinds both and unregisters the receivers.
 * The playlist comes from resource arrays or, when expandable, from Podcast28071_PlaylistManager,
 * which returns it through its static loaded-playlist slot plus a broadcast. Playback commands go
 * to AudioService as intents, and CacheSyncTask reconciles cache entries with files on disk and
 * with the playing track after binds and cache loads. Context-menu group ids, dialog ids 2 and 3,
 * and permission request codes link the menus, dialogs and callbacks.
 */
package com.ValraDex.moallemAymeen;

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
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives the EpisodeListAdapter callbacks: openEpisode when an episode is chosen, and
 * onCreateEpisodeContextMenu to fill an episode's context menu. Items from that menu come back
 * through onContextItemSelected, keyed by group id.
 */
public class Podcast28071 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener {
    /**
     * Sentinel -1 means unset. onCreate replaces it with AppUtils.getToolbarColor, and the value
     * is later passed to AppUtils.getShareLabel when the fallback share text is built.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Gates the download and download-and-play entries (groups 12 and 11) in the episode context
     * menu. Because it is static, every instance of this screen shares it.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * One checker is shared by all instances of this screen, and isParentReachable queries it.
     */
    private static final AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Wraps createPlayIntent in a service PendingIntent. Android treats PendingIntents with the
     * same intent and request code as one, and with flags 0 it keeps the first one's extras.
     * Callers therefore pass a fresh code from RequestCodes.next(), so each queued
     * download-and-play gets its own play target.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY command for AudioService from several extras: the track index, player type
     * 2, the playlist id when a playlist is given, the manager's action prefix and an optional
     * title. It also nests a PendingIntent that, when sent, starts the playlist manager loading
     * Podcast28071_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.ValraDex.moallemAymeen.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
        // A null playlist only omits the id extra; the track index is sent either way.
        if (playlist != null) {
            playIntent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYLIST_MANAGER_PREFIX", Podcast28071_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra, so the receiver sees the key as absent rather
        // than blank.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.ValraDex.moallemAymeen.extra.TITLE", title);
        }
        Intent loadIntent = Podcast28071_PlaylistManager.createLoadIntent(context, "Podcast28071_playlist.json");
        // Each call takes a new request code, so this load PendingIntent is not merged with one
        // created for an earlier play intent.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return playIntent;
    }

    /**
     * Set when the audio connection arrives. onServiceDisconnected only clears serviceBound and
     * onDestroy nulls this field, so a non-null value does not by itself mean the service is still
     * bound.
     */
    private AudioService audioService;
    /**
     * True from the cache service connecting until onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheStatus;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null exactly while its receiver is unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so repeated start and stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The episodes this screen shows. They are set from resources in onCreate, or replaced by a
     * manager broadcast for expandable playlists. When the service already holds the same
     * playlist, they are swapped for the service's own instance.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private View trackInfoView;
    /**
     * The item whose track info is being fetched for the progress dialog (id 3). It is saved under
     * GettingTrackInfo so a recreated screen can restart the fetch. showTrackInfo, cancelling the
     * dialog, or onDestroy clears it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog (id 2) is up. onPrepareDialog fills that dialog only when
     * this is true, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState captures it, and it is
     * re-applied after the description is laid out. It is reset to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. setTrackInfo fills them, and each is saved separately so the dialog
     * can be rebuilt after recreation. Null or empty sections are hidden.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Compared with a live stream's URI in isNewBadHtml: a URI equal to it skips the online check
     * and shows empty track info. Being volatile, a write from any thread is seen by the next
     * read.
     */
    volatile String lastBadHtml;

    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested is set as soon as
     * bindService is called. onStart checks both so a pending bind is not repeated. onStop unbinds
     * when either is set, because a bind that has not connected yet still has to be released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * cacheStarted marks a started-and-bound cache service whose connection may still be pending.
     * retainingConfig is true from onRetainCustomNonConfigurationInstance until the next onPause.
     * startProgressWhenReady records a refresh spinner that must start once the menu item exists.
     */
    private boolean cacheStarted, retainingConfig, startProgressWhenReady;
    /**
     * needRefresh decides whether the refresh menu item is kept, and playlistExpandable selects
     * the manager-backed load path. playFirstOnLoad asks the audio connection or setupAdapter to
     * start track 0 when no autoPlayTrack is set.
     */
    private boolean needRefresh, playlistExpandable, playFirstOnLoad;
    private boolean shareVisible = false;
    private boolean shareEnabled = false;
    /**
     * Holds only the latest sync task. startCacheSync overwrites the reference on each call, and
     * onStop cancels the task it holds.
     */
    private CacheSyncTask cacheTask;
    /**
     * The last status message. It is saved across recreation and shown again in the title view by
     * onCreate.
     */
    private String statusText;

    private boolean timeVisible = false;
    /**
     * Each run applies timeVisible to the current-time view and then flips it, so successive runs
     * alternate between visible and invisible. Runs made before a time view has been found change
     * nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast28071.this.currentTimeView != null) {
                Podcast28071.this.currentTimeView.setVisibility(Podcast28071.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast28071.this.timeVisible = !Podcast28071.this.timeVisible;
            }
        }
    });

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private final Handler handler = new Handler();
    /**
     * Polls the service for the playback position and mirrors it on the seek bar and time label.
     * It then reposts itself after 1000 ms, but only while the service reports playing. Pausing or
     * stopping ends the loop, and so does onStop nulling seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast28071.this.audioService != null && Podcast28071.this.seekBar != null) {
                int pos = Podcast28071.this.audioService.getPosition();
                // getPosition returns -1 when there is no position. The bar is still set to that
                // value, and the label shows 0:00 instead of a formatted time.
                if (pos != -1) {
                    Podcast28071.this.seekBar.setProgress(pos);
                    Podcast28071.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Podcast28071.this.seekBar.setProgress(pos);
                    Podcast28071.this.setCurrentTimeText("0:00");
                }

                if (Podcast28071.this.audioService.isPlaying()) {
                    Podcast28071.this.seekBar.postDelayed(Podcast28071.this.progressUpdater, 1000L);
                }
            }

        }
    };
    private int autoPlayTrack = -1;
    private int pendingPermissionRequest = -1;
    private int pendingItemId = -1;
    private MenuItem refreshItem;

    /**
     * Connection to AudioService. On connect it settles which playlist object the service and this
     * screen share, syncs the cache, consumes any pending auto-play request and refreshes the
     * options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through the binder's serviceRef field.
            Podcast28071.this.audioService = (AudioService)((AudioBinder)binder).serviceRef.get();
            Podcast28071.this.serviceBound = true;
            if (Podcast28071.this.playlist != null && Podcast28071.this.audioService != null) {
                Playlist serviceList = Podcast28071.this.audioService.getPlaylist();
                // A service holding a non-empty playlist is left alone unless it is the same
                // playlist. In that case this screen adopts the service's instance, so the rows
                // show its current index and state. A service with no playlist, or an empty one,
                // is given this screen's playlist.
                if (serviceList != null && serviceList.size() != 0) {
                    if (Podcast28071.this.playlist.isSamePlaylist(serviceList)) {
                        Podcast28071.this.playlist = serviceList;
                        Podcast28071.this.audioService.playerType = 2;
                        Podcast28071.this.audioService.setKeepPlaylist(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast28071.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Podcast28071.this.audioService.setPlaylist(Podcast28071.this.playlist);
                    Podcast28071.this.audioService.playerType = 2;
                    Podcast28071.this.audioService.setKeepPlaylist(true);
                }

                // Both connections start a sync. The task reads the service fields once when it
                // starts, so whichever connection arrives second runs the sync with both services
                // present.
                Podcast28071.this.startCacheSync();

                // autoPlayTrack wins over playFirstOnLoad, and both requests are cleared after the
                // attempt, so a later reconnection does not restart playback. Example:
                // AutoPlayTrack 3 in the launch intent plays index 3 here.
                if (Podcast28071.this.autoPlayTrack >= 0) {
                    Podcast28071.this.playTrack(Podcast28071.this.autoPlayTrack);
                    Podcast28071.this.autoPlayTrack = -1;
                    Podcast28071.this.playFirstOnLoad = false;
                } else if (Podcast28071.this.playFirstOnLoad) {
                    Podcast28071.this.playTrack(0);
                    Podcast28071.this.playFirstOnLoad = false;
                }
            }

            // Menu visibility, such as goto_current_track in onPrepareOptionsMenu, depends on
            // audioService, so the menu is rebuilt now that it is set.
            Podcast28071.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Podcast28071.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, which holds the download state and saved playback progress
     * used by the adapter and by CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast28071.this.audioCacheService = (AudioCacheService)((AudioBinder)binder).serviceRef.get();
            Podcast28071.this.cacheBound = true;
            // audio_cache.dat is made the current file before Podcast28071_cache.dat is merged in.
            // onStart repeats the same pair when the service is still bound, and a LOADED
            // broadcast naming either file triggers a new sync.
            Podcast28071.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast28071.this.audioCacheService.loadAndMerge("Podcast28071_cache.dat");
            // The service is told to keep its playlist only when that playlist is this screen's
            // playlist.
            if (Podcast28071.this.audioService != null && Podcast28071.this.playlist != null && Podcast28071.this.playlist.isSamePlaylist(Podcast28071.this.audioService.getPlaylist())) {
                Podcast28071.this.audioService.setKeepPlaylist(true);
            }

            // The adapter gets the cache API so rows can show download and progress state. The
            // disconnect callback and onStop set it back to null.
            EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast28071.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(Podcast28071.this.audioCacheService);
            }

            Podcast28071.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheStatus and the adapter's cache API are dropped, but audioCacheService stays set
            // until onStop nulls it.
            Podcast28071.this.cacheBound = false;
            Podcast28071.this.cacheStatus = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast28071.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }

        }
    };

    /**
     * Display rotation read at the end of onCreate; it stays -1 if there is no default display.
     */
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast28071_activity_title);

        // The list is a fixed-size vertical RecyclerView. Its adapter is created later by
        // setupAdapter, once a playlist exists.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A color set before onCreate is kept; only the -1 sentinel is replaced.
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getToolbarColor(this);
        }

        // True when the track-info dialog was showing or a track-info fetch was in progress. Such
        // a restore passes maxAge 0 to loadPlaylist instead of a day.
        boolean pendingShowTrackInfo = false;
        if (savedInstanceState != null) {
            // The restored flag sets both showingTrackInfo and the local pendingShowTrackInfo. The
            // local value also turns true when a fetch item was saved.
            this.showingTrackInfo = pendingShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Dialogs opened with showDialog are managed by the Activity and recreated after a
            // restart. onPrepareDialog for id 3 then restarts the fetch from this item.
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                pendingShowTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default of 0 covers saves made while dialog 2 was closed, since the scroll is
            // only written when the dialog was showing.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.showStatus(this.statusText);
            }

            // These three flags survive recreation. The branch below relies on them when a manager
            // load or expansion is still running.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play. A valid index is consumed once, by the audio connection or by
            // setupAdapter, whichever first has both a playlist and a service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.playFirstOnLoad = false;
        // Playlist setup unless a load or expansion runs. An expandable playlist is loaded by
        // the playlist manager service and arrives later through PlaylistManagerReceiver;
        // needRefresh keeps the refresh menu item. A fixed playlist is built synchronously from
        // the resource arrays, with the same id, modes and episode activity that refreshPlaylist
        // uses.
        if (!Podcast28071_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28071_track_types, R.array.Podcast28071_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = !this.showingTrackInfo && !pendingShowTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = "Podcast28071/podcast_playlist_0";
                pb = pb.loadFromResources(this, R.array.Podcast28071_track_files, R.array.Podcast28071_track_titles, R.array.Podcast28071_track_descriptions, R.array.Podcast28071_track_types);
                pb.expandMode = Playlist.ExpandMode.MANUAL;
                pb.shuffleMode = this.getShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.detailActivityClass = Podcast28071_Episode.class.getName();
                this.playlist = pb.build();
                // The fixed playlist is already complete here, so the adapter is created at once
                // rather than waiting for a manager broadcast.
                this.setupAdapter();
            }
        } else {
            // On a fresh start with a load or expansion running, expandability is recomputed. After
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28071_track_types, R.array.Podcast28071_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // Called before the menu exists, startRefreshAnimation only sets
            // startProgressWhenReady. onCreateOptionsMenu later sees that flag and shows the
            // spinner on the refresh item.
            if (Podcast28071_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad fills the same layout again.
        ActivityHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Asks the manager service to load Podcast28071_playlist.json, passing maxAge in milliseconds.
     * The outcome arrives as a broadcast. PLAYLIST_LOADED installs the playlist.
     * PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver fall back to refreshPlaylist, which
     * expands the playlist from the resource arrays.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.action.LOAD", null, this, Podcast28071_PlaylistManager.class);
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME", "Podcast28071_playlist.json");
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The shuffle mode is fixed to sequential; the fallbacks only apply when none is configured.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Creates the episode adapter on first use, with this activity as both click and menu
     * listener. Otherwise it updates the existing adapter's playlist and cache API. It then
     * restores the saved scroll position and, when the service is known, consumes a pending
     * auto-play request.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast28071);
            this.recyclerView.setAdapter(adapter);
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                // A null cache service is not pushed, so an existing adapter keeps the cache API
                // it already had.
                if (this.audioCacheService != null) {
                    adapter.setCacheApi(this.audioCacheService);
                }
            }
        }

        // The scroll is restored after the adapter has its playlist, so the stored index refers to
        // the new rows.
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so a track of this playlist that is playing or paused is not interrupted.
                // Example: with the service paused on this playlist, isSamePlaylist is true and
                // nothing plays, yet autoPlayTrack is still reset to -1.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending request nothing else is done, and the play-first flag is left
                // as it was.
                if (!this.playFirstOnLoad) {
                    return;
                }

                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }
            }

            this.playFirstOnLoad = false;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        // This START intent with player type 2 is passed only to bindService. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            intent = new Intent("com.ValraDex.moallemAymeen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. cacheStarted prevents a
        // second start while the connection is pending.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            intent = new Intent("com.ValraDex.moallemAymeen.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast28071_cache.dat");
        }

        IntentFilter intentFilter;
        // The filter lists every cache broadcast that AudioCacheServiceReceiver distinguishes. All
        // four receivers are registered with LocalBroadcastManager, which delivers only within
        // this process.
        if (this.cacheReceiver == null) {
            intentFilter = new IntentFilter("com.ValraDex.moallemAymeen.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }

        // AudioServiceReceiver acts only while isPlayingThisPlaylist holds.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.ValraDex.moallemAymeen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ValraDex.moallemAymeen.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Covers every result the manager broadcasts, including PLAYLIST_SAVED and ERROR.
        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityHelper.notifyRestart();
            PlaylistStatus playlistStatus = Podcast28071_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out, unless the manager is saving or expanding, before
        // the screen goes away.
        if (this.playlistExpandable && !Podcast28071_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling lets the running loop stop at its next isCancelled check, and the finished
        // task does not redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind that was requested but never connected is released too, which is why
        // serviceBindRequested is also checked.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }

        // Called before the cache bind is released, so the helper gets whatever service reference
        // is still held, or null if there is none.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheBound || this.cacheStarted) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.audioCacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped; showStatus and setCurrentTimeText look them up again. The
        // progress loop also stops, because it requires a non-null seekBar.
        this.titleView = null;
        this.seekBar = null;
        // Clears any spinner as well as a pending startProgressWhenReady request.
        this.stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        ActivityHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, so the previous toolbarColor stays.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    private void restoreScrollPosition() {
        // getPreferences gives a file private to this activity. A missing listIndex scrolls to the
        // top.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example in an empty list, and that case is stored as 0.
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The player state name and current track are stored next to the scroll
                        // index; restoreScrollPosition reads only listIndex.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service reference exists and its playlist is the same as this screen's.
        // Prev and next use it to choose between service commands and moving the local cursor, and
        // AudioServiceReceiver ignores broadcasts while it is false.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause resets the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void showStatus(String text) {
        // The text is stored first, so onSaveInstanceState keeps it even when the layout has no
        // track_title view.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily, and the call does nothing if the layout has none.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void startCacheSync() {
        // Each call makes a new task and replaces cacheTask, so onStop can cancel only the newest
        // one. On current platforms AsyncTask.execute runs tasks one after another on the shared
        // serial executor.
        this.cacheTask = new CacheSyncTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute(new Void[0]);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this playlist and the playlist
        // has a current index. onOptionsItemSelected applies the same test before opening the
        // episode.
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean enabled = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int playlistPosition = this.playlist.getCurrentIndex();
                if (isSamePlaylist && playlistPosition != -1) {
                    enabled = true;
                }
            }

            gotoCurrentItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts an expansion in the manager service. The manager's loaded-playlist slot is seeded
     * with an empty playlist carrying this screen's id, modes and detail activity. The intent
     * carries the resource ids of the track arrays plus the JSON file name with
     * SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED or ERROR, which stop the
     * spinner started here; ERROR does so only for ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        Intent serviceIntent = new Intent("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast28071_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Podcast28071/podcast_playlist_0";
        pb.expandMode = Playlist.ExpandMode.MANUAL;
        pb.shuffleMode = this.getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.detailActivityClass = Podcast28071_Episode.class.getName();
        Podcast28071_PlaylistManager.setLoadedPlaylist(pb.build());
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28071_track_files);
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28071_track_titles);
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28071_track_descriptions);
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28071_track_types);
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME", "Podcast28071_playlist.json");
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshAnimation();
    }

    private void savePlaylist() {
        // The current playlist is put in the manager's static slot, and the SAVE action writes it
        // to Podcast28071_playlist.json; the intent itself carries only the file name.
        Intent serviceIntent = new Intent("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.action.SAVE", null, this, Podcast28071_PlaylistManager.class);
        serviceIntent.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME", "Podcast28071_playlist.json");
        Podcast28071_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int playlistPosition = this.playlist.getCurrentIndex();
                    if (isSamePlaylist && playlistPosition != -1) {
                        intent = new Intent(this, Podcast28071_Episode.class);
                        // With CLEAR_TOP an episode screen already on the
                        // stack is brought back rather than stacked again. The playlist travels
                        // through the manager, not the intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playlistPosition);
                        Podcast28071_PlaylistManager.setLoadedPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }

                // Reached when there is no service, the service plays another playlist, or there
                // is no current index; handled stays true.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            case R.id.refresh:
                // The scroll position and state are saved before the expansion result replaces the
                // list.
                this.savePlaybackState();
                this.refreshPlaylist();
                return true;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text is built in order. With an active service it is listening_to around
                // the now-playing text, unless that is empty or equals no_track, followed by a
                // space and the current item's URI. Otherwise it is formatItemText of the
                // playlist's current item, and finally listening_to around the share label.
                // Example: now playing "Ep 3" with URI u gives listening_to("Ep 3") + " " + u.
                String text = "";
                String title;
                if (this.audioService != null && this.audioService.isActive()) {
                    title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatItemText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    title = AppUtils.getShareLabel(this, this.themeColor);
                    text = this.getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                // Without a service reference the item does nothing but is still reported as
                // handled.
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is handed this playlist before the command. Play starts at the
                    // playlist's current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // With the service on another playlist, only the highlighted row moves and
                    // nothing starts playing.
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                String message;
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        return;
                    }
                    return;
                }

                if (id == R.id.indicator_repeat) {
                    // The repeat indicator steps on from the playlist's current mode.
                    Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
                    // toast naming the new mode.
                    switch(repeatMode) {
                        case OFF:
                            message = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            return;
                        case ALL_TRACKS:
                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE in the preferences file named for SoundBoardActivity. One Toast is reused so
     * quick taps replace the message instead of queueing toasts. A
     * null or empty userMessage shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences soundboardPrefs = this.getSharedPreferences("com.ValraDex.moallemAymeen.SoundBoardActivity", Context.MODE_PRIVATE);
        if (soundboardPrefs != null) {
            SharedPreferences.Editor editor = soundboardPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(userMessage);
                this.toast.show();
            }
        }

    }

    /**
     * Plays the track at index. The local cursor is moved first, and nothing is sent unless both
     * the adapter item and the service exist. The service then gets this playlist, a PLAY command
     * with the index, and a resume offset from the cache.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so without an adapter the index is only stored in the
        // playlist.
        EpisodeListAdapter adapter = (EpisodeListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setKeepPlaylist(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                // A stored progress of 0 or more is sent as SEEK_TO. A negative value sends no
                // extra, which leaves the start point to the service. Example: progress 95000 for
                // this URI gives SEEK_TO 95000.
                int startPosition = this.audioCacheService.getProgress(audioItem.uri);
                if (startPosition >= 0) {
                    playIntent.putExtra("com.ValraDex.moallemAymeen.extra.SEEK_TO", startPosition);
                }
            }

            this.startService(playIntent);
            // The title view is looked up again on the next status message.
            this.titleView = null;
            // If the connection is gone, the play intent itself is used to bind again so
            // onServiceConnected runs.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Item ids are playlist indexes and group ids pick the action, as added in
     * onCreateEpisodeContextMenu: 4 share, 11 download and play, 12 download, 13 cancel download, 14 and
     * 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Group 6 opens the track-info progress
     * dialog. Groups 1 to 3 set the track as ringtone, notification or alarm. An id of -1 goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            // Group 6 only records the item and opens the progress dialog; onPrepareDialog for id
            // 3 starts the fetch.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }

                return true;
            }

            switch(groupId) {
                case 1:
                    // Ringtone, notification and alarm share one chain: write-settings access
                    // first, then storage permission, then setAsSound. The group number travels on
                    // as the pending type and the permission request code. Each group runs only
                    // when its allowed flag is set.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    // A missing item or playlist shows an error toast and sends nothing.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                String text = this.formatItemText(audioItem);
                                if (text.length() == 0) {
                                    String title = AppUtils.getShareLabel(this, this.themeColor);
                                    text = this.getString(R.string.listening_to, title);
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    switch(groupId) {
                        case 11:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(id);
                                // Only remote, non-live items can be downloaded. A play
                                // PendingIntent with a fresh request code goes with the download.
                                // A bound cache service queues it directly; otherwise the DOWNLOAD
                                // action starts the service with the URI, AUTOPLAY true and that
                                // intent.
                                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    int uniqueRequestCode = RequestCodes.next();
                                    PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, id, audioItem.title, uniqueRequestCode);
                                    if (playIntent != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                                        } else {
                                            intent = new Intent("com.ValraDex.moallemAymeen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY", true);
                                            intent.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT", playIntent);
                                            this.startService(intent);
                                        }

                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(id);
                                // A plain download uses the same eligibility as group 11, with
                                // AUTOPLAY false and no play intent.
                                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false);
                                    } else {
                                        intent = new Intent("com.ValraDex.moallemAymeen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs a bound cache service; without one the item is
                            // ignored.
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(id);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            this.playTrack(id);
                            break;
                        case 16:
                            if (this.audioService != null && this.playlist != null) {
                                // Pause and stop act only on the service's current item of this
                                // playlist, so choosing them from an out-of-date menu for another
                                // row does nothing.
                                boolean isCurrentItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                                if (isCurrentItem) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setKeepPlaylist(true);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null) {
                                boolean isCurrentItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                                if (isCurrentItem) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setKeepPlaylist(true);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                // Rewinding the current item seeks the service to 0 and resets its
                                // saved progress. For any other item only the saved progress is
                                // reset, which needs the cache service. The list redraws only when
                                // something changed.
                                boolean changed = false;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setKeepPlaylist(true);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getItemUri(id), 0);
                                    }

                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getItemUri(id), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(id);
                                if (audioItem != null) {
                                    // Delete goes through the bound service, or starts the service
                                    // with the DELETE action when unbound. A DELETED broadcast for
                                    // a URI in this playlist later shows a toast.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteDownload(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.ValraDex.moallemAymeen.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", audioItem.uri);
                                        this.startService(intent);
                                    }
                                }
                            }
                            break;
                        default:
                            // Unknown groups go to the superclass; every other path returns true.
                            return super.onContextItemSelected(item);
                    }

                    return true;
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Before API 23 (M), write-settings access comes with the app, so only newer platforms need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. The
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending type and item, then shows the write_settings_permission_request message.
     * OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then resumes the chain from the stored values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingItemId = itemId;
        String warning = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(warning, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every path
                // except the positive button clears the pending request.
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast28071.this.pendingPermissionRequest = -1;
                        Podcast28071.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettingsIntent.setData(Uri.parse("package:com.ValraDex.moallemAymeen"));
                        Podcast28071.this.startActivityForResult(writeSettingsIntent, 50);
                        return;
                    default:
                        Podcast28071.this.pendingPermissionRequest = -1;
                        Podcast28071.this.pendingItemId = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast28071.this.pendingPermissionRequest = -1;
                Podcast28071.this.pendingItemId = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // On return from the write-settings screen, the chain continues to the storage check if
        // access is now granted and a complete request is pending. Without access the request is
        // dropped. Other request codes only reach the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingItemId != -1) {
                    this.handleStoragePermission(this.pendingPermissionRequest, this.pendingItemId);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Second step of the sound chain. The pending type and item are stored again because
     * onRequestPermissionsResult reads pendingItemId after the system dialog. Without storage
     * permission, a rationale dialog or a direct request follows, using the type (1, 2 or 3) as
     * request code. With permission, setAsSound runs at once with the matching RingtoneManager
     * type, and the pending values are cleared.
     */
    private void handleStoragePermission(int ringtoneType, int itemId) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String warning = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(warning, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast28071.this.pendingPermissionRequest = -1;
                                Podcast28071.this.pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest equals ringtoneType here, so the
                                // request code matches a case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast28071.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast28071.this.pendingPermissionRequest);
                                return;
                            default:
                                Podcast28071.this.pendingPermissionRequest = -1;
                                Podcast28071.this.pendingItemId = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast28071.this.pendingPermissionRequest = -1;
                        Podcast28071.this.pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch(ringtoneType) {
                case 1:
                    this.setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(itemId, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionRequest = -1;
            this.pendingItemId = -1;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingItemId = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones that there is a phone radio. Each failure shows
     * its own toast. Otherwise SetRingtoneService gets the item, the playlist's root folder and
     * the sound type.
     */
    private void setAsSound(int itemId, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selection = null;
                if (this.playlist.isValidIndex(itemId)) {
                    selection = this.playlist.getItem(itemId);
                }

                if (selection != null) {
                    if (selection.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.AUDIO_ITEM", selection);
                        setIntent.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.AUDIO_FOLDER", this.playlist.rootFolder);
                        setIntent.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
        // false, and that blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int type) {
        int id = 0;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types handled above, so any other
                // value fails fast here.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(id);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Podcast28071.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast28071.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it fresh. With no task running, the back press only
                        // dismisses it.
                        if (Podcast28071.this.trackInfoTask != null) {
                            Podcast28071.this.trackInfoTask.cancel(true);
                            Podcast28071.this.trackInfoTask = null;
                            Podcast28071.this.pendingItem = null;
                            Podcast28071.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, each field section is shown when its text is non-empty and
     * hidden otherwise. For dialog 3, the fetch for pendingItem starts each time the
     * dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An absent or empty title shows track_has_no_title instead of hiding the
                    // section.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text is
                            // laid out; it is restored only when a description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast28071.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams skip metadata. A URI that differs from lastBadHtml gets an online
                // check; otherwise empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        TrackInfoTask.Listener onlineCallback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackData trackData) {
                                Podcast28071.this.showTrackInfo(item, trackData);
                            }
                        };
                        OnlineCheckTask onlineTask = new OnlineCheckTask(onlineCallback);
                        this.trackInfoTask = onlineTask;
                        onlineTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackData.empty());
                    return;
                }

                TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                    public void onTrackInfo(TrackData trackData) {
                        Podcast28071.this.showTrackInfo(item, trackData);
                    }
                };
                // Assets are opened under the playlist's root folder. Example: rootFolder "audio"
                // and URI "ep1.mp3" open "audio/ep1.mp3", while a null or empty rootFolder opens
                // "ep1.mp3".
                if (item.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(infoCallback);
                    this.trackInfoTask = metadataTask;
                    try {
                        String filePath = item.uri;
                        String rootFolder = this.playlist.rootFolder;
                        String assetPath = rootFolder != null && !"".equals(rootFolder) ? rootFolder + "/" + filePath : filePath;
                        metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Podcast28071.this.showTrackInfo(item, TrackData.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is fetched by its URI.
                ItemFetchTask fetchTask = new ItemFetchTask(infoCallback);
                this.trackInfoTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the empty progress dialog is removed. The removal is posted so
            // it happens after showDialog finishes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Podcast28071.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * A null URI counts as not new, so it never starts an online check.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Clears the fetch state at once and posts the UI work to the handler, since the listener may
     * be called when a background task ends. showingTrackInfo is set before showDialog(2) because
     * onPrepareDialog fills that dialog only when the flag is true. The scroll is reset for the
     * new item.
     */
    private void showTrackInfo(final AudioItem item, final TrackData info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast28071.this.removeDialog(3);
                    Podcast28071.this.setTrackInfo(item, info);
                    Podcast28071.this.trackInfoScrollY = 0;
                    Podcast28071.this.showingTrackInfo = true;
                    Podcast28071.this.showDialog(2);
                }
            });
        }

    }

    private void setTrackInfo(AudioItem item, TrackData info) {
        String shoutcastText;
        // An info that is the same object TrackData.empty() returns is treated like null: the
        // title is the item title alone and the listener section is blank.
        if (info != null && info != TrackData.empty()) {
            String separator = System.getProperty("line.separator");
            // A stream title is appended after a blank line. Example: item "Live" with stream
            // title "Song" gives "Live", two line separators, then "Song".
            this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
            // Builds five lines: online or offline by status != 0, then current and unique
            // listeners, peak, maximum, and bitrate.
            shoutcastText = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator + this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator + this.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty, so dialog 2 hides those sections. The description
        // comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * When the refresh item exists, its action view becomes an indeterminate progress layout.
     * Before the menu exists, the request is stored in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needAnimation = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            needAnimation = false;
        }

        this.startProgressWhenReady = needAnimation;
    }

    private void stopRefreshAnimation() {
        // Removing the action view restores the plain refresh item. The stored request is cleared
        // either way.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not post dialogs for a destroyed
        // screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                boolean currentItem = true;
                if (item != null && item.isRemote() && !item.isLive() && !this.audioCacheService.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState = this.audioCacheService.getStatus(item.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is also withheld while the item streams.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = this.audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the item already streams, downloads, is downloaded
                    // or plays.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // currentItem stays true only when the service plays this playlist and this
                    // index is current. That also guarantees audioService is non-null for the
                    // calls below.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        currentItem = false;
                    }

                    if (currentItem && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // For the current item, stop and rewind need the service to be playing or
                    // paused, and rewind also needs a position above 0. Otherwise rewind appears
                    // when the saved progress is above 0.
                    if (currentItem && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        currentItem = false;
                    }

                    // This branch reads the playlist's stored player state instead of asking the
                    // service.
                    AudioService.PlayState currentState = this.playlist.playerState;
                    // Play is offered unless this is the current item and already playing. Pause
                    // also covers Preparing, and stop covers every state except Stopped.
                    if (!currentItem || currentState != AudioService.PlayState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (currentItem) {
                        if (currentState == AudioService.PlayState.Playing || currentState == AudioService.PlayState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (currentState != AudioService.PlayState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for downloaded items.
                    if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void openEpisode(int index) {
        // A negative index opens nothing. The playlist reaches the episode screen through the
        // manager's static slot, and the start is deferred through ActivityHelper.
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast28071_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast28071_PlaylistManager.setLoadedPlaylist(this.playlist);
            ActivityHelper.startDeferred(this, new DeferredStart(this, intent));
        }

    }

    /**
     * Builds "Title (Album, Artist, Date) URI" and drops absent parts. For example, title "Ep 1"
     * with only an artist gives "Ep 1 (Artist) uri". With no title the URI alone is used. The
     * result is always wrapped in listening_to, even when empty.
     */
    private String formatItemText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.pubDate != null && item.pubDate.length() > 0;
                Date date;
                if (hasAlbum || hasArtist || hasYear) {
                    text = item.title + " (";
                    if (hasAlbum) {
                        text = text + item.album;
                        if (hasArtist) {
                            text = text + ", " + item.artist;
                        }

                        if (hasYear) {
                            date = DateParser.parse(item.pubDate);
                            // pubDate is parsed by DateParser and shown as an abbreviated date.
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        text = text + item.artist;
                        if (hasYear) {
                            date = DateParser.parse(item.pubDate);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(item.pubDate);
                        text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    text = text + ")";
                } else {
                    text = item.title;
                }

                if (text.length() > 0) {
                    text = text + " ";
                }

                text = text + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        text = this.getString(R.string.listening_to, text);
        return text;
    }

    private boolean fileExists(AudioCacheService audioCacheService, String fileName) {
        // Returns false for a null service or a null or empty name. Otherwise the cache service
        // resolves the name to a path, which is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's current position and state over to a freshly loaded playlist.
    private void syncWithService(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist neither equals this screen's nor is the same as the
                // loaded one, nothing is changed, not even the service's playlist.
                if (!servicePlaylist.isEqual(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if its item matches the
                    // service's current item. Otherwise the current item is looked up in the
                    // loaded playlist, first as an item and then by URI. Example: the service's
                    // list points at index 2 but plays an item the loaded list holds at 7, so 7
                    // becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded playlist's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The play state is copied whenever the service has a playlist and this method did
                // not return early.
                loadedPlaylist.playerState = this.audioService.getState();
            }

            // Apart from the early return, the service is handed the loaded playlist with player
            // type 2.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED install the manager's loaded playlist
     * with repeat off and the screen's shuffle mode, sync it with the service, rebuild the adapter
     * and refresh the menu; LOADED also saves it back. NOT_LOADED falls back to expanding, and
     * EXPANDED or an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced. It is false without a
                // service or when the service holds another playlist, and true when the service
                // holds no playlist or the same one. In the true case, the service is handed the
                // new playlist again after syncWithService.
                boolean shouldResumeAfterSync = !(Podcast28071.this.audioService == null || Podcast28071.this.audioService.getPlaylist() != null && !Podcast28071.this.audioService.getPlaylist().isSamePlaylist(Podcast28071.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast28071.this.getShuffleMode();
                // A null slot leaves the current playlist, adapter and menu untouched.
                Playlist playlist = Podcast28071_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Podcast28071.this.playlist = playlist;
                    Podcast28071.this.playlist.repeatMode = repeatMode;
                    Podcast28071.this.playlist.shuffleMode = shuffleMode;
                    Podcast28071.this.syncWithService(Podcast28071.this.playlist);
                    Podcast28071.this.setupAdapter();
                    // The freshly loaded playlist is saved back through the manager straight away.
                    Podcast28071.this.savePlaylist();
                    if (shouldResumeAfterSync) {
                        Podcast28071.this.audioService.setPlaylist(Podcast28071.this.playlist);
                        Podcast28071.this.audioService.playerType = 2;
                    }

                    Podcast28071.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast28071.this.refreshPlaylist();
            } else if ("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldResumeAfterSync = !(Podcast28071.this.audioService == null || Podcast28071.this.audioService.getPlaylist() != null && !Podcast28071.this.audioService.getPlaylist().isSamePlaylist(Podcast28071.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast28071.this.getShuffleMode();
                Playlist playlist = Podcast28071_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Podcast28071.this.playlist = playlist;
                    Podcast28071.this.playlist.repeatMode = repeatMode;
                    Podcast28071.this.playlist.shuffleMode = shuffleMode;
                    Podcast28071.this.syncWithService(Podcast28071.this.playlist);
                    Podcast28071.this.setupAdapter();
                    if (shouldResumeAfterSync) {
                        Podcast28071.this.audioService.setPlaylist(Podcast28071.this.playlist);
                        Podcast28071.this.audioService.playerType = 2;
                    }

                    Podcast28071.this.supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the slot was empty.
                Podcast28071.this.stopRefreshAnimation();
            } else if ("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ValraDex.moallemAymeen.Podcast28071.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast28071.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Audio broadcasts are ignored unless the service plays this playlist. STATE_CHANGED redraws
     * the rows, and POSITION_CHANGED moves the seek bar and time label, with SEEK_POSITION
     * defaulting to 0. ERROR puts the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast28071.this.isPlayingThisPlaylist()) {
                if ("com.ValraDex.moallemAymeen.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = Podcast28071.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ValraDex.moallemAymeen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast28071.this.seekBar != null) {
                        int position = intent.getIntExtra("com.ValraDex.moallemAymeen.extra.SEEK_POSITION", 0);
                        Podcast28071.this.seekBar.setProgress(position);
                        Podcast28071.this.setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.ValraDex.moallemAymeen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ValraDex.moallemAymeen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ValraDex.moallemAymeen.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Podcast28071.this.showStatus(message);
                    }
                }

            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list. DELETED shows a toast only for a URI in this playlist.
     * LOADED re-syncs and redraws only for the two cache files this screen selects. ERROR shows a
     * toast for a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast28071.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String uri;
                if (!"com.ValraDex.moallemAymeen.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.ValraDex.moallemAymeen.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.DELETED".equals(action)) {
                        uri = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && Podcast28071.this.playlist != null && Podcast28071.this.playlist.indexOf(uri) != -1) {
                            Toast.makeText(Podcast28071.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.LOADED".equals(action)) {
                        String filename = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.FILENAME");
                        // Loads of any other cache file do not trigger a sync here.
                        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28071_cache.dat"))) {
                            Podcast28071.this.startCacheSync();

                            RecyclerView.Adapter adapter = Podcast28071.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.CANCELLED".equals(action)) {
                    } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast28071.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }
        }
    }

    /**
     * Reconciles this playlist's cache entries with the files on disk and with playback, off the
     * main thread. It reads the playlist field directly, and the services once as it starts, and
     * checks isCancelled on every item, because onStop cancels it. onPostExecute redraws only when something changed and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The services are read once: onStop and onDestroy clear the fields while this runs.
            final AudioCacheService audioCacheService = Podcast28071.this.audioCacheService;
            final AudioService audioService = Podcast28071.this.audioService;
            boolean changes = false;
            if (Podcast28071.this.playlist != null && audioCacheService != null) {
                // Storage readability and the auto-download allowance are read once per run, not
                // once per item.
                boolean storageReadable = ConnectionChecks.isStorageReadable();
                boolean downloadAllowed = ConnectionChecks.canAutoDownload();

                if (audioService != null) {
                    boolean isPlaylistActive = Podcast28071.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(). The status updates for the playing item below also
                    // require isPlaylistActive.
                    AudioItem currentItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast28071.this.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = Podcast28071.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(currentItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unreadable or the
                                // file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && Podcast28071.this.fileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setDownloadedFlag(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && Podcast28071.this.fileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changes = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A queued remote, non-live item starts downloading when
                                // auto-download is allowed; this alone does not set changes.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaylistActive || !isPlayingItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The playing item's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Each of these sets changes, so
                            // a run during playback of this playlist reports a change.
                            if (isPlaylistActive && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changes = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. continue skips items that need
                    // no correction, so only flag or state fixes set changes.
                    int count = Podcast28071.this.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = Podcast28071.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && Podcast28071.this.fileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReadable && Podcast28071.this.fileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changes = true;
                            }
                        }
                    }
                }
            }

            return changes;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changes = (Boolean)result;
            // There is no redraw for a cancelled task, an unchanged cache, or a screen without its
            // list.
            if (!this.isCancelled() && changes && Podcast28071.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast28071.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
