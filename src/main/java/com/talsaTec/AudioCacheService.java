/*
 * Keeps the current audio cache map for the app and coordinates helper services that save, load,
 * merge and download cache files, relaying their local broadcasts as its own. Callers pick a cache
 * file with selectFile, which saves the map in use and switches to the one registered under the
 * new name, starting a load when none is registered. Each download that starts raises a foreground
 * notification and a count; receivers for the downloader and updater lower it and, at zero, save
 * pending changes and leave the foreground. A static registry maps file names to maps, and
 * savingFileName, loadingFileName and pendingFileName keep a load from starting while its file is
 * still being saved. Unsaved work is detected by comparing lastUpdateTime, bumped by status
 * changes and merges, with lastSavedTime, which moves only on a successful save.
 */
package com.talsaTec;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods directly, while started intents go through onStartCommand;
 * both paths share currentCache and the bookkeeping fields below. The receivers are registered
 * with LocalBroadcastManager, which delivers on the main thread, and none of these fields are
 * guarded by locks.
 */
public class AudioCacheService extends Service implements PendingLoader {

    // broadcasted actions
    public static final String BROADCAST_LOADED = "com.talsaTec.AudioCache.broadcast.LOADED";
    /**
     * Sent by broadcastSaved with the name in EXTRA_FILENAME, only after the saver reports success
     * for the name held in savingFileName.
     */
    public static final String BROADCAST_SAVED = "com.talsaTec.AudioCache.broadcast.SAVED";
    /**
     * Arrives in three shapes: an empty EXTRA_FILE from broadcastError, a key plus
     * EXTRA_ERROR_MESSAGE from broadcastErrorMessage, or, for downloader errors that carry text,
     * that text placed in EXTRA_FILE. Listeners have to handle all three.
     */
    public static final String BROADCAST_ERROR = "com.talsaTec.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.talsaTec.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.talsaTec.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.talsaTec.AudioCache.broadcast.DOWNLOADING";
    /**
     * Carries the source key in EXTRA_FROM_URI and the local path in EXTRA_TO_PATH; it is also
     * sent for keys that are not in pendingDownloads.
     */
    public static final String BROADCAST_DOWNLOADED = "com.talsaTec.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent by download in place of a transfer when overwrite is false, the key is cached and its
     * file still exists on disk.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.talsaTec.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Sent by cacheListener for every item status change, with the status as its enum constant
     * name in EXTRA_STATUS and the item in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.talsaTec.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.talsaTec.extra.STATUS";

    /**
     * Handles the saver's outcome. Results for any name other than savingFileName are dropped.
     * Each accepted outcome clears savingFileName and then starts a load that startLoader deferred
     * while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String aAction = intent.getAction();

            if ("com.talsaTec.AudioCacheSaver.broadcast.SAVED".equals(aAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A late result is dropped here: for example, after onDestroy resets
                // savingFileName to "", a SAVED for "a" no longer matches and changes nothing.
                if ((filename == null) || !filename.equals(savingFileName)) {
                    return;
                }
                // Only a successful save advances lastSavedTime, to the save's start: a change
                // made while it ran stays pending. After a cancel or error, hasPendingChanges
                // stays true and the next saveIfChanged retries.
                lastSavedTime = saveStartTime;
                // relay out message as saved
                broadcastSaved(filename);
                // This has to be cleared before startLoader runs; while the name still matched,
                // startLoader would only queue the same file in pendingFileName again and never
                // load it.
                savingFileName = "";
                if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                    // there's a queued load, now's a good time
                    startLoader(pendingFileName);

                    // startLoader clears pendingFileName only after it actually starts a load;
                    // when the name equals loadingFileName it returns early, so the queue is
                    // emptied here as well.
                    pendingFileName = "";
                }
            } else if ("com.talsaTec.AudioCacheSaver.broadcast.CANCELLED".equals(aAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFileName = "";
                if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                    // there's a queued load, now's a good time
                    startLoader(pendingFileName);

                    pendingFileName = "";
                }
            } else if ("com.talsaTec.AudioCacheSaver.broadcast.ERROR".equals(aAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || !filename.equals(savingFileName)) {
                    return;
                }
                // relay out message as error
                broadcastError();
                savingFileName = "";
                if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                    // there's a queued load, now's a good time
                    startLoader(pendingFileName);

                    pendingFileName = "";
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles loader outcomes of two kinds: plain loads of the selected file, matched against
     * currentFileName or loadingFileName, and merge loads started by loadAndMerge, which carry the
     * MERGE_AND_DELETE flag and never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String aAction = intent.getAction();

            if ("com.talsaTec.AudioCacheLoader.broadcast.LOADED".equals(aAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //noinspection ConstantConditions
                if ((filename == null) || (filename.length() == 0)) {
                    return;
                }
                // Merge path. The map registered for the loaded file absorbs the current map,
                // becomes current, and is stored under currentFileName; the loaded file is then
                // deleted from disk, marked not found and dropped from the registry.
                if (intent.getBooleanExtra("com.talsaTec.extra.MERGE_AND_DELETE", false)) {
                    // merge the loaded cache with the current one and make it current
                    boolean loaded = false;
                    if ((filename != null) && (filename.length() > 0)) {
                        if (!filename.equals(currentFileName)) {
                            // NOTE: this requires that the filename is already loaded into cacheMap
                            AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
                            // When no map is registered under the loaded name, nothing is merged,
                            // loaded stays false and no LOADED broadcast goes out.
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = mapListener;
                                    newCache.statusListener = cacheListener;
                                    // Example: "a" is current and "b" was merged in. b's map takes
                                    // a's entries, becomes currentCache and is stored under "a";
                                    // only the key "b" leaves the registry, and the object lives
                                    // on under "a".
                                    if ((newCache != currentCache) && (currentCache != null)) {
                                        newCache.merge(currentCache);
                                    }
                                    currentCache = newCache;
                                    // register it under the current file name
                                    AudioCacheService.putCacheMap(currentFileName, currentCache);
                                }
                                loaded = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the not-found mark and
                                    // registry removal below happen whether or not the file could
                                    // be removed.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                            // nothing to do once the old file is gone
                                        }
                                    }).execute(path);
                                }
                                // remember in SharedPrefs that this file no longer exists
                                setNotFound(AudioCacheService.this,filename);
                                // drop it from cacheMap
                                if ((filename != null) && (filename.length() > 0)) {
                                    // Only the key for the merged file is removed; the same map
                                    // object stays reachable under currentFileName.
                                    if (cacheMap != null) {
                                        cacheMap.remove(filename);
                                    }
                                }
                            }
                        }
                    }
                    // Bumping lastUpdateTime makes hasPendingChanges true, so the next
                    // saveIfChanged writes the merged map under the current name.
                    if (loaded) {
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                // A plain load for a file that is no longer selected is ignored, because
                // switchCache would otherwise swap in a map the user has left.
                if (!filename.equals(currentFileName)) {
                    return;
                }
                // With true, switchCache merges the map in use into the map registered for this
                // name before making it current; if none is registered it creates an empty map and
                // starts another load.
                switchCache(filename, true);
                // Any deferred request for this same file is satisfied by this load.
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }

                // broadcast loaded
                lastUpdateTime = System.currentTimeMillis();
                // relay our message as loaded
                broadcastLoaded(filename);
                loadingFileName = "";
            } else if ("com.talsaTec.AudioCacheLoader.broadcast.CANCELLED".equals(aAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //noinspection ConstantConditions
                if ((filename == null) || (!filename.equals(loadingFileName))) {
                    return;
                }
                // A cancelled load leaves currentCache untouched; clearing loadingFileName lets
                // startLoader accept the same file again.
                broadcastCancelled(filename);
                loadingFileName = "";
            } else if ("com.talsaTec.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(aAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that does not exist is marked in preferences, so loadAndMerge
                // skips it from then on.
                if (intent.getBooleanExtra("com.talsaTec.extra.MERGE_AND_DELETE", false)) {
                    // remember in SharedPrefs that this file doesn't exist
                    setNotFound(AudioCacheService.this,filename);
                    return;
                }
                //noinspection ConstantConditions
                if ((filename == null) || (!filename.equals(loadingFileName))) {
                    return;
                }
                // relay out message as error
                broadcastError();
                loadingFileName = "";
            } else if ("com.talsaTec.AudioCacheLoader.broadcast.ERROR".equals(aAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge load errors return without marking the file, so a later loadAndMerge of
                // the same name asks the loader again.
                if (intent.getBooleanExtra("com.talsaTec.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                //noinspection ConstantConditions
                if ((filename == null) || (!filename.equals(loadingFileName))) {
                    return;
                }
                // relay out message as error
                broadcastError();
                loadingFileName = "";
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles outcomes from the updater service, which this service starts for downloads that
     * finished under a cache file other than the current one. Keys still in pendingDownloads end
     * their download here and lower the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String aAction = intent.getAction();

            if ("com.talsaTec.AudioCacheUpdater.broadcast.SAVED".equals(aAction)) {
                String key = intent.getStringExtra("com.talsaTec.extra.KEY");
                if ((key == null) || (key.length() == 0))
                    return;
                String path = intent.getStringExtra("com.talsaTec.extra.PATH");
                // The autoplay PendingIntent is fired before any bookkeeping; a cancelled
                // PendingIntent is ignored.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch(PendingIntent.CanceledException x) {
                            // nothing we can do here
                        }
                    }
                }
                // Only a download this service still tracks lowers activeDownloads; otherwise the
                // result is relayed without touching the count.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // broadcast what we are doing
                    broadcastDownloaded(key, path);

                    // Example: two started downloads give a count of 2. The first end lowers it to
                    // 1 and the notification stays; the second lowers it to 0, which saves any
                    // changes and calls stopForeground(true), removing the notification. The clamp
                    // keeps extra end events from driving it negative.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // if anything changed, save it
                        saveIfChanged();
                        // we're done downloading for a while
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            // Updater cancellations relay no broadcast; they only end the tracked download.
            if ("com.talsaTec.AudioCacheUpdater.broadcast.CANCELLED".equals(aAction)) {
                String key = intent.getStringExtra("com.talsaTec.extra.KEY");
                if ((key == null) || (key.length() == 0))
                    return;
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // if anything changed, save it
                        saveIfChanged();
                        // we're done downloading for a while
                        stopForeground(true);
                    }
                }
                return;
            }
            // Updater errors likewise relay nothing and only end the tracked download.
            if ("com.talsaTec.AudioCacheUpdater.broadcast.ERROR".equals(aAction)) {
                String key = intent.getStringExtra("com.talsaTec.extra.KEY");
                if ((key == null) || (key.length() == 0))
                    return;
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // if anything changed, save it
                        saveIfChanged();
                        // we're done downloading for a while
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles progress and results from the file downloader. Events are accepted when the request
     * was stamped with the current file name, or when the current map tracks the key; others
     * return early.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String aAction = intent.getAction();

            String caller = intent.getStringExtra("com.talsaTec.extra.AUDIO_CACHE_FILENAME");
            // download stamps currentFileName into the request as AUDIO_CACHE_FILENAME, so this is
            // true when the download was started under the file that is still selected.
            boolean done = (caller != null) && caller.equals(currentFileName);

            if ("com.talsaTec.FileDownloader.broadcast.DOWNLOADING".equals(aAction)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                // Events for a key from another cache file that the current map does not track are
                // not this map's business.
                if (!done && !currentCache.isTracked(key)) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // The set ignores duplicates, so repeated DOWNLOADING events for one key keep a
                // single entry, which later end events remove.
                addPendingDownload(key);
                // broadcast what we are doing
                broadcastDownloading(key, path);
            }
            if ("com.talsaTec.FileDownloader.broadcast.DOWNLOADED".equals(aAction)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (done || currentCache.isTracked(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels inside the downloader's broadcast; a
                        // cancelled one is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch(PendingIntent.CanceledException x) {
                                    // nothing we can do here
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads just below,
                        // because after removal isPendingDownload would always report false.
                        boolean handled = done || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (handled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // if anything changed, save it
                                saveIfChanged();
                                // we're done downloading for a while
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map tracked the key. Example: a download
                    // started under "a" finishes after the user switched to "b"; "b" is updated
                    // above if it tracks the key, and the updater is asked to record the file in
                    // "a".
                    if (!done) {
                        // the download was started for another cache file: let the updater record it there
                        String localFile = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((caller == null) || (caller.length() == 0)
                                || (key == null) || (key.length() == 0)
                                || (localFile == null) || (localFile.length() == 0)) {
                            return;
                        }
                        Intent updaterIntent = new Intent("com.talsaTec.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied over first, then the three
                            // extras the updater needs are set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.talsaTec.extra.AUDIO_CACHE_FILENAME", caller);
                        updaterIntent.putExtra("com.talsaTec.extra.KEY", key);
                        updaterIntent.putExtra("com.talsaTec.extra.PATH", localFile);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }
            if ("com.talsaTec.FileDownloader.broadcast.PROGRESS".equals(aAction)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                if (!done && !currentCache.isTracked(key))
                    return;
                // Missing byte counts default to 0, which shows an empty bar.
                long downloaded = intent.getLongExtra("com.talsaTec.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.talsaTec.extra.TOTAL_BYTES", 0);
                String file = "";
                // show only the file name part of the path
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                if (path != null) {
                    // Keeps only the part after the last separator, trying '/' and then '\\'.
                    // Example: "/x/audio/t.mp3" gives pos 7, then 8, and "t.mp3"; a path without a
                    // separator is shown whole.
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        pos += 1;
                        file = path.substring(pos);
                    } else {
                        file = path;
                    }
                }
                // The builder is shared with download, which resets the content text to "" before
                // its own build. Byte counts are narrowed to int for the bar and fit while below
                // 2^31.
                Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int) total, (int) downloaded, false)
                        .build();
                // Posting under the same id as startForeground replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.talsaTec.FileDownloader.broadcast.CANCELLED".equals(aAction)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                if (!done && !currentCache.isTracked(key))
                    return;
                currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                if (done || isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // if anything changed, save it
                        saveIfChanged();
                        // we're done downloading for a while
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.talsaTec.FileDownloader.broadcast.ERROR".equals(aAction)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                if (!done && !currentCache.isTracked(key))
                    return;
                // The item status is set to ERROR before any broadcast, so listeners that query
                // the item see the new state.
                currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                // broadcast error
                String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Here the downloader's text goes out in EXTRA_FILE and no key is attached, unlike
                // broadcastErrorMessage.
                if ((errMsg != null) && (errMsg.length() > 0)) {
                    Intent errorIntent = new Intent();

                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_FILE, errMsg);

                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    // error out
                    broadcastError();
                }
                // Ends the download as in the other end branches, lowering the count only for
                // downloads started under the current name or still tracked.
                if (done || isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // if anything changed, save it
                        saveIfChanged();
                        // we're done downloading for a while
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; used to post progress under the foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Number of downloads this service counts as running: raised by showForegroundNotification,
     * lowered by end events, clamped at zero; reaching zero triggers the save and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and reused for every build, so settings persist between
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file whose save is running, "" when none; set by startSaver, cleared by the
     * saver receiver and onDestroy. It is null until onCreate sets it.
     */
    private String savingFileName;
    /**
     * Name of the file whose plain load is running, "" when none; startLoader refuses to start the
     * same name twice while it is set.
     */
    private String loadingFileName;
    /**
     * Start time of the last save that succeeded; compared against lastUpdateTime by
     * hasPendingChanges.
     */
    private long lastSavedTime;
    /**
     * Wall-clock start of the running save, copied into lastSavedTime only when that save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * Time of the last change to the current map, set by cacheListener on each status change and
     * by loads and merges.
     */
    private long lastUpdateTime;
    /**
     * Name the current map belongs to; "" until selectFile or a load picks a file, and saves
     * without a name fall back to it.
     */
    private String currentFileName = "";
    /**
     * A load requested while the same file was being saved; started by the saver receiver once the
     * save ends.
     */
    private String pendingFileName = "";

    /**
     * Keys of downloads this service is waiting on; null whenever empty, since every removal
     * resets it to null when the last key goes.
     */
    private Set<String> pendingDownloads;

    /**
     * Sets up shared state before any command or binding arrives: the broadcast manager,
     * notifications, the directory for all cache maps, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // AudioCacheMap.directory is static, so every map, including ones already registered, uses
        // <app cache dir>/audio.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        // From Android O, notifications must name a channel; the id "audio_cache" matches the one
        // getNotificationBuilder uses, and low importance keeps progress updates silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // init notification
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already built a map; it is replaced here only if it was cleared or
        // set to the EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Attached here because cacheListener is declared after currentCache and was still null
        // when the initializer ran.
        currentCache.statusListener = cacheListener;

        IntentFilter aFilter;

        // Each receiver is registered once per instance; onDestroy unregisters it and sets it back
        // to null.
        if (downloaderReceiver == null) {
            aFilter = new IntentFilter("com.talsaTec.FileDownloader.broadcast.DOWNLOADED");
            aFilter.addAction("com.talsaTec.FileDownloader.broadcast.DOWNLOADING");
            aFilter.addAction("com.talsaTec.FileDownloader.broadcast.PROGRESS");
            aFilter.addAction("com.talsaTec.FileDownloader.broadcast.CANCELLED");
            aFilter.addAction("com.talsaTec.FileDownloader.broadcast.ERROR");
            aFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, aFilter);
            }

        }

        if (saverReceiver == null) {
            aFilter = new IntentFilter("com.talsaTec.AudioCacheSaver.broadcast.SAVED");
            aFilter.addAction("com.talsaTec.AudioCacheSaver.broadcast.CANCELLED");
            aFilter.addAction("com.talsaTec.AudioCacheSaver.broadcast.ERROR");
            aFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, aFilter);

                // Starts with no save running, so the first startSaver for any name is accepted.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            aFilter = new IntentFilter("com.talsaTec.AudioCacheLoader.broadcast.LOADED");
            aFilter.addAction("com.talsaTec.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            aFilter.addAction("com.talsaTec.AudioCacheLoader.broadcast.CANCELLED");
            aFilter.addAction("com.talsaTec.AudioCacheLoader.broadcast.ERROR");
            aFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, aFilter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            aFilter = new IntentFilter("com.talsaTec.AudioCacheUpdater.broadcast.SAVED");
            aFilter.addAction("com.talsaTec.AudioCacheUpdater.broadcast.CANCELLED");
            aFilter.addAction("com.talsaTec.AudioCacheUpdater.broadcast.ERROR");
            aFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, aFilter);
            }
        }
    }

    /**
     * Dispatches started intents to the same methods bound clients use. Every path returns
     * START_NOT_STICKY, so the system does not restart the service after killing it unless intents
     * are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String aAction = intent.getAction();

        if (aAction.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (aAction.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                // An empty name falls back to the current file; when both are empty, startSaver
                // returns without saving.
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            //noinspection ConstantConditions
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (aAction.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            // A null or empty name, or one already loading, makes startLoader return at once.
            startLoader(filename);
        } else if (aAction.equals(ACTION_SET_ITEM)) {
            // ignored
        } else if (aAction.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // A missing autoplay intent arrives as null and is simply not passed on to the
            // downloader.
            download(key,overwrite,autoplay, autoplayIntent);
        } else if (aAction.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Every call raises the count even when startForeground only refreshes the notification
     * already shown under the same id.
     */
    private void showForegroundNotification(Notification aNotification) {
        activeDownloads++;
        // start foreground
        startForeground(R.id.audio_download_notification, aNotification);
    }

    /**
     * Writes the current map under currentFileName only when something changed since the last
     * successful save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName,currentCache);
        }
    }

    private void saveCache(String filename) {
        // note that onDestroy already calls saveIfChanged
        startSaver(filename,currentCache);
    }

    /**
     * Starts the saver for one file. Empty names, a null map, or a save of the same name already
     * running are ignored, so overlapping requests collapse into one.
     */
    private void startSaver(String filename, AudioCacheMap cache) {

        if ((filename == null)
            || (filename.length() == 0)
            || (cache == null)
            || filename.equals(savingFileName)
        ) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The saver's intent carries only the file name, so the map is published in the static
        // registry under that name first.
        AudioCacheService.putCacheMap(filename,cache);

        intent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        // Example: a save starts at 1000 and a change lands at 1005; on success lastSavedTime
        // becomes 1000, so 1005 > 1000 keeps the change pending for the next save.
        saveStartTime = System.currentTimeMillis();

        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts a plain load of one file, unless the name is empty or that load is already running; a
     * file still being saved is deferred through pendingFileName.
     */
    final void startLoader(String filename) {

        if ((filename == null)
            || (filename.length() == 0)
            || filename.equals(loadingFileName)) {
            return;
        }
        // A file still being saved is loaded once its save ends.
        if (filename.equals(savingFileName)) {
            pendingFileName = filename;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Set before starting so a second request for the same file while this one runs returns
        // early.
        loadingFileName = filename;

        startService(intent);

        // Clearing here keeps the saver receiver from starting the same load again.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Unregisters the receivers before the final save, so that save's outcome is not observed by
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can remain in the static registry after the service is gone, so its listeners
        // are detached to stop it calling back into this instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {

        ServiceBinder<AudioCacheService> result;

        result = new ServiceBinder<>(this);

        return result;
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        boolean result;

        result = true;

        return result;
    }

    /**
     * Optional second listener; cacheListener forwards each status change to it after
     * broadcasting, and null means broadcast only.
     */
    private PendingLoader.StatusListener statusListener;

    /**
     * Starts a merge load of another file; the loader receiver's MERGE_AND_DELETE branch does the
     * merge and deletion. filename must not be null, and names marked not found or equal to the
     * current file are skipped.
     */
    public final void loadAndMerge(String filename) {

        // we never merge the current file, only others
        if ((filename.length() > 0)
            && !isNotFound(this, filename)
            && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.talsaTec.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * Registers the map under its current name before saving, so the saver finds the latest object
     * even if the registry held another.
     */
    private void saveCurrent() {
        putCacheMap(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Makes the map registered for filename current. If none is registered, a fresh empty map is
     * registered and a load starts; otherwise saveAndLoad chooses whether the old current map is
     * merged into it first.
     */
    private void switchCache(String filename, boolean saveAndLoad) {

        AudioCacheMap newCache = getCacheMap(filename);

        if (newCache == null) {

            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentCache.statusListener = cacheListener;

            putCacheMap(filename,currentCache);

            // load it
            startLoader(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = cacheListener;

            if (saveAndLoad) {
                if ((currentCache != null) && (newCache != currentCache)) {
                    newCache.merge(currentCache);
                }
            }

            currentCache = newCache;
        }

        currentFileName = filename;
    }

    /**
     * Switches the current cache file; filename must not be null and "" is ignored. With no file
     * chosen yet the in-memory entries are merged into the new file; otherwise the current map is
     * saved first and the new file's map is taken as it is.
     */
    public final void selectFile(String filename) {

        if (filename.length() > 0) {

            if (currentCache != null) {

                if (filename.equals(currentFileName)) {
                    return;
                }

                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // no file selected yet: carry the current cache over into the new file
                    switchCache(filename,true);
                } else {
                    saveCurrent();
                    switchCache(filename,false);
                }
            }
            else {
                // After onDestroy currentCache is null, so there is nothing to save or merge.
                switchCache(filename,false);
            }
        }
    }

    private boolean hasPendingChanges() {
        // Times are wall-clock milliseconds. A change stamped in the same millisecond as the last
        // save's start counts as saved.
        return (lastUpdateTime > lastSavedTime);
    }

    /**
     * The set is created on first use and reset to null by the receivers once it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * A null key or a null set both count as not pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download request: no overwrite, no autoplay and no completion intent.
     */
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * The title, icon and flags are set once; callers change only the content text and progress
     * before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, is already cached with its file present, or a
     * transfer was started; false with no current map, an empty key, or when
     * CacheSettings.isCacheEnabled() is false.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playOnComplete) {
        if (isPendingDownload(key))
            return true;

        if (currentCache != null && key != null && key.length() > 0) {
            String path;
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again.
            if (!overwrite && currentCache.isCached(key)) {
                path = currentCache.getPath(key);
                if ((new java.io.File(path)).exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            if (CacheSettings.isCacheEnabled()) {

                // Only a download that starts is counted; its end releases the notification.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raised before the transfer starts; the matching end event in a receiver lowers
                // the count again.
                showForegroundNotification(notification);

                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

                // The cache directory may not exist yet, and the downloader writes straight into
                // it.
                File f = new File(currentCache.getDirectory());
                f.mkdirs();

                // The chosen file name is stored in the map, so the path handed to the downloader
                // is read back from the map.
                path = currentCache.createFileName(key);

                currentCache.setFileName(key, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(key));
                intent.putExtra("com.talsaTec.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The receivers compare this name with currentFileName to tell whether the result
                // belongs to the file still selected.
                intent.putExtra("com.talsaTec.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.talsaTec.extra.TIMESTAMP", System.currentTimeMillis());
                if (playOnComplete != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playOnComplete);
                intent.putExtra(EXTRA_OVERWRITE, false);

                // Responses typed text/html are listed as unacceptable to the downloader.
                ArrayList<String> ignoredMimeTypes = new ArrayList<>();
                ignoredMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.talsaTec.extra.UNACCEPTABLE_MIME_TYPES",ignoredMimeTypes);

                startService(intent);

                // Recorded after the request is sent; later end events for this key find it here
                // and lower the count.
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel only for items queued or downloading; the downloader's CANCELLED broadcast
     * then does the bookkeeping in FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.talsaTec.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.talsaTec.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.talsaTec.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true once a cached entry was found, even though the file delete runs asynchronously
     * and may fail later; failure is reported through broadcastErrorMessage.
     */
    public final boolean deleteCached(final String key) {
        if ((currentCache != null)
                && (key != null)
                && (key.length() > 0)
                && CacheSettings.isCacheEnabled()
                && currentCache.isCached(key)
        ) {
            final String filename = currentCache.getPath(key);
            if ((filename != null) && (filename.length() > 0)) {
                if ((new java.io.File(filename)).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            if (result) {
                                currentCache.setCached(key, false);
                                currentCache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, filename);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    }).execute(filename);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns "" when no map is current.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Full path of a cached file name: the file in the cache directory.
     */
    public final String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (currentCache != null) {
            return currentCache.isTracked(key);
        }
        return false;
    }

    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Sets the entry's cached flag through setCached; does nothing without a current map.
     */
    public final void setPinned(String key, boolean value) {
        if (currentCache != null) {
            currentCache.setCached(key, value);
        }
    }

    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key,status);
        }
    }

    /**
     * Sets size and status together through one call on the map; does nothing without a current
     * map.
     */
    public final void setItemSizeStatus(String key, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key,size,status);
        }
    }

    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * Actions accepted by onStartCommand; any other action string is ignored there.
     */
    public static final String ACTION_START = "com.talsaTec.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.talsaTec.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.talsaTec.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.talsaTec.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.talsaTec.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.talsaTec.AudioCache.action.DELETE";

    /**
     * Extras shared with the helper services and with listeners of this service's broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.talsaTec.extra.FILENAME";
    public static final String EXTRA_FILE = "com.talsaTec.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.talsaTec.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.talsaTec.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.talsaTec.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.talsaTec.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.talsaTec.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.talsaTec.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.talsaTec.extra.AUTOPLAY_INTENT";

    /**
     * Given to each map this service makes current; reports file deletions made by the map as
     * DELETED or as an error with a message.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {

        @Override
        public final void onFileDeleted(String file, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, path);
                return;
            }
            broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so mapListener, declared above, is already set
     * here; placed below this line, the map would receive null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Stamps every status change as an unsaved change, then broadcasts it and forwards it to
     * statusListener; download bookkeeping changes statuses too, which is why download end events
     * call saveIfChanged.
     */
    private PendingLoader.StatusListener cacheListener = new PendingLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();

            // always broadcast
            Intent intent;

            intent = new Intent();

            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);

            localBroadcastManager.sendBroadcast(intent);

            // ...and listener
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Static registry shared by every instance and outliving each one; empty names are ignored and
     * a null map removes the entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            if (map != null) {
                cacheMap.put(filename,map);
            }
            else {
                cacheMap.remove(filename);
            }
        }
    }

    /**
     * Returns null for empty names or a name that was never registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0)) {

            if (cacheMap != null) {
                return cacheMap.get(filename);
            }
        }
        return null;
    }

    /**
     * Marks a file as absent in the private preferences file "AudioCacheService" under "notfound_"
     * plus the name; apply writes asynchronously.
     */
    private static void setNotFound(Context context, String filename) {
        if (!(filename == null || filename.length() == 0)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for empty names and for names never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (!(filename == null || filename.length() == 0)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_"+filename, false);
            }
        }
        return false;
    }

    /**
     * Size argument passed to every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so maps registered here survive a restart of the service within the same process.
     */
    private static Map<String,AudioCacheMap> cacheMap;

    /**
     * Set in onCreate; all broadcasts go through it, so they stay within the app's process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays a finished download with the source key and the local path.
     */
    final void broadcastDownloaded(String from, String to) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,from);
        intent.putExtra(EXTRA_TO_PATH,to);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,from);
        intent.putExtra(EXTRA_TO_PATH,to);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TO_PATH,filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without any detail: EXTRA_FILE is "" and no message is attached.
     */
    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error about one item, with the key in EXTRA_FILE and a readable message in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String error) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,error);
        intent.putExtra(EXTRA_FILE,filename);

        localBroadcastManager.sendBroadcast(intent);
    }
}
