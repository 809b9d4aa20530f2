/*
 * Shows a podcast episode list and drives its playback, download caching, track info and sharing
 * through two bound services and a playlist manager service. onStart binds the audio and cache
 * services and registers four local broadcast receivers. onStop saves state, cancels the cache
 * sync task, unbinds and unregisters, so the bindings and receivers live between those two calls.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Podcast28956_PlaylistManager, which hands the result back through its static current
 * playlist and a broadcast. After a service connects, CacheSyncTask matches cache states against
 * the files on disk and the player, and the episode adapter is redrawn when anything changed.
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

public class Podcast28956 extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener {

    /**
     * Context menu group ids. Each menu item uses its group id for the action and its item id for
     * the episode position, and onContextItemSelected switches on the group. Groups 1 to 3 also
     * double as the sound types that setSoundWithPermission receives.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Group ids for the cache and transport actions that onCreateEpisodeContextMenu adds,
     * depending on the episode's cache state and player state.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;

    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Lower than the other action groups, but handled by the same switch in onContextItemSelected,
     * so its only requirement is to stay distinct from the other group ids.
     */
    private static final int MENU_GROUP_INFO = 6;

    /**
     * Request code for the system write-settings screen started by promptWriteSettings.
     * onActivityResult checks it to know when to retry the pending sound request.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO shows a
     * spinner while a task fetches the data, and DIALOG_TRACK_INFO then shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age passed with a load request when a saved
     * playlist may be reused.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private static boolean downloadEnabled;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list and its layout manager. savePlaylistState and restoreScrollPosition use the layout
     * manager to store and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * cacheBound becomes true only in the connection callback, and cacheStarted is set as soon as
     * the bind is requested. onStart checks both so it never binds twice while a connection is
     * still pending.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheApi cacheListener;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * True when the refresh action should appear in the options menu. It is saved across
     * recreation and set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resource arrays describe a playlist that needs expanding by the playlist
     * manager, rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play requests that are carried out once both a playlist and the audio service are
     * present, either in the audio connection callback or in updateList. autoPlayTrack is -1 when
     * there is no request and takes priority over playFirstTrack.
     */
    private boolean playFirstTrack;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int autoPlayTrack = -1;

    /**
     * Receivers and the sync task are created in onStart and set back to null in onStop. The null
     * checks in onStart depend on that reset.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheSyncTask;

    private PlayMode playMode = PlayMode.STREAM;

    /**
     * audioStarted is set when the bind is requested and audioBound when it completes. onStop
     * unbinds if either flag is set, so a bind still in progress is released too.
     */
    private boolean audioBound = false;
    private boolean audioStarted = false;
    private AudioService audioService;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareEnabled = false;
    private boolean shareAvailable = false;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity, so the runnables posted to it run on the activity's thread.
     * Dialog changes requested from task callbacks go through it.
     */
    private final Handler handler = new Handler();

    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int idleValueA = -536870913;
    private int idleValueB = -536870913;
    private int toolbarSwatch;
    private int displayRotation = -1;

    private boolean blinkVisible = false;

    /**
     * Track info dialog state. It is kept in fields so onSaveInstanceState can write it and
     * onCreate can read it back after recreation. trackInfoItem is non-null only while info is
     * being fetched.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the description in the info dialog. onSaveInstanceState saves it, and
     * onPrepareDialog scrolls back to it.
     */
    int infoScrollY;
    /**
     * Last text given to setStatusText. It is saved and shown again after recreation.
     */
    private String statusText;
    @SuppressWarnings("FieldCanBeLocal")
    volatile String lastBadHtml;

    /**
     * -1 means not yet read. onCreate fills it from AppUtils, and the share fallback text uses it.
     */
    int toolbarColor = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that
     * waits for a permission answer. Both are -1 when nothing is waiting, and every outcome path
     * resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs when the audio service binds. It decides whose playlist instance both sides share, then
     * starts a cache sync and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            audioBound = true;

            // Without a playlist the service is left alone. updateList or the playlist receiver
            // hands it over once the playlist exists.
            if (playlist != null && audioService != null) {
                // if the service already has a playlist loaded which is
                // the same as ours, use it instead
                Playlist servicePlaylist = audioService.getPlaylist();

                // The three cases: the service already plays a playlist with the same identity, so
                // this activity adopts the service's instance and current track; the service plays
                // a different non-empty playlist, which is left untouched; or the service has
                // none, so it receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setKeepPlaylist(isCacheEnabled());

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setKeepPlaylist(isCacheEnabled());
                }

                // Sync now because the player's state is known. The current track's cache state
                // can be set to PLAYING, STREAMING or PAUSED.
                startCacheSync();

                // An explicit track from the launching intent wins over playFirstTrack. Both are
                // cleared so a later rebind does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Rebuilds the menu so goto_current_track can appear now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It points the service at its cache files, gives the
     * adapter the cache API for per-row states, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;

            // Sets the current file first and then merges this list's own cache file into it.
            // onStart repeats the same pair when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28956_cache.dat");

            // setKeepPlaylist(true) is called here only while the service plays this playlist.
            // Otherwise the audio connection prepares it when it binds.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setKeepPlaylist(true);
            }

            // The adapter may not exist yet when the playlist is still loading. In that case
            // updateList hands over cacheService when it creates or refreshes the adapter.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }

            startCacheSync();
        }

        // Clears the adapter's cache API so rows stop querying a service that has gone.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    // toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // keeps the seek bar and the current time in step with the player
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast28956.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Wraps the play intent so the cache service can start playback after a download finishes. The
     * caller supplies a distinct requestCode so PendingIntents for different tracks are not
     * treated as the same one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, trackIndex, title),
                0
        );
    }

    /**
     * Builds the play request that AudioService receives. The PLAYER_TYPE value 2 matches the
     * playerType this activity sets on the bound service. A PendingIntent that loads
     * Podcast28956_playlist.json goes along with the request. It gets its own request code from
     * RequestCodes.next(), so it is not merged with an earlier load PendingIntent.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // build the intent for play
        Intent i = new Intent(
                "com.ValraDex.moallemAymeen.audio.action.PLAY",
                null,
                context,
                AudioService.class
        );
        i.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", trackIndex);
        i.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            i.putExtra("com.ValraDex.moallemAymeen.extra.PLAYLIST_ID", playlist.id);
        }

        i.putExtra("com.ValraDex.moallemAymeen.extra.PLAYLIST_MANAGER_PREFIX", Podcast28956_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            i.putExtra("com.ValraDex.moallemAymeen.extra.TITLE", title);
        }

        // create the load intent and insert it into the play intent
        Intent loadIntent = Podcast28956_PlaylistManager.createLoadIntent(context, "Podcast28956_playlist.json");

        // insert the intent into the extra data
        i.putExtra(
                "com.ValraDex.moallemAymeen.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0)
        );
        return i;
    }

    /**
     * Returns a description of the specified track.
     */
    private String describeTrack(AudioItem track) {
        // Builds "title (artist, album, date) uri" and leaves out empty parts, then wraps it in
        // the listening_to string. For example, title "Ep 1", artist "Ann", no album and a date
        // give "Ep 1 (Ann, <short date>) <uri>". Without a title only the uri is used, and with
        // neither the label stays "".
        String label = "";

        if (track != null) {
            String title = track.title;
            boolean haveTitle = (title != null && title.length() > 0);

            if (haveTitle) {
                String artist = track.artist;
                String album = track.album;
                String date = track.pubDate;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);

                // The parenthesis is added only when at least one of artist, album or date is
                // present. Separators are ", " and come only between present parts.
                if (haveArtist || haveAlbum || haveDate) {
                    label = title + " (";

                    if (haveArtist) {
                        label += artist;

                        if (haveAlbum) {
                            label += ", ";
                            label += album;
                        }

                        if (haveDate) {
                            // The date text is parsed and shown with the month abbreviated and no
                            // time, for example a short form such as "Mar 5, 2021", in the device
                            // locale.
                            Date parsedDate = DateParser.parse(date);

                            label += ", ";
                            label += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (haveAlbum) {
                            label += album;

                            if (haveDate) {
                                Date parsedDate = DateParser.parse(date);

                                label += ", ";
                                label += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else {
                            if (haveDate) {
                                Date parsedDate = DateParser.parse(date);

                                label += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    }

                    label += ")";
                    title = label;
                }

                // The uri is always appended after the title text, separated by one space when the
                // title text is non-empty.
                label = (title.length() > 0 ? title + " " : title) + track.uri;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    label = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Carries out a set-as-sound request that needs WRITE_EXTERNAL_STORAGE. With the permission
     * granted it runs at once. Otherwise it asks, explaining first when Android says a rationale
     * should be shown. The type and index are kept in fields so the permission callback can finish
     * the job.
     */
    private void setSoundWithPermission(final int soundType, int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED) {
            // The sound type 1, 2 or 3 maps to RingtoneManager's ringtone, notification and alarm
            // types. onRequestPermissionsResult uses the same mapping, keyed on the request code.
            switch (soundType) {
                case 1:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation dialog comes first and the request is made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending sound type as the request code. It
                                        // equals soundType here because it was set at the start of
                                        // this method, which lets onRequestPermissionsResult pick
                                        // the sound type.
                                        ActivityCompat.requestPermissions(
                                                Podcast28956.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType
                );
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28956_activity_title);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is the age
     * limit sent with the request. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // build the intent to load the playlist
        Intent i = new Intent(
                "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast28956_PlaylistManager.class
        );
        i.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME", "Podcast28956_playlist.json");
        i.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28956_activity_title);

        // get the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only when still -1, so later calls keep the first value.
        if (toolbarColor == -1) {
            toolbarColor = AppUtils.getToolbarColor(this);
        }

        boolean gettingInfo;
        // Restores the track info dialog fields and refresh flags saved by onSaveInstanceState. A
        // saved "GettingTrackInfo" item means a fetch was in progress, which counts as getting
        // info even if no dialog was marked as showing.
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            // The key "LastBad7Html" must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }

        // check if we need to auto-play
        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent may name a track to play once the service is bound. The default
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstTrack = false;

        // If the manager is not busy, the playlist is either loaded from its saved file
        // (expandable case) or built here from the resource arrays (plain case).
        if (!Podcast28956_PlaylistManager.isLoadingOrExpanding(this)) {
            // not saving or loading, so try loading in the playlist
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast28956_track_types,
                    R.array.Podcast28956_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                // need to plan to load the saved playlist if not expired
                loadPlaylist(!showingTrackInfo && !gettingInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // just need to instantiate the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id is what isSamePlaylist compares. expandPlaylist uses the same value so
                // built, loaded and expanded playlists are recognised as one list.
                builder.id = "Podcast28956/podcast_playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.loadFromResources(
                        this,
                        R.array.Podcast28956_track_files,
                        R.array.Podcast28956_track_titles,
                        R.array.Podcast28956_track_descriptions,
                        R.array.Podcast28956_track_types
                );
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClass = "com.ValraDex.moallemAymeen.Podcast28956_Episode";
                playlist = tracksBuilder.build();

                // The plain playlist exists now, so the adapter can be set up and a pending
                // auto-play can run if the service is already bound.
                updateList();
            }
        } else {
            // we are currently saving or loading, so indicate it to the
            // user by starting the action bar refresh progress

            if (savedInstanceState == null) {
                // On a fresh start during a busy manager, the flags come from the arrays. After
                // recreation they were already restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast28956_track_types,
                        R.array.Podcast28956_track_files
                );
            }

            // The animation is shown only for an expansion. A plain load or save finishes without
            // it.
            if (Podcast28956_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the display rotation at creation, -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears the flag, so it is not
                                // restored after recreation.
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and forgets the item. removeDialog drops
                // the dialog so the next request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each of the five rows below uses the same rule: heading, divider line and text are
            // shown when the value is non-empty and set to GONE otherwise, so empty rows take no
            // space.
            if (showingTrackInfo && trackInfoView != null) {
                // fill in the fields
                TextView titleView, artistView, albumView, yearView;
                TextView shoutcastView, descriptionView;
                View artistHeadingView, albumHeadingView, yearHeadingView;
                View shoutcastHeadingView, descriptionHeadingView;
                View artistLineView, albumLineView, yearLineView;
                View shoutcastLineView, descriptionLineView;

                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                artistLineView = trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                albumLineView = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                yearLineView = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out. Before
                        // layout the ScrollView could not reach infoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams are asked for their server status. The request is made only when
                // isNewLastBad(item.uri) returns true, and otherwise the dialog opens at once with
                // empty data.
                if (item.type.isLiveStream()) {
                    if (isNewLastBad(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackData data) {
                                // Codes -1 and -3 keep the answer's body in lastBadHtml and
                                // show the item as for no data.
                                if (data != null && (data.errorCode == -3 || data.errorCode == -1)) {
                                    lastBadHtml = data.errorBody;
                                    data = TrackData.empty();
                                }
                                showTrackInfoDialog(item, data);
                            }
                        };
                        OnlineCheckTask task = new OnlineCheckTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, TrackData.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackData data) {
                            showTrackInfoDialog(item, data);
                        }
                    };

                    // Bundled tracks are read from the app's assets, with the playlist's root
                    // folder prefixed when there is one. For example, folder "audio" and uri
                    // "ep1.mp3" open "audio/ep1.mp3". Other tracks are fetched by their uri.
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;

                        // local track
                        try {
                            String filename = item.uri;
                            String folder = playlist.rootFolder;

                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, TrackData.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        ItemFetchTask task = new ItemFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item to look up, the spinner is removed and a toast says the info is
                // unavailable. It is posted so the dialog is not removed while it is still being
                // prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast28956.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Finishes a fetch. The task and item are cleared at once, so a save in between no longer
     * records a fetch in progress. The dialog swap runs through the handler: the spinner goes,
     * fields are filled, the scroll is reset to the top, and the info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackData data) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, data);
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Copies a track and its fetched data into the info fields that onPrepareDialog shows.
     */
    private void fillTrackInfo(AudioItem item, TrackData data) {
        String info;

        // A server status is shown only for a live stream's data that is non-null and not the
        // TrackData.empty() instance itself; a file's data is its tags. Any stream title follows
        // the title after a blank line. For example, "Ep 1", a blank line, then the stream title.
        if (data != null && data != TrackData.empty() && item.type.isLiveStream()) {
            String eol = System.getProperty("line.separator");

            infoTitle = data.getStreamTitle().length() > 0 ? item.title + eol + eol + data.getStreamTitle() : item.title;

            // A non-zero status counts as online. The lines after it list current and unique
            // listeners, peak, maximum and bitrate, one per line.
            int status = data.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;

            info = getString(status) + eol +
                    getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, data.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, data.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            infoTitle = item.title;
            info = "";
        }

        infoShoutcast = info;
        // Artist, album and year come from the data where it has them; onPrepareDialog hides
        // the rows left null or empty.
        infoArtist = data != null ? data.artist : "";
        infoAlbum = data != null ? data.album : "";
        infoYear = data != null ? data.year : "";
        infoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // add the default stuff
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // when the refresh action should be shown, find it in the menu
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                // start the refresh animation if appropriate
                startRefreshAnimation();
            }
        } else {
            // here we remove the refresh action if it should not be displayed
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canGoto = false;

            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (samePlaylist && index != -1) {
                    canGoto = true;
                }
            }

            item.setVisible(canGoto);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's private preferences. It runs on pause and before a refresh. A list with no fully
     * visible row stores 0, and commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            // save this last position in the list
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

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
     * Creates the adapter on first use or hands the current playlist and cache API to the existing
     * one. It then restores the scroll position and carries out a pending auto-play.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            // cacheService may still be null here. The cache connection callback passes it to the
            // adapter when it binds.
            recyclerView.setAdapter(
                    new EpisodeListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast28956
                    )
            );
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            // Auto-play only starts a track if the service is stopped, or paused on another
            // playlist. For example, a service paused on this same playlist keeps its track and
            // the request is dropped.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, playFirstTrack is left unchanged.
                return;
            }

            playFirstTrack = false;
        }
    }

    /**
     * Scrolls to the row stored by savePlaylistState, or the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        // restore the position in the list
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ActivityHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // call the parent implementation
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first, so the play request applies to it,
                // starting at the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
                startService(i);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, with a short toast naming the new mode.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on each start, so changes made on the preferences
        // screen apply when returning.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!audioBound && !audioStarted) {
            audioStarted = true;

            Intent start = new Intent(
                    "com.ValraDex.moallemAymeen.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            start.putExtra("com.ValraDex.moallemAymeen.extra.PLAYER_TYPE", 2);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // start the audio cache service
        if (!cacheBound && !cacheStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. The application context is used for the intent.
            cacheStarted = true;

            Intent start = new Intent(
                    "com.ValraDex.moallemAymeen.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );
            startService(start);
            bindService(start, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28956_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // resets the field, so every start registers exactly one of each.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.moallemAymeen.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.moallemAymeen.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Audio service events. AudioServiceReceiver drops them unless the service plays this
            // playlist.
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

        // register a broadcast recipient for the results from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.moallemAymeen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHelper.notifyRestart();

            // load the current playlist status to determine which operation we will do
            PlaylistStatus status = Podcast28956_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast28956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }

        // Runs before cacheService is cleared below, so the save request gets the bound service,
        // or null when it never connected.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use by setStatusText and setCurrentTime.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops any info fetch so its callback does not post dialogs to a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent i;

        switch (item.getItemId()) {
            case R.id.refresh:
                // store the playlist state
                savePlaylistState();

                // re-load and expand the playlist
                expandPlaylist();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.share:
                String text = "";

                // While the service is active the text is the now-playing title plus the track
                // uri, skipping the title when it is the no_track text. Otherwise the current
                // playlist track is described. With no text at all, a generic label is shared.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getShareLabel(this, toolbarColor));
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                break;

            case R.id.shuffle_mode_on: {
                result = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                result = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    i = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(i);
                }
                break;

            case R.id.goto_current_track:
                boolean done = false;

                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (samePlaylist && index != -1) {
                        // launch the episode activity for the current track
                        i = new Intent(this, Podcast28956_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", index);
                        // The episode screen reads the playlist from the manager's static current
                        // playlist, so it is set before the activity starts.
                        Podcast28956_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);

                        done = true;
                    }
                }

                if (!done) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                // switch to the preferences page
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;

            default:
                result = false;
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // call the ancestor implementation
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int swatchIndex) {
        // -1 means no swatch, and the previous value is kept.
        if (swatchRGB != -1) {
            toolbarSwatch = swatchRGB;
        }
    }

    /**
     * True only when the bound service's playlist has the same identity as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Names a RingtoneManager type for toast messages. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writing system sound settings needs explicit user permission from API 23 (M) on. Before that
     * it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Asks the user to grant write-settings access, keeping the request pending. OK opens the
     * system screen for this package, and onActivityResult resumes the request. Cancel or dismiss
     * drops it.
     */
    private void promptWriteSettings(final int soundType, int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ValraDex.moallemAymeen"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A device without a telephony radio reports PHONE_TYPE_NONE. If no TelephonyManager is
     * returned, the device is treated as phone capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int type = tm.getPhoneType();
            result = (type != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Sends a track to SetRingtoneService as the given RingtoneManager sound type. Checks run in
     * order: storage mounted, playlist present, valid index, not a live stream, and for ringtones
     * a phone-capable device. Each failure shows its own toast. The service reports back through
     * the ringtone broadcasts.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // if not phone capable, show a message that ringtone cannot be set
                        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent payload = new Intent(this, SetRingtoneService.class);
                            payload.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.AUDIO_ITEM", item);
                            payload.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.AUDIO_FOLDER", playlist.rootFolder);
                            payload.putExtra("com.ValraDex.moallemAymeen.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(payload);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the track current in this playlist, hands the playlist to the service and sends a play
     * request. The track is read from the adapter, so without an adapter or service only the index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        // if track is not null and we have an audio service, play the
        // track
        if (track != null && audioService != null) {
            // tell the service about the playlist we are listening to
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // Keeping the playlist tells the service to hold on to it, as the other playback
            // requests on this screen also do.
            audioService.setKeepPlaylist(true);

            // use the play action to begin playing
            Intent start = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            start.putExtra("com.ValraDex.moallemAymeen.extra.TRACK_INDEX", trackIndex);

            // resume from the saved play position if there is one
            if (cacheService != null) {
                // A saved position of 0 or more resumes from there. A negative value means none is
                // stored, and playback starts from the beginning.
                int progress = cacheService.getProgress(track.uri);
                if (progress >= 0) {
                    start.putExtra("com.ValraDex.moallemAymeen.extra.SEEK_TO", progress);
                }
            }
            startService(start);

            // Forces the title view to be looked up again the next time status text is set.
            trackTitleView = null;

            // If the service is not bound yet, the same intent also binds it. The connection
            // callback then links it to this playlist.
            if (!audioBound) {
                audioStarted = true;
                bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public final void openEpisode(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28956_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast28956_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityHelper.startDeferred(this, new DeferredStart(this, intent));
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isCurrent = true;

                if (item != null && item.isRemote() && !item.isLive() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the track is not already queued,
                        // downloading, downloaded or playing. "Download and play" is also left out
                        // while it streams.
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;

                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state;
                    // Stream is offered in the states where nothing is already fetching or playing
                    // it. For example, NONE and STOPPED qualify, and STREAMING and DOWNLOADING do
                    // not.
                    boolean canStream = cacheService != null
                            && (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;

                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent stays true only when the service plays this playlist and this row
                    // is its current track. That also guarantees audioService is non-null in the
                    // checks that follow.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind applies to the live position for the current track, or to a saved
                    // resume position above 0 for any other track.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    // This branch reads the state stored on the playlist rather than asking the
                    // service. Play is offered unless this row is current and Playing.
                    AudioService.PlayState state = playlist.playerState;

                    if (!isCurrent || state != AudioService.PlayState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlayState.Playing || state == AudioService.PlayState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        Intent i;
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case MENU_GROUP_SET_RINGTONE:
                // Each sound group needs its allowed flag. Without write-settings access the user
                // is asked first, and otherwise the storage permission step runs.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        promptWriteSettings(1, position);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        promptWriteSettings(2, position);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        promptWriteSettings(3, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    i = null;

                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            String text = describeTrack(track);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getShareLabel(this, toolbarColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    track = playlist.getItem(position);

                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // A fresh request code per download, so each download's play PendingIntent
                        // stays distinct.
                        int requestCode = RequestCodes.next();
                        PendingIntent afterIntent = buildPlayPendingIntent(
                                this,
                                playlist,
                                position,
                                track.title,
                                requestCode
                        );

                        if (afterIntent != null) {
                            // When the cache service is bound, the download is queued directly
                            // with the PendingIntent to run afterwards. Otherwise the same request
                            // goes as a DOWNLOAD intent that starts the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(
                                        track.uri,
                                        false,
                                        true,
                                        afterIntent
                                );
                            } else {
                                Intent queue = new Intent(
                                        "com.ValraDex.moallemAymeen.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                queue.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", track.uri);
                                queue.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY", true);
                                queue.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT", afterIntent);
                                startService(queue);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    track = playlist.getItem(position);

                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Without a bound cache service the download goes as a service intent with
                        // auto-play off. A bound service is called directly.
                        if (cacheService == null) {
                            Intent start = new Intent(
                                    "com.ValraDex.moallemAymeen.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            start.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", track.uri);
                            start.putExtra("com.ValraDex.moallemAymeen.extra.AUTOPLAY", false);
                            startService(start);
                        } else {
                            cacheService.download(track.uri, false);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(position);

                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Play and Stream both go through playTrack. The service decides whether to play from
            // the cache or stream.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_STREAM:
                playTrack(position);
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop apply only to the row that the service is playing from this
                // playlist. Other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setKeepPlaylist(true);
                    i = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(i);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setKeepPlaylist(true);
                    i = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(i);
                }
                break;

            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean updateUI = false;
                    // For the current track the player seeks to 0 and the saved position is
                    // cleared. For any other track only the saved position is reset, which needs
                    // the cache service. The list is redrawn when something changed.
                    boolean isCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setKeepPlaylist(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        updateUI = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        updateUI = true;
                    }

                    if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    track = playlist.getItem(position);

                    if (track != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent(
                                    "com.ValraDex.moallemAymeen.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            delete.putExtra("com.ValraDex.moallemAymeen.extra.FROM_URI", track.uri);
                            startService(delete);
                        } else {
                            // A bound cache service deletes directly. Otherwise a DELETE intent
                            // starts the service. The DELETED broadcast later shows a toast when
                            // the file belonged to this playlist.
                            cacheService.deleteDownload(track.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_INFO:
                if (playlist != null) {
                    track = playlist.getItem(position);

                    if (track != null) {
                        // Stored first because preparing the spinner dialog reads trackInfoItem to
                        // pick and start the fetch task.
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        // build the intent to expand the playlist
        Intent i = new Intent(
                "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast28956_PlaylistManager.class
        );

        // configure the playlist builder
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast28956/podcast_playlist_2";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.ValraDex.moallemAymeen.Podcast28956_Episode";
        // The built playlist has the list's id and modes but no tracks. It is placed in the
        // manager's static field so the manager can expand into it.
        Podcast28956_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra(
                "com.ValraDex.moallemAymeen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28956_track_files
        );
        i.putExtra(
                "com.ValraDex.moallemAymeen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28956_track_titles
        );
        i.putExtra(
                "com.ValraDex.moallemAymeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28956_track_descriptions
        );
        i.putExtra(
                "com.ValraDex.moallemAymeen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28956_track_types
        );
        i.putExtra(
                "com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME",
                "Podcast28956_playlist.json"
        );
        i.putExtra(
                "com.ValraDex.moallemAymeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(i);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static field, then asks it to write
     * Podcast28956_playlist.json.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast28956_PlaylistManager.class
        );
        i.putExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.FILENAME", "Podcast28956_playlist.json");
        Podcast28956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Puts an indeterminate progress view in the refresh item. If the menu is not built yet,
     * progressPending is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // the menu item is not ready yet, so start once it is
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Restores the refresh icon and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Starts a new background pass over the cache. It is called when either service connects and
     * when a cache file has loaded.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Gives the shuffle mode applied to playlists built in onCreate and expandPlaylist and to
     * playlists that arrive through the manager broadcasts.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    // carries the player's position in the service's playlist over to the new playlist
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isEqual(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when it still points at the playing
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by uri. For example, index -1 with item X at position 4 of the new
                    // list makes 4 current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1 when the item is
                    // gone, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows show play and pause state correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getRepeatModeSetting() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Position formatting is left to TimeFormatter. The same format is used for the updater and
     * for position broadcasts.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Looks up the time view lazily and keeps it. Nothing is shown while the layout has no such
     * view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * Receives the playlist manager's results. Loaded and expanded playlists replace this screen's
     * playlist. A failed load triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when a service is bound and has
                // no playlist, or plays one with the same identity as the old one. Only then does
                // it get the new playlist too.
                boolean playingList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Podcast28956.this.getShuffleMode();

                // The manager leaves its result in its static current playlist. Nothing happens if
                // it is null.
                Playlist temp = Podcast28956_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateList();
                    // A playlist that was just loaded is saved back, so the file carries the new
                    // repeat and shuffle modes and the player's position.
                    savePlaylist();

                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Podcast28956.this.getShuffleMode();

                Playlist temp = Podcast28956_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateList();

                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // stop the refresh animation if it is still running
                stopRefreshAnimation();
            } else if ("com.ValraDex.moallemAymeen.Podcast28956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ValraDex.moallemAymeen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything here.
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
     * Runs off the main thread and reads playlist directly, and cacheService and audioService once
     * as it starts. It returns a Boolean that tells onPostExecute whether the list must be redrawn.
     * onStop cancels it before cacheService is cleared, and the loops stop at the next track once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // go through the tracks in the playlist, marking the
            // tracks found in cache with their status, and handling
            // pending downloads
            boolean changed = false;
            // The services are read once: onStop and onDestroy clear the fields while this runs.
            final AudioCacheService cacheService = Podcast28956.this.cacheService;
            final AudioService audioService = Podcast28956.this.audioService;

            // With no playlist or cache service it returns false and nothing is redrawn.
            if (playlist != null && cacheService != null) {
                boolean storageReadable = ConnectionChecks.isStorageReadable();
                boolean autoDownload = ConnectionChecks.canAutoDownload();

                if (audioService != null) {
                    boolean gotPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, and no
                    // track below counts as the playing one.
                    AudioItem currentItem = gotPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int i, len;
                    String uri;
                    AudioItem track;

                    CacheItem cacheItem;

                    for (
                            i = 0, len = playlist.size();
                            i < len && !isCancelled();
                            i++
                    ) {
                        track = playlist.getItem(i);

                        if (track != null) {
                            uri = track.uri;
                            boolean isSameTrack = track.isSameTrack(currentItem);

                            if (cacheService.containsItem(uri)) {
                                cacheItem = cacheService.getItem(uri);

                                // Repair rules for each cached track. If it is flagged downloaded
                                // but its file is missing, the flag is cleared. If its state is
                                // DOWNLOADED without the flag, the flag is set when the file
                                // exists, and otherwise the state becomes NONE. When storage is
                                // not readable, every file counts as missing.
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = false;

                                    if (storageReadable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        isDownloaded = file.exists();
                                    }

                                    if (!isDownloaded) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = false;

                                    if (storageReadable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        isDownloaded = file.exists();
                                    }

                                    if (isDownloaded) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote, non-live tracks start downloading when
                                // ConnectionChecks allows auto-download.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    // items marked as playing that are not the current track get stopped
                                    boolean shouldStop = (!gotPlaylist || !isSameTrack);

                                    // A track still marked PLAYING or STREAMING that the service
                                    // is not playing from this playlist becomes STOPPED.
                                    if (shouldStop) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // set the correct status for the playing item
                            if (gotPlaylist && isSameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // check all downloaded items and reset those whose files are missing
                    int i, len;
                    String uri;
                    AudioItem track;

                    CacheItem cacheItem;

                    for (
                            i = 0, len = playlist.size();
                            i < len && !isCancelled();
                            i++
                    ) {
                        track = playlist.getItem(i);

                        if (track != null) {
                            uri = track.uri;

                            if (cacheService.containsItem(uri)) {
                                cacheItem = cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = false;

                                    if (storageReadable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        isDownloaded = file.exists();
                                    }

                                    if (!isDownloaded) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = false;

                                    if (storageReadable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        isDownloaded = file.exists();
                                    }

                                    if (isDownloaded) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean. onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean result = (Boolean) taskResult;

            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: redraws on state changes, toasts deletions and errors,
     * and resyncs when one of this screen's cache files has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.moallemAymeen.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.DELETED".equals(action)) {
                // file was deleted: show that it was
                String uri = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.FROM_URI");

                // The toast appears only when the deleted uri belongs to this playlist.
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(uri);

                        if (index != -1) {
                            Toast.makeText(Podcast28956.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.FILENAME");

                if (fileName != null) {
                    // Either of the two files this screen uses counts. Loads of other cache files
                    // are ignored.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast28956_cache.dat")) {
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ValraDex.moallemAymeen.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast28956.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts, but only while the service plays this playlist. It redraws on
     * state changes, moves the seek bar on position changes, and shows errors as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ValraDex.moallemAymeen.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.moallemAymeen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.ValraDex.moallemAymeen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.ValraDex.moallemAymeen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ValraDex.moallemAymeen.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores it under "REPEAT_MODE" in
     * the named preferences file. A non-empty message shows in one reused toast, so quick repeated
     * taps replace its text rather than queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // make sure connected services know about the new mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // ensure the new mode will be restored when user re-starts the app
        SharedPreferences preferences = getSharedPreferences("com.ValraDex.moallemAymeen.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
     * Stores the text so it survives recreation, then shows it in the track title view, which is
     * looked up once and kept until onStop.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows a confirm dialog for a permission step. OK and Cancel share one listener, which tells
     * them apart by the button id. Dismissing the dialog runs the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancel_listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }
}
