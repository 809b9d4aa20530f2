/*
 * Runs an Android service that owns the current audio cache map, queues downloads into it, and has
 * helper services load, save, merge and update cache files. Requests arrive as start-command
 * intents or as direct AudioCacheApi calls through the binder. Results come back as local
 * broadcasts from the downloader, loader, saver and updater. Four inner receivers handle them by
 * updating the map, the pending-download set and activeDownloads, then re-broadcasting this
 * service's own ACTION_* messages. A static registry maps cache file names to live maps, which
 * other code can reach through registerCache and getCacheMap. Foreground mode lasts while
 * activeDownloads is above zero, and a save is triggered when it falls back to zero.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that manages the audio cache and the downloads into it.

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Passed as the size argument whenever this service builds a fresh AudioCacheMap, and returned
     * by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Name of the private SharedPreferences file that holds the not-found markers written by
     * markNotFound and read by loadAndMerge.
     */
    private static final String SHAREDPREFNAME = "AudioCacheService";
    /**
     * Key prefix for those markers; a cache file named a.cache is flagged under the key
     * notfound_a.cache.
     */
    private static final String NOTFOUNDPREFIX = "notfound_";

    // Actions for properties on the 'Intent' for this service
    public static final String ACTION_START =
        "com.ValraDex.moallemAymeen.AudioCache.action.START";
    /**
     * Each ACTION_* command is matched in onStartCommand by exact string comparison; ACTION_START
     * and ACTION_SET_ITEM are accepted there but do nothing.
     */
    public static final String ACTION_SAVE =
        "com.ValraDex.moallemAymeen.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD =
        "com.ValraDex.moallemAymeen.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
        "com.ValraDex.moallemAymeen.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
        "com.ValraDex.moallemAymeen.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
        "com.ValraDex.moallemAymeen.AudioCache.action.DELETE";

    // Properties for command 'Intents'
    public static final String PROP_FILENAME =
        "com.ValraDex.moallemAymeen.extra.FILENAME";           // String
    /**
     * Read by ACTION_SAVE: when true, the save goes ahead only if hasUnsavedChanges reports
     * changes. requestSave sets it when it has to start the service.
     */
    public static final String PROP_IF_CHANGED =
        "com.ValraDex.moallemAymeen.extra.ONLY_IF_CHANGED";    // boolean
    /**
     * Read by ACTION_DOWNLOAD; when true, enqueueDownload skips its already-downloaded check. The
     * same key is also put on the downloader intent, where it is always false.
     */
    public static final String PROP_OVERWRITE =
        "com.ValraDex.moallemAymeen.extra.OVERWRITE";          // boolean

    /**
     * Sent to AudioCacheLoader by loadAndMerge and read back from the loader's broadcasts, to tell
     * a merge load apart from a plain load of the current file.
     */
    public static final String PROP_MERGE_AND_DELETE =
        "com.ValraDex.moallemAymeen.extra.MERGE_AND_DELETE";  // boolean

    // Actions used in notification 'Intents' that are broadcast by this service
    public static final String ACTION_SAVED =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.SAVED";
    /**
     * All ACTION_* broadcasts go out through the LocalBroadcastManager, so they reach only
     * receivers registered in this process.
     */
    public static final String ACTION_LOADED =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.LOADED";
    public static final String ACTION_STATUS_CHANGE =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ALREADY_IN_CACHE =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED =
        "com.ValraDex.moallemAymeen.AudioCache.broadcast.DELETED";

    // Properties added to broadcast 'Intents'
    public static final String PROP_STATUS
        = "com.ValraDex.moallemAymeen.extra.STATUS";              // String (enum)
    /**
     * Carries the item URI in status-change and per-item error broadcasts; the general error from
     * broadcastError sends it empty.
     */
    public static final String PROP_FILE
        = "com.ValraDex.moallemAymeen.extra.FILE";                // String (key)
    public static final String PROP_ERROR_MESSAGE =
            "com.ValraDex.moallemAymeen.extra.ERROR_MESSAGE";     // String
    /**
     * The URI and path keys are read from downloader broadcasts and also written on this service's
     * own download, delete and already-in-cache broadcasts, so listeners see the same keys in both
     * directions.
     */
    public static final String PROP_FROM_URI =
            "com.ValraDex.moallemAymeen.extra.FROM_URI";          // String
    public static final String PROP_TO_PATH =
            "com.ValraDex.moallemAymeen.extra.TO_PATH";           // String
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheLoader results. A merge-and-delete LOADED adopts the map the loader
         * left registered under the loaded name as the new current cache, after merging the old
         * current map into it. It then deletes the old file and forgets its name. A plain LOADED
         * selects the file only if it is still current. CANCELLED, FILE_NOT_FOUND and ERROR only
         * re-broadcast and clear loadingFileName when they concern the load being waited on.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // These literal action strings must stay identical to the ones added to loaderFilter
            // in onCreate, or the branches never fire.
            if ("com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(PROP_FILENAME);

                if ((filename != null) && (filename.length() > 0 ))
                {
                    // A merge request may name any file except the current one. A plain LOADED for
                    // a name that is no longer current is ignored and leaves loadingFileName as it
                    // is.
                    boolean mergeAndDelete = intent.getBooleanExtra(PROP_MERGE_AND_DELETE, false);

                    if (mergeAndDelete)
                    {
                        boolean didThisOne = false;

                        if ((filename != null) && (filename.length() > 0 )
                         && !filename.equals(currentFileName))
                        {
                            // Merge the loaded cache with the current cache
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null)
                            {
                                didThisOne = true;

                                // Points the adopted map's callbacks at this service, so its
                                // deletes and status changes are reported and its changes stamp
                                // lastChangeTime.
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;

                                if ((map != currentCache)
                                 && (currentCache != null))
                                    // Merge up the current cache
                                    // into the one just loaded.
                                    map.mergeFrom(currentCache);
                                // From here the loaded map is the live cache, but currentFileName
                                // is unchanged, so a later save writes the merged data under the
                                // current name.
                                currentCache = map;

                                // Mark it as associated with the current name
                                registerCache(currentFileName, currentCache);

                                // If there is a file, delete it
                                File oldFile = getFileStreamPath(filename);
                                // The delete runs asynchronously in FileDeleteTask with an empty
                                // callback, so its outcome is not reported. The not-found marker
                                // below is written whether or not the delete succeeds.
                                final String path = oldFile.getAbsolutePath();

                                if (oldFile.exists())
                                {
                                    FileDeleteTask deleteTask =
                                        new FileDeleteTask
                                            (new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleteFinished(boolean success)
                                        {
                                        }
                                    });

                                    deleteTask.execute(path);
                                }

                                // Flag it as being not existing so we won't try to load it again
                                markNotFound(AudioCacheService.this, filename);

                                // Remove it from the registered maps
                                if ((filename != null) && (filename.length() > 0)
                                 && (cacheMaps != null))
                                    cacheMaps.remove(filename);
                            }
                        }

                        if (didThisOne)
                        {
                            // Something actually changed
                            lastChangeTime = System.currentTimeMillis();
                            // Sent with the merged file's name, not the current file's name.
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(currentFileName))
                    {
                        // File matches current file name
                        // so use it to set the current cache.
                        selectFile(filename, true);

                        // Clear a pending load of the same file
                        if (filename.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // The load counts as a change, so the next saveIfChanged writes the
                        // current cache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFileName lets a later startLoading of the same name go
                        // ahead, because startLoading skips a name equal to it.
                        loadingFileName = "";
                    }
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Ignored unless it concerns the load this service started through startLoading.
                String filename =
                    intent.getStringExtra(PROP_FILENAME);

                if ((filename != null)
                 && filename.equals(loadingFileName))
                {
                    // Can't do anything based on this
                    // except try again by hand
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename =
                    intent.getStringExtra(PROP_FILENAME);
                // For a merge request, a missing file is only flagged so loadAndMerge will not ask
                // for it again; no error is broadcast.
                boolean mergeAndDelete =
                    intent.getBooleanExtra(PROP_MERGE_AND_DELETE, false);

                if (mergeAndDelete)
                {
                    // Nothing to do but mark it "not found"
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if ((filename != null)
                 && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // There was an error loading the file
                String filename =
                    intent.getStringExtra(PROP_FILENAME);
                // A failed merge load writes no marker, so a later loadAndMerge for the same file
                // will try again.
                boolean mergeAndDelete =
                    intent.getBooleanExtra(PROP_MERGE_AND_DELETE, false);

                if (mergeAndDelete)
                {
                    // Do nothing but ignore the file
                }
                else
                if ((filename != null)
                 && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Created and registered in onCreate, then unregistered and nulled in onDestroy; the null
     * check in onCreate prevents a second registration.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR each clear savingFileName
         * for the save in progress and broadcast this service's matching message. Each then starts
         * any load held in pendingLoadFileName, so a held load begins once the save has ended.
         * Only SAVED moves lastSaveTime.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ValraDex.moallemAymeen.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename =
                    intent.getStringExtra(PROP_FILENAME);

                if ((filename != null)
                 && filename.equals(savingFileName))
                {
                    // Stamping lastSaveTime makes hasUnsavedChanges false until the next change.
                    // For example, a change at 1000 ms and a save at 1200 ms gives 1000 > 1200,
                    // which is false.
                    lastSaveTime = System.currentTimeMillis();
                    // Rebroadcast the SAVED message
                    broadcastSaved(filename);
                    savingFileName = "";

                    // Clear the "hold" on loading after the save
                    // and start loading
                    if ((pendingLoadFileName != null)
                     && (pendingLoadFileName.length() > 0 ))
                    {
                        startLoading(pendingLoadFileName);
                        // Also cleared here because startLoading skips the request, and so leaves
                        // the hold in place, when the same name is already loading.
                        pendingLoadFileName = "";
                    }
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Can't do anything based on this
                // except try again by hand
                String filename = intent.getStringExtra(PROP_FILENAME);

                if ((filename != null)
                 && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Clear the "hold" on loading after the save
                    // and start loading
                    if ((pendingLoadFileName != null)
                     && (pendingLoadFileName.length() > 0 ))
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // There was an error saving the file
                String filename = intent.getStringExtra(PROP_FILENAME);

                if ((filename != null)
                 && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    // Clear the "hold" on loading after the save
                    // and start loading
                    if ((pendingLoadFileName != null)
                     && (pendingLoadFileName.length() > 0 ))
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles FileDownloader broadcasts. A message is treated as this cache's when its
         * AUDIO_CACHE_FILENAME extra equals currentFileName, or otherwise when the current map
         * holds the URI. Such messages update item status, the pending set and activeDownloads,
         * refresh the foreground notification and are re-broadcast. A DOWNLOADED tagged with
         * another cache file is also forwarded to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean fileMatches  = false;

            // Check for messages from the pending downloads
            String filename =
                intent.getStringExtra
                    ("com.ValraDex.moallemAymeen.extra.AUDIO_CACHE_FILENAME");
            if ((filename != null) && filename.equals(currentFileName))
                // Messages that match the current file will be handled directly
                fileMatches = true;

            if ("com.ValraDex.moallemAymeen.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri =
                    intent.getStringExtra(PROP_FROM_URI);
                // currentCache is nulled only in onDestroy, and only after this receiver has been
                // unregistered, so the containsItem calls here see a live map.
                if (fromUri != null && (fromUri.length() > 0)
                 && (fileMatches
                  || currentCache.containsItem(fromUri)))
                {
                    String toPath =
                        intent.getStringExtra(PROP_TO_PATH);

                    // Update the status
                    currentCache.setStatus
                        (fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Keep it in the pending downloads Set
                    addPendingDownload(fromUri);

                    // Rebroadcast status message with downloading status
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This chain starts with a fresh if rather than else-if; the action strings all
            // differ, so at most one branch runs for a message.
            if ("com.ValraDex.moallemAymeen.FileDownloader.broadcast.DOWNLOADED"
                  .equals(action))
            {
                // Set it as downloaded, possibly with an autoplay
                String fromUri =
                    intent.getStringExtra(PROP_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0 ))
                {
                    // This block and the forwarding block below both run when the URI is in the
                    // current map but the download was tagged with another cache file.
                    if (fileMatches
                     || currentCache.containsItem(fromUri))
                    {
                        String toPath =
                            intent.getStringExtra
                                (PROP_TO_PATH);

                        // Mark the related cache item a downloaded
                        currentCache.setDownloaded
                            (fromUri, true);
                        // Update the status
                        currentCache.setStatus
                            (fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires the PendingIntent supplied with the original download
                        // request; a cancelled PendingIntent is ignored.
                        boolean autoplay =
                            intent.getBooleanExtra
                                ("com.ValraDex.moallemAymeen.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra
                                    ("com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                // Play the intent
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // If there is an associated sign-up for completion
                        // then remove it.
                        boolean decrementDownloadCount = fileMatches;

                        // The count drops for a download tagged with the current file or one this
                        // service queued itself; a URI that is merely present in the map leaves
                        // the count alone.
                        if (!decrementDownloadCount)
                            decrementDownloadCount =
                                isPendingDownload(fromUri);

                        // Removing the last entry resets the set to null, which isPendingDownload
                        // treats as empty.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Now broadcast the message
                        broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads queued activeDownloads is 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, which starts a save of changed data and lets
                        // stopForeground(true) remove the notification. Clamping at 0 keeps stray
                        // messages from driving the count negative.
                        if (decrementDownloadCount)
                        {
                            // Take care of removing the
                            // download notification
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                // stopForeground with 'true'
                                // will cancel the notification
                                stopForeground(true);
                            }
                        }
                    }

                    // The updater's SAVED, CANCELLED and ERROR broadcasts for this request are
                    // handled by AudioCacheUpdaterReceiver.
                    if (!fileMatches)
                    {
                        String path =
                            intent.getStringExtra
                                (PROP_TO_PATH);

                        // The download belongs to another cache file;
                        // have AudioCacheUpdater mark it as downloaded there.
                        if ((filename != null) && (filename.length() > 0 )
                         && (fromUri != null) && (fromUri.length() > 0 )
                         && (path != null) && (path.length() > 0 ))
                        {
                            // All original extras, including any autoplay flag and PendingIntent,
                            // are copied first; the file name, key and path are then written
                            // explicitly on top.
                            Intent msg = new Intent
                                ("com.ValraDex.moallemAymeen.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                 getApplicationContext(), AudioCacheUpdater.class);

                            // Set all the properties
                            if (intent != null)
                                msg.putExtras(intent.getExtras());

                            msg.putExtra("com.ValraDex.moallemAymeen.extra.AUDIO_CACHE_FILENAME", filename);
                            msg.putExtra("com.ValraDex.moallemAymeen.extra.KEY", fromUri);
                            msg.putExtra("com.ValraDex.moallemAymeen.extra.PATH", path);

                            ContextCompat.startForegroundService
                                (AudioCacheService.this, msg);
                        }
                    }
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.FileDownloader.broadcast.PROGRESS"
                  .equals(action))
            {
                String fromUri =
                    intent.getStringExtra(PROP_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0 )
                 && (fileMatches || currentCache.containsItem(fromUri)))
                {
                    int progress = 0;
                    int total    = 0;

                    // Byte counts arrive as long extras and are cast to int, because
                    // NotificationCompat.setProgress takes ints.
                    progress =
                        (int) intent.getLongExtra
                            ("com.ValraDex.moallemAymeen.extra.PROGRESS_BYTES", 0);
                    total =
                        (int) intent.getLongExtra
                            ("com.ValraDex.moallemAymeen.extra.TOTAL_BYTES", 0);

                    // Update the foreground notification
                    String filePart = "";
                    String path =
                        intent.getStringExtra(PROP_TO_PATH);

                    // Find its filename part
                    if (path != null)
                    {
                        // Shows only the last path segment. '/' is tried first and '\\' only if
                        // there is no '/', so dir/sub/a.mp3 gives a.mp3, and a path with neither
                        // separator is shown whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');

                        filePart = path;
                        if (pos >= 0)
                            filePart = path.substring(pos+1);
                    }
                    // The builder is shared, so the text and progress set here stay on it until
                    // another caller changes them.
                    Notification notification =
                        getDownloadNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress(total, progress, false).build();

                    // Notifying with the same id used by startForeground replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.FileDownloader.broadcast.CANCELLED"
                  .equals(action))
            {
                String fromUri =
                    intent.getStringExtra(PROP_FROM_URI);

                // Status is set for any URI in the current map, but, as for DOWNLOADED, the count
                // drops only for a matching or self-queued download.
                if ((fromUri != null) && (fromUri.length() > 0 )
                 && (fileMatches
                  || currentCache.containsItem(fromUri)))
                {
                    // Just set its status,
                    currentCache.setStatus
                        (fromUri, CacheItem.CacheState.CANCELLED);
                    // But only decrement count
                    // for it if it matches or is a pending download.
                    if (fileMatches
                     || isPendingDownload(fromUri))
                    {
                        // Now unregister us from the list of pending things
                        // and decrement the pending downloads,
                        // removing the notification if at zero
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // stopForeground with 'true'
                            // will cancel the notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.FileDownloader.broadcast.ERROR"
                  .equals(action))
            {
                String fromUri =
                    intent.getStringExtra(PROP_FROM_URI);

                // Same matching and counting rules as CANCELLED, with an error broadcast added.
                if ((fromUri != null) && (fromUri.length() > 0 )
                  && (fileMatches
                  || currentCache.containsItem(fromUri)))
                {
                    // Just set its status,
                    currentCache.setStatus
                        (fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage =
                        intent.getStringExtra
                            (PROP_ERROR_MESSAGE);

                    // The message goes out in PROP_ERROR_MESSAGE, the URI in PROP_FILE.
                    // Without a message, a general error is sent instead.
                    if ((errorMessage != null)
                     && (errorMessage.length() > 0))
                        // Broadcast an error for this file
                        broadcastErrorMessage(fromUri, errorMessage);
                    else
                        // Broadcast a general error message
                        broadcastError();

                    // But only decrement count
                    // for it if it matches or is a pending download.
                    if (fileMatches
                     || isPendingDownload(fromUri))
                    {
                        // Now unregister us from the list of pending things
                        // and decrement the pending downloads,
                        // removing the notification if at zero
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // stopForeground with 'true'
                            // will cancel the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater results for downloads that finished under another cache file;
         * the URI arrives in the KEY extra. SAVED fires autoplay and re-broadcasts DOWNLOADED. For
         * SAVED, CANCELLED and ERROR alike, a URI this service queued is removed from the pending
         * set and lowers activeDownloads, with a save and stopForeground once it reaches zero.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ValraDex.moallemAymeen.AudioCacheUpdater.broadcast.SAVED"
                 .equals(action))
            {
                // If there is an associated sign-up for completion
                // then remove it.
                boolean decrementDownloadCount = false;

                String fromUri = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0 ))
                {
                    String toPath = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.PATH");
                    // Most files should not have an associated sign-up
                    // for download completion
                    decrementDownloadCount = isPendingDownload(fromUri);

                    // Set the auto play if required
                    boolean autoplay =
                        intent.getBooleanExtra
                            ("com.ValraDex.moallemAymeen.extra.AUTOPLAY", false);
                    // Autoplay works here because the forwarding code copied the original AUTOPLAY
                    // flag and PendingIntent into the updater request.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra
                                ("com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            // Play the intent
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    if (decrementDownloadCount)
                    {
                        // Now unregister us from the list of pending things
                        // and decrement the pending downloads,
                        // removing the notification if at zero
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast a downloaded message as if
                        // it came from the FileDownloader
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // stopForeground with 'true'
                            // will cancel the notification
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Rebroadcast
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.AudioCacheUpdater.broadcast.CANCELLED"
                 .equals(action))
            {
                // If there is an associated sign-up for completion
                // then remove it.
                boolean decrementDownloadCount = false;

                String fromUri = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0 ))
                {
                    // Most files should not have an associated sign-up
                    // for download completion
                    decrementDownloadCount = isPendingDownload(fromUri);

                    if (decrementDownloadCount)
                    {
                        // Now unregister us from the list of pending things
                        // and decrement the pending downloads,
                        // removing the notification if at zero
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // stopForeground with 'true'
                            // will cancel the notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.ValraDex.moallemAymeen.AudioCacheUpdater.broadcast.ERROR"
                 .equals(action))
            {
                // If there is an associated sign-up for completion
                // then remove it.
                boolean decrementDownloadCount;

                String fromUri = intent.getStringExtra("com.ValraDex.moallemAymeen.extra.KEY");

                if ((fromUri != null)
                 && (fromUri.length() > 0 ))
                {
                    // Most files should not have an associated sign-up
                    // for download completion
                    decrementDownloadCount = isPendingDownload(fromUri);

                    if (decrementDownloadCount)
                    {
                        // Now unregister us from the list of pending things
                        // and decrement the pending downloads,
                        // removing the notification if at zero
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // stopForeground with 'true'
                            // will cancel the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Reports the result of deletions done by the cache map.
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener()
    {
        // Called with an item's URI, its file path and a success flag. Success broadcasts
        // ACTION_DELETED. Failure broadcasts a per-item error whose text includes the path through
        // the unable_to_delete_file format string.
        @Override
        public final void onDeleted
            (String from, String to, boolean success)
        {
            if (success)
                broadcastDeleted(from, to);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };

    /**
     * Field initializers run in textual order, so mapListener is already set here. statusListener,
     * declared near the end of the class, is still null at this point, which is why onCreate
     * attaches it afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
    /**
     * Empty until selectFile names a file. While it is empty, registerCache and startSaving ignore
     * it, so an unnamed cache exists only in memory.
     */
    private String currentFileName = "";

    /**
     * Package-level accessor for the size used for every new map built here.
     */
    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private long lastSaveTime;
    /**
     * Both start at 0, so a new service reports no unsaved changes until a status change or a load
     * stamps lastChangeTime.
     */
    private long lastChangeTime;

    /**
     * Compares timestamps rather than keeping a dirty flag; equal values count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private Set<String> pendingDownloads;
    /**
     * Raised by showForegroundNotification and lowered when a download ends or enqueueDownload
     * returns without queuing; it is clamped at 0 each time it drops.
     */
    private int                activeDownloads;

    /**
     * Creates the set lazily. A set keeps one entry per URI, so queuing the same URI again does
     * not add a second one.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(uri);
    }

    /**
     * A null set or a null URI gives false without touching the set.
     */
    final boolean isPendingDownload(String uri)
    {
        boolean result =
            ((pendingDownloads != null) && (uri != null));

        if (result)
            result = pendingDownloads.contains(uri);

        return result;
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // The notification manager gets set in 'onCreate()'
    private NotificationManager      notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call raises activeDownloads by one. startForeground with the same id each time keeps a
     * single notification for all downloads.
     */
    private void showForegroundNotification
        (Notification notification)
    {
        // Keep track of the total files that have to be
        // downloaded by starting a foreground service
        // and incrementing the number of things that get
        // downloaded.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and cached. The channel id audio_cache must match the channel onCreate creates on
     * API 26 and above, and setOnlyAlertOnce stops repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder =
                new NotificationCompat.Builder
                      (getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private String            pendingLoadFileName = "";
    /**
     * Names of the load and the save in flight. They reject a second request for the same name and
     * let the receivers ignore results for other names; they are reset to empty when their
     * receivers are registered or unregistered.
     */
    private String            loadingFileName;
    private String            savingFileName;

    // Normally this will be null.
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Static, so it outlives any single service instance; it is reached through registerCache and
     * getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored, so a cache with no file name is never registered.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                // ConcurrentHashMap rejects null values, so a null map removes the entry instead
                // of being stored.
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Written asynchronously with apply(). loadAndMerge reads the same key to skip files already
     * found missing or already merged. The method is static, so it takes the context as a
     * parameter.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0 ))
        {
            SharedPreferences specs =
                context.getSharedPreferences(SHAREDPREFNAME, MODE_PRIVATE);

            if (specs != null)
            {
                SharedPreferences.Editor editor = specs.edit();

                if (editor != null)
                {
                    editor.putBoolean(NOTFOUNDPREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unregistered name, or when no cache has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap result = null;

        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            result = cacheMaps.get(filename);

        return result;
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Do an asynchronous save to minimize consequences if killed.
    // This may be called to save the current cache before loading
    // another one.
    private void startSaving(String filename, AudioCacheMap cache)
    {
        // A second save for the name already being saved is dropped. A save for a different name
        // replaces savingFileName, so the saver receiver then accepts results only for the newer
        // save.
        if ((filename != null) && (filename.length() > 0)
         && (cache != null) && (!filename.equals(savingFileName)))
        {
            // The intent carries only the file name, so the map must be reachable in the registry
            // under that name before the saver starts.
            Intent onRequest = new Intent(this, AudioCacheSaver.class);

            // Associate the cache with this filename
            registerCache(filename, cache);

            // Set the filename property for this 'save' operation
            onRequest.putExtra(PROP_FILENAME, filename);

            savingFileName = filename;

            // The saver clears 'savingFileName' through its
            // broadcast when it is done
            ContextCompat.startForegroundService(this, onRequest);
        }
    }

    /**
     * Skips a name that is already loading. The loaded map comes back through the LOADED broadcast
     * handled in AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename)
    {
        if ((filename != null) && (filename.length() > 0)
         && !filename.equals(loadingFileName))
        {
            Intent onRequest = new Intent(this, AudioCacheLoader.class);

            onRequest.putExtra(PROP_FILENAME, filename);
            loadingFileName = filename;

            // The loader clears 'loadingFileName' through its
            // broadcast when it is done
            startService(onRequest);

            if (filename.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Saves under currentFileName, so nothing is written while that name is empty.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFileName, currentCache);
        }
    }

    // Saves the cache of a running service, or asks the service to save it
    static void requestSave(Context context, AudioCacheService service)
    {
        // A running instance saves directly. Otherwise an ACTION_SAVE intent with PROP_IF_CHANGED
        // starts the service, which then saves only if it has unsaved changes.
        if (service != null)
        {
            service.saveIfChanged();
            return;
        }

        Intent onRequest =
            new Intent(ACTION_SAVE, null,
                       context.getApplicationContext(), AudioCacheService.class);
        onRequest.putExtra(PROP_IF_CHANGED, true);
        context.startService(onRequest);
    }

    /**
     * Writes the current map under whatever name is given, even when that name is not the current
     * file.
     */
    private void saveFileCache(String filename)
    {
        startSaving(filename, currentCache);
    }

    /**
     * Makes the named file current. With no registered map it builds a fresh map, registers it and
     * asks the loader for the file; mergeCurrent has no effect on this path. With a registered map
     * it reuses that map, reattaches this service's listeners, and merges the old current map into
     * it when mergeCurrent is set.
     */
    private void selectFile(String filename, boolean mergeCurrent)
    {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null)
        {
            // Not loaded yet: start with a new cache
            // and bring in the cache file
            currentCache =
                new AudioCacheMap(getDefaultCacheSize(),
                                  mapListener);
            // The new map gets the status listener so its changes stamp lastChangeTime; its delete
            // listener was passed to the constructor.
            currentCache.statusListener = statusListener;

            // Flag it as live
            registerCache(filename, currentCache);

            // The loader's LOADED broadcast for this name later calls selectFile again, which then
            // finds whatever map is registered under the name.
            startLoading(filename);
        }
        else
        {
            // Already loaded; don't load it again
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            // Since it's already there
            // try to merge the current map
            // if there is anything
            if (mergeCurrent
             && (currentCache != null)
             && (map != currentCache))
                map.mergeFrom(currentCache);

            currentCache = map;
        }

        currentFileName = filename;
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void broadcastSaved(String filename)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_SAVED);
        // CATEGORY_DEFAULT is added to every broadcast here, so each one matches filters that list
        // that category.
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FILENAME, filename);

        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Also used by the updater receiver to report downloads finished under another cache file, as
     * if they came straight from the downloader.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_DOWNLOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FROM_URI, fromUri);
        msg.putExtra(PROP_TO_PATH,  toPath);

        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_DELETED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FROM_URI, fromUri);
        msg.putExtra(PROP_TO_PATH,  toPath);

        localBroadcastManager.sendBroadcast(msg);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_DOWNLOADING);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FROM_URI, fromUri);
        msg.putExtra(PROP_TO_PATH,  toPath);

        localBroadcastManager.sendBroadcast(msg);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_ALREADY_IN_CACHE);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FROM_URI, fromUri);
        msg.putExtra(PROP_TO_PATH,  toPath);

        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Set in onCreate. Every broadcast method and the status listener send through it, so none of
     * them can run usefully before onCreate.
     */
    LocalBroadcastManager
            localBroadcastManager;

    final void broadcastLoaded(String filename)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_LOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FILENAME, filename);

        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastCancelled(String filename)
    {
        Intent msg = new Intent();
        msg.setAction(ACTION_CANCELLED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FILENAME, filename);

        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Sends the file extra empty, unlike broadcastErrorMessage(String, String), which puts the
     * item's URI there.
     */
    final void broadcastError()
    {
        // Broadcast "global" message
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FILE, "");

        localBroadcastManager.sendBroadcast(msg);
    }

    private void broadcastErrorMessage(String message)
    {
        // Broadcast an error carrying the message as its file
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_FILE, message);

        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Per-item error, with the URI in PROP_FILE and readable text in PROP_ERROR_MESSAGE. It is
     * used for downloader errors and failed deletes.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        // Broadcast message for a specific file
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(PROP_ERROR_MESSAGE, message);
        msg.putExtra(PROP_FILE, file);

        localBroadcastManager.sendBroadcast(msg);
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public final void cancelDownload(String fromUri)
    {
        // Acts only on a QUEUED or DOWNLOADING item. Neither status nor activeDownloads changes
        // here; FileDownloaderReceiver updates them if the downloader broadcasts CANCELLED.
        if ((currentCache != null)
         && (fromUri != null) && (fromUri.length() > 0))
        {
            CacheItem.CacheState status =
                currentCache.getStatus(fromUri);

            if ((status == CacheItem.CacheState.QUEUED)
             || (status == CacheItem.CacheState.DOWNLOADING))
            {
                // Tell the downloader service to cancel
                Intent cancelIntent =
                    new Intent("com.ValraDex.moallemAymeen.FileDownloader.action.CANCEL", null,
                               getApplicationContext(), FileDownloader.class);

                cancelIntent
                    .putExtra(PROP_FROM_URI, fromUri);
                cancelIntent.putExtra
                    ("com.ValraDex.moallemAymeen.extra.TIMESTAMP",
                     System.currentTimeMillis());
                // The cache file name lets the downloader's reply be matched against
                // currentFileName.
                cancelIntent.putExtra
                    ("com.ValraDex.moallemAymeen.extra.AUDIO_CACHE_FILENAME", currentFileName );

                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, already in the cache, or newly queued. Returns
     * false for a null or empty URI or when there is no connection. The foreground count is raised
     * before the checks.
     */
    public final boolean enqueueDownload
        (String fromUri, boolean overwrite,
         boolean autoplayNow, PendingIntent autoplayIntent)
    {
        boolean result = false;

        // An already-queued URI returns before the notification step, so a repeated request does
        // not raise activeDownloads.
        if (isPendingDownload(fromUri))
            return true;

        Notification notification =
            getDownloadNotificationBuilder()
                .setContentText("")
                .build();

        showForegroundNotification(notification);

        if ((currentCache != null)
          && (fromUri != null) && (fromUri.length() > 0))
        {
            // The downloaded flag alone is not enough; the file must still exist on disk,
            // otherwise the download is queued again.
            if (!overwrite
                  && currentCache.isDownloaded
                        (fromUri))
            {
                // Check to see if it actually exists.
                String cacheFile = currentCache.getFilePath(fromUri);
                if (new File(cacheFile).exists())
                {
                    // Update the status
                    currentCache.setStatus
                        (fromUri, CacheItem.CacheState.READY);

                    // Reported as ALREADY_IN_CACHE instead of DOWNLOADED, and no downloader is
                    // started.
                    broadcastAlreadyInCache(fromUri, cacheFile);
                    result = true;
                }
            }

            // Keep going until we know that there's a reason not to
            if (!result)
            {
                // When offline, the item's status is left unchanged and false is returned.
                if (!ConnectionChecks.isConnected())
                    result = false;
                else
                {
                    // Queue the download
                    // When the download begins, the status state will be changed
                    currentCache.setStatus
                        (fromUri, CacheItem.CacheState.QUEUED);

                    // Ensure directory exists
                    File path = new File(currentCache.getDirectory() );
                    // Creates the cache directory and any missing parents.
                    path.mkdirs();

                    // The file name is chosen and stored on the item before the download starts,
                    // so the PROP_TO_PATH sent below is the same path getFilePath returns later.
                    String cacheFile = currentCache.createFileName(fromUri);

                    // Directly set the filename to avoid further churn
                    currentCache.setFileName(fromUri, cacheFile);

                    // Now create the intent to start the download
                    Intent downloadIntent =
                        new Intent(this, FileDownloader.class);

                    downloadIntent.putExtra
                        (PROP_FROM_URI, fromUri);
                    downloadIntent.putExtra
                        (PROP_TO_PATH,
                         currentCache.getFilePath(fromUri));
                    // Only accept audio
                    downloadIntent.putExtra
                        ("com.ValraDex.moallemAymeen.extra.ACCEPT_HEADER",
                         "audio/*");
                    downloadIntent.putExtra
                        ("com.ValraDex.moallemAymeen.extra.AUTOPLAY", autoplayNow);
                    // Tag the download with the current cache file
                    downloadIntent.putExtra
                        ("com.ValraDex.moallemAymeen.extra.AUDIO_CACHE_FILENAME",
                         currentFileName);
                    downloadIntent.putExtra
                        ("com.ValraDex.moallemAymeen.extra.TIMESTAMP",
                         System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloadIntent.putExtra
                            ("com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader always receives false here; the overwrite argument only
                    // decides whether the in-cache shortcut above is skipped.
                    downloadIntent.putExtra
                        (PROP_OVERWRITE, false);

                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra
                        ( "com.ValraDex.moallemAymeen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes );

                    startService(downloadIntent);

                    // Keep track of whether or not it was
                    // this downloader that started it
                    addPendingDownload(fromUri);

                    result = true;
                }
            }
        }

        // Only a queued download keeps the count raised above. The already-in-cache, offline and
        // empty-URI returns lower it again, as a download's end does.
        if (!isPendingDownload(fromUri) && (--activeDownloads <= 0))
        {
            // For example, activeDownloads is 1 for a running download. A request for a file
            // already in the cache raises it to 2, and the decrement returns it to 1, so the
            // notification stays. With no other downloads it reaches 0, starts a save and stops
            // foreground.
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }

        return result;
    }

    // Immediate action
    public final boolean download
        (String fromUri, boolean autoplayNow)
    {
        // Convenience form with no overwrite and no autoplay PendingIntent.
        return enqueueDownload(fromUri, false, autoplayNow, null);
    }

    /**
     * Requires a connection and an item marked downloaded. It returns true once those hold,
     * whether the delete later succeeds, the file was already gone, or the path was empty. The
     * file is removed asynchronously, and status changes and broadcasts happen in the callback.
     */
    public final boolean deleteDownload(final String fromUri)
    {
        boolean result = false;

        if ((currentCache != null)
         && (fromUri != null) && (fromUri.length() > 0)
         && ConnectionChecks.isConnected()
         && currentCache.isDownloaded(fromUri))
        {
            final String toPath = currentCache.getFilePath(fromUri);
            if ((toPath != null) && (toPath.length() > 0))
            {
                // When the file is already gone, the item is just marked not downloaded and READY,
                // with no broadcast.
                if (new File(toPath).exists())
                {
                    FileDeleteTask deleteTask =
                        new FileDeleteTask
                            (new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onDeleteFinished
                            (boolean success)
                        {
                            // On success the item stays in the map but is marked not downloaded
                            // and READY, so a later enqueueDownload queues it again.
                            if (success)
                            {
                                // Set its status
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setStatus
                                    (fromUri, CacheItem.CacheState.READY);

                                broadcastDeleted(fromUri, toPath);
                            }
                            else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    });

                    deleteTask.execute(toPath);
                }
                else
                {
                    // Nothing to delete; mark it as not downloaded
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }

            result = true;
        }

        return result;
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new AudioBinder that wraps this instance.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // ConnectionChecks gets this context before any download or delete calls isConnected.
        ConnectionChecks.setContext(this);

        localBroadcastManager =
            LocalBroadcastManager.getInstance(this);

        // Get an instance of the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 (O). This low-importance channel has no lights,
        // vibration or badge and is hidden on the lock screen, which keeps download progress
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally has already set the cache; this replaces only a null
        // value or AudioCacheMap.EMPTY.
        if ((currentCache == null)
         || (currentCache == AudioCacheMap.EMPTY))
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

        currentCache.statusListener = statusListener;

        // Register for the relevant messages about start/stop
        // of downloads, loads and saves
        if (downloaderReceiver == null)
        {
            // Each receiver is registered once behind a null check. Its filter must list exactly
            // the action strings that its onReceive compares against.
            IntentFilter downloaderFilter =
                new IntentFilter("com.ValraDex.moallemAymeen.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ValraDex.moallemAymeen.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ValraDex.moallemAymeen.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ValraDex.moallemAymeen.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ValraDex.moallemAymeen.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver     = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver
                    (downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter =
                new IntentFilter("com.ValraDex.moallemAymeen.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ValraDex.moallemAymeen.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ValraDex.moallemAymeen.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver     = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter =
                new IntentFilter("com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction
                ("com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ValraDex.moallemAymeen.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver     = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter =
                new IntentFilter("com.ValraDex.moallemAymeen.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction
                ("com.ValraDex.moallemAymeen.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction
                ("com.ValraDex.moallemAymeen.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver     = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so no late broadcast finds a null currentCache. The save starts
        // before the cache is dropped, because saveIfChanged reads currentCache and
        // currentFileName.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any pending changes
        saveIfChanged();

        if (currentCache != null)
        {
            // Listeners are detached because the map may still be held in the static cacheMaps,
            // and it must no longer call back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // Dispatches on the action, and an unknown action does nothing. START_NOT_STICKY means the
        // system does not recreate the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // Do nothing
        }
        else
        if (action.equals(ACTION_SAVE))
        {
            // Use the supplied name if it's not empty,
            // else the current name
            String filename =
                intent.getStringExtra(PROP_FILENAME);

            // If both names are empty, startSaving ignores the request.
            if (((filename == null) || (filename.length() == 0))
             && (currentFileName != null) && (currentFileName.length() > 0 ))
                filename = currentFileName;

            // Save unconditionally, or only if the cache has changed
            if (!intent.getBooleanExtra
                    (PROP_IF_CHANGED, false)
              || (hasUnsavedChanges()))
                // Save the state of the cache
                saveFileCache(filename);
        }
        else
        if (action.equals(ACTION_LOAD))
        {
            // Use the supplied name if it's not empty,
            // else the current name
            String useFilename =
                intent.getStringExtra(PROP_FILENAME);

            if (((useFilename == null) || (useFilename.length() == 0))
                  && (currentFileName != null)
                  && (currentFileName.length() > 0 ))
                useFilename = currentFileName;

            // A load already in progress for the same name is not restarted.
            startLoading(useFilename);
        }
        else
        if (action.equals(ACTION_SET_ITEM))
        {
            // Nothing to do
        }
        else
        if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri
                = intent.getStringExtra(PROP_FROM_URI);
            boolean overwrite =
                intent.getBooleanExtra(PROP_OVERWRITE, false);
            boolean autoplayNow =
                intent.getBooleanExtra
                    ("com.ValraDex.moallemAymeen.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra
                    ("com.ValraDex.moallemAymeen.extra.AUTOPLAY_INTENT");

            // The result is not reported back to whoever sent the intent.
            enqueueDownload
                (fromUri, overwrite,
                    autoplayNow, autoplayIntent);
        }
        else
        if (action.equals(ACTION_DELETE))
        {
            String fromUri
                = intent.getStringExtra(PROP_FROM_URI);

            deleteDownload(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind instead of onBind when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Implementation of AudioCacheApi
    @Override
    public final int getProgress(String fromUri)
    {
        // -1 means there is no current cache.
        int result = -1;

        if (currentCache != null)
            result = currentCache.getProgress(fromUri);

        return result;
    }

    public final void setProgressAndStatus
        (String fromUri, int progress, CacheItem.CacheState status)
    {
        // This and the other setters do nothing once onDestroy has dropped the cache.
        if (currentCache != null)
            currentCache.setProgressAndStatus(fromUri, progress, status);
    }

    public final void setProgress
        (String fromUri, int progress)
    {
        if (currentCache != null)
            currentCache.setProgress(fromUri, progress);
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri)
    {
        // Falls back to NONE when there is no cache. The other getters fall back in the same way,
        // to empty text, false or CacheItem.empty().
        CacheItem.CacheState status =
            CacheItem.CacheState.NONE;

        if (currentCache != null)
            status = currentCache.getStatus(fromUri);

        return status;
    }

    public final void setStatus(
        String fromUri, CacheItem.CacheState status)
    {
        if (currentCache != null)
            currentCache.setStatus(fromUri, status);
    }

    public final void setDownloadedFlag
        (String fromUri, boolean downloaded)
    {
        if (currentCache != null)
            currentCache.setDownloaded(fromUri, downloaded);
    }

    public final String getCacheDirectory()
    {
        String result = "";

        if (currentCache != null)
            result = currentCache.getDirectory();

        return result;
    }

    public final CacheItem getItem(String fromUri)
    {
        CacheItem item = CacheItem.empty();

        if (currentCache != null)
            item = currentCache.getItem(fromUri);

        return item;
    }

    public final boolean containsItem(String fromUri)
    {
        boolean result = false;

        if (currentCache != null)
            result = currentCache.containsItem(fromUri);

        return result;
    }

    public final boolean isDownloaded
        (String fromUri)
    {
        boolean result = false;

        if (currentCache != null)
            result = currentCache.isDownloaded(fromUri);

        return result;
    }

    public final String getFilePath
        (String fromUri)
    {
        String result = "";

        if (currentCache != null)
            result = currentCache.getFilePath(fromUri);

        return result;
    }

    public final String getCacheKey
        (String fromUri)
    {
        String result = "";

        if (currentCache != null)
            result = currentCache.getCacheKey(fromUri);

        return result;
    }

    /**
     * Switching to the same name does nothing. With no current name, the new file is selected with
     * merging. Otherwise the old map is registered and saved in the background under the old name,
     * and the new file is then selected without merging. For example, moving from a.cache to
     * b.cache saves a.cache and then loads or reuses b.cache.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                if (filename.equals(currentFileName))
                    return;

                if ((currentFileName == null)
                        || (currentFileName.length() <= 0 ))
                {
                    // No current file yet: merge the current cache into the new one
                    selectFile(filename, true);
                    return;
                }

                registerCache(currentFileName, currentCache);
                // Save the current one in the background
                saveFileCache(currentFileName);
            }

            // Bring in or create a cache file
            // with no pending merging
            selectFile(filename, false);
        }
    }

    /**
     * Skips files flagged as not found, and the current file. Otherwise it asks the loader for a
     * MERGE_AND_DELETE load, whose result AudioCacheLoaderReceiver folds into the current cache
     * before deleting the file and flagging it, so a merged file is not requested again.
     */
    public final void loadAndMerge(String filename)
    {
        // This issues a 'MERGE_AND_DELETE'
        // request for the filename.
        // It will wind up bringing the file's values into the current cache.
        if (filename.length() > 0)
        {
            boolean notFound = false;

            // Don't start loading it if the file was marked as
            // "does not exist" in an earlier load
            if (filename.length() > 0)
            {
                // Reads the same preference file and key prefix that markNotFound writes.
                final SharedPreferences specs =
                    getSharedPreferences(SHAREDPREFNAME, MODE_PRIVATE);

                if (specs != null)
                    notFound = specs.getBoolean(NOTFOUNDPREFIX + filename, false);
            }

            if (!notFound)
            {
                if (!filename.equals(currentFileName))
                {
                    // Unlike startLoading, this does not set loadingFileName, so merge loads never
                    // affect the checks the receiver makes for plain loads.
                    Intent onRequest = new Intent(this, AudioCacheLoader.class);

                    onRequest.putExtra(PROP_FILENAME,      filename);
                    onRequest.putExtra(PROP_MERGE_AND_DELETE, true);

                    startService(onRequest);
                }
            }
        }
    }

    private AudioCacheApi.StatusListener
            statusListener =
            new AudioCacheApi.StatusListener()
    {
        // Attached to the live map by onCreate, selectFile and the merge path. Every status change
        // stamps lastChangeTime, which is what makes saveIfChanged write. It then broadcasts
        // ACTION_STATUS_CHANGE with the enum name and the URI, and forwards the change to
        // externalListener when one is set.
        @Override
        public final void onStatusChanged
            (String fromUri,
             CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent msg = new Intent();

            msg.setAction(ACTION_STATUS_CHANGE);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(PROP_STATUS, status.name());
            msg.putExtra(PROP_FILE,   fromUri);

            localBroadcastManager.sendBroadcast(msg);

            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, status);
        }
    };
}
