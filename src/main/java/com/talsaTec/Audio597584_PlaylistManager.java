/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it back, each on the service's worker thread one intent
 * at a time. The latest loaded or expanded playlist is held in the static currentPlaylist, so an
 * expand or save works on whatever an earlier load, expand or setCurrentPlaylist left there. Every
 * step records a PlaylistStatus both in a field and in SharedPreferences, where the static
 * readStatus helpers let other components query it. Results go out as local broadcasts; a cancel
 * intent is acted on in onStartCommand on the main thread, setting flags that the worker checks
 * between steps.
 */
package com.talsaTec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597584_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.talsaTec.Audio597584.PlaylistManager.";
    public static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
    public static final String ACTION_SAVE   = (ACTION_PREFIX+"action.SAVE");
    public static final String ACTION_CANCEL = (ACTION_PREFIX+"action.CANCEL");
    public static final String ACTION_EXPAND = (ACTION_PREFIX+"action.EXPAND");
    /**
     * Extra keys are shared by incoming intents and outgoing broadcasts; EXTRA_FILENAME, for
     * example, names the file to load or save and also tells receivers which file a result
     * concerns.
     */
    public static final String EXTRA_FILENAME               = "com.talsaTec.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID            = "com.talsaTec.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus constant name, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS                 = "com.talsaTec.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID           = "com.talsaTec.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.talsaTec.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.talsaTec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.talsaTec.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.talsaTec.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.talsaTec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED     = (ACTION_BROADCAST_PREFIX+"PLAYLIST_LOADED");
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED      = (ACTION_BROADCAST_PREFIX+"PLAYLIST_SAVED");
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED   = (ACTION_BROADCAST_PREFIX+"PLAYLIST_EXPANDED");
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = (ACTION_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED");
    public static final String ACTION_BROADCAST_ERROR               = (ACTION_BROADCAST_PREFIX+"ERROR");

    /**
     * One day: 24*60*60*1000 = 86,400,000 ms, which still fits in int arithmetic before widening
     * to long.
     */
    public static final long DEFAULT_PLAYLIST_MAX_STALE_MILLISECS = (24*60*60*1000);
    public static final String PREF_FILENAME = "com.talsaTec.Audio597584.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * This is static, so it is shared by every instance and kept across service restarts while the
     * process lives.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only on the main thread by a cancel intent; nothing resets it, so it stays set for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio597584_PlaylistManager ( ) {
        super("Audio597584_PlaylistManager");
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    @Override public void onCreate ( ) {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so
        // broadcastManager is set before sendBroadcast can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy() {
        // While status is SAVING the loader is left alone, so a write in progress is not marked
        // cancelled when the service is torn down.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistLoader != null) && (this.playlistLoader.isReading() || this.playlistLoader.isWriting()))
                this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        // An expansion is cancelled on destroy whatever the status.
        if ((this.playlistExpander != null) && (this.playlistExpander.isStarted() || this.playlistExpander.isExpanding()))
            this.playlistExpander.cancel();

        super.onDestroy();
    }
    @Override public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the job it targets.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

            if (this.playlistExpander != null)
                this.playlistExpander.cancel();

            stopSelf();
        }
        // The cancel intent is still queued by super, but the ACTION_CANCEL branch in
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override protected void onHandleIntent ( Intent intent ) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String   filename         = intent.getStringExtra(EXTRA_FILENAME);
                final long     maxAgeMillis     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_STALE_MILLISECS);
                // With no filename the error broadcast has no filename extra, because
                // sendErrorBroadcast drops keys for null values.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                playlist = loadPlaylist ( filename, maxAgeMillis );
                // Cancellation is checked after the load returns, including an expander left over
                // from an earlier expand on this instance.
                if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    currentPlaylist = playlist;
                    sendLoadedBroadcast ( filename, playlist );
                } else {
                    // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a cancelled read.
                    sendNotLoadedBroadcast(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared currentPlaylist, not from anything in the
                // intent.
                playlist = currentPlaylist;
                // playlistId stays null when there is no playlist, so the error broadcast then
                // carries only the status.
                final String playlistId = ((playlist != null) ? playlist.id : null);
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // Each of the four ids must name a string array; Resources.getStringArray throws
                // Resources.NotFoundException for an unknown id such as the default 0.
                final int     trackFilesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int     trackTitlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int     trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int     trackTypesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String  saveFilename           = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpand        = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before expansion starts skips the resource reads entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else {
                    playlist = expandPlaylist(playlist,
                            trackFilesResId,
                            trackTitlesResId,
                            trackDescriptionsResId,
                            trackTypesResId);
                }

                // The expander may have been cancelled from the main thread while build ran.
                if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // onPlaylistExpanded receives the expanded playlist; currentPlaylist is
                    // replaced only on the next lines.
                    AudioService.onPlaylistExpanded(playlist);
                    final Playlist expandedPlaylist = playlist;
                    if (expandedPlaylist != null) {
                        currentPlaylist = expandedPlaylist;
                        sendBroadcast(ACTION_BROADCAST_PLAYLIST_EXPANDED, EXTRA_PLAYLIST_ID, expandedPlaylist.id, null, null, null, null);
                    }
                    // The save reuses savePlaylist, so it broadcasts PLAYLIST_SAVED or an error on
                    // its own.
                    if (saveAfterExpand)
                        savePlaylist(expandedPlaylist, saveFilename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saving writes currentPlaylist; savePlaylist sets SAVING again after its own
                // checks.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }
    /**
     * Returns null on cancel, read failure, staleness, a missing file or an I/O error, and sets a
     * matching status except on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader per load replaces the field, so a cancel from onStartCommand marks the job
        // now running.
        this.playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // Time is taken before the read, so the read's own duration does not count toward
                // the file's age.
                final long timeNow = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())
                    return playlist;

                // Example: maxAgeMillis 86,400,000 and a file last modified 90,000,000 ms before
                // timeNow gives staleMillis 90,000,000, so the playlist is STALE. A negative age,
                // a timestamp in the future, is also stale; maxAgeMillis of 0 or less turns the
                // check off.
                final long staleMillis = timeNow - this.playlistLoader.lastModified;
                if ((maxAgeMillis > 0) && ((staleMillis < 0) || (staleMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist in
                // currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns null when there is no playlist or no Resources; otherwise returns what the expander
     * builds from the four arrays.
     */
    private Playlist expandPlaylist(Playlist playlistToExpand, int trackFilesRefId, int trackTitlesRefId, int trackDescriptionsRefId, int trackTypesRefId) {
        if (playlistToExpand == null)
            return null;

        final Resources resources = getResources();
        if (resources == null)
            return null;

        // Stored in the field so a cancel from the main thread can reach this expander while it
        // builds.
        this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
        if (this.playlistExpander == null)
            return null;

        final String[] trackFiles        = resources.getStringArray(trackFilesRefId);
        final String[] trackTitles       = resources.getStringArray(trackTitlesRefId);
        final String[] trackDescriptions = resources.getStringArray(trackDescriptionsRefId);
        final String[] trackTypes        = resources.getStringArray(trackTypesRefId);
        final Playlist.PlaylistExpander expander = this.playlistExpander;
        // The expander takes the playlist's source, modes and owner as they are. The string arrays from
        // resources supply the values.
        expander.source           = playlistToExpand.source;
        expander.shuffleMode      = playlistToExpand.shuffleMode;
        expander.repeatMode       = playlistToExpand.repeatMode;
        expander.ownerClassName   = playlistToExpand.ownerClassName;
        return expander
                .setTracks ( trackFiles, trackTitles, trackDescriptions, trackTypes )
                .build();
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails before any file is touched.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader and storing it in the field lets onStartCommand mark
        // the write as cancelled.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null)
            return;

        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
    /**
     * The field feeds error and not-loaded broadcasts in this instance; the persisted copy is what
     * other components read through readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(PREF_KEY_STATUS, playlistStatus);
    }
    private void saveStatus(String prefKey, PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, playlistStatus.name());
                // commit writes synchronously, which is acceptable here because it runs on the
                // worker thread; the stored status is on disk before the next step.
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }
    /**
     * Each helper rereads the preferences, so the answer reflects the last status any instance
     * wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
    }
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, so any existing readable file loads.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio597584_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        sendBroadcast(ACTION_BROADCAST_PLAYLIST_LOADED,
                EXTRA_FILENAME, filename,
                EXTRA_PLAYLIST_ID, ((playlist != null) ? playlist.id : null),
                null, null);

    }
    private void sendSavedBroadcast ( String filename ) {
        sendBroadcast(ACTION_BROADCAST_PLAYLIST_SAVED,
                EXTRA_FILENAME, filename,
                null, null, null, null);
    }
    private void sendErrorBroadcast(String filename, String playlistId) {
        sendBroadcast(ACTION_BROADCAST_ERROR,
                EXTRA_STATUS, status.name(),
                ((filename != null) ? EXTRA_FILENAME : null), filename,
                ((playlistId != null) ? EXTRA_PLAYLIST_ID : null), playlistId);
    }
    private void sendNotLoadedBroadcast(String filename) {
        // Status here explains the missing playlist, such as STALE or NOT_FOUND.
        sendBroadcast(ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
                EXTRA_STATUS, status.name(),
                EXTRA_FILENAME, filename,
                null, null);
    }
    // Extras whose key is null are left out.
    private void sendBroadcast(String action, String extra1, String value1, String extra2, String value2, String extra3, String value3) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // IntentFilter matching requires every category on the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra1 != null)
            intent.putExtra(extra1, value1);
        if (extra2 != null)
            intent.putExtra(extra2, value2);
        if (extra3 != null)
            intent.putExtra(extra3, value3);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
