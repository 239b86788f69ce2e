/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-process receivers through LocalBroadcastManager. A load
 * reads a playlist file and keeps it only if it is recent enough. An expand rebuilds the current
 * playlist from string-array resources and can then save it, and a save writes the current
 * playlist to a file. The static currentPlaylist passes playlists between these steps: load and
 * expand results become current when they are broadcast, and expand and save read it. Each status
 * change is also written to shared preferences, so other components can check progress through
 * readStatus and the is... helpers without a reference to the service.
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

public class Audio597626_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.talsaTec.Audio597626.PlaylistManager.";

    /** Acțiuni care pot fi executate de Manager. */
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Parametri Intenționați pentru Manager. */
    private static final String EXTRA_PARAM = "com.talsaTec.PlaylistManager.extra";
    private static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PARAM + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME             = EXTRA_PARAM + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID         = EXTRA_PARAM + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = EXTRA_PARAM + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PARAM + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PARAM + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID          = EXTRA_PARAM + ".PLAYLIST_ID";
    /**
     * Broadcast
     * Chei care pot fi incluse în broadcast-uri de la Manager către cei înregistrați.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String EXTRA_STATUS = EXTRA_PARAM + ".STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * Static, so it outlives each short-lived service instance. It is written by
     * setCurrentPlaylist, broadcastLoaded and broadcastExpanded, and read by the expand and save
     * actions.
     */
    private static Playlist currentPlaylist;
    /** Permite managerului să înregistreze starea curentă a aplicației la nivel global. */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.talsaTec.Audio597626.PlaylistManager";

    /** Spre sfârșit, odată ce managerul finalizează sarcina, își trimite rezultatele sub forma unui pachet: broadcast. */
    private LocalBroadcastManager broadcastManager;
    /** Statusul curent al Managerului */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Instanță curentă pentru gestionarea operațiilor Save, Load or Expand ale playlist-ului.
     * Folosită pentru a comunica faptul că trebuie anulată operațiunea curentă.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Like playlistFile, this is read and cancelled from the main thread in onStartCommand and
     * onDestroy while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread and read on the worker thread. This class never clears it, so once a
     * cancel arrives, any later load or expand handled by the same instance also reports
     * cancellation.
     */
    private volatile boolean cancelled;

    public Audio597626_PlaylistManager() {
        super("Audio597626_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio597626_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, mark any running file operation as cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Gestionat Intent(s) pentru a se anula.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread even while onHandleIntent is busy on the
            // worker thread. Setting these flags here is what lets a load or expand that is
            // already running see the cancel; a cancel that waited in the intent queue would only
            // run after that work had finished.
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // Redirecționare tuturor intenţiilor la onHandleIntent()
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 86,400,000 ms; the product fits in an int before it widens to long.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000); // 1 day
            // An empty or missing filename fails at once with ERROR_LOADING and does not touch any
            // file.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist returns null for a stale, missing, failed or cancelled file and leaves
            // the reason in status. Cancellation is checked first, so a cancelled load reports
            // CANCELLED_LOADING rather than whatever status the loader left behind.
            Playlist playlist = loadPlaylist(filename, maxAge);
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastLoaded(filename, playlist);
                return;
            }
            // The not-loaded broadcast carries the status, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell why no playlist came back.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a concurrent setCurrentPlaylist or broadcast cannot
            // change the source halfway through the expand.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist;

            final String playlistID = sourcePlaylist.id;
            // An absent extra gives resource id 0. Resources.getStringArray throws
            // Resources.NotFoundException for an id it cannot resolve.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename passes this test, because only the empty string is excluded.
            // savePlaylist then rejects the null name with ERROR_SAVING after the expand has
            // already succeeded.
            final boolean saveAfterExpand =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The new expander takes the source playlist's id and name, and the settings
                    // copied below, so the rebuilt playlist keeps the same identity and play modes
                    // with the new track list.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        // Read the track resources as string arrays.
                        final String[] filenames = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);
                        playlistExpander.source = sourcePlaylist.source;
                        playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                        playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                        playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                        // The four arrays go to setTracks together; their entries presumably match
                        // by index, one set per track.
                        playlist = playlistExpander.setTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel sent while setTracks or build was running reaches the expander through
            // onStartCommand, so its flag is checked here before anything is published.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            // Order matters here. AudioService gets the expanded playlist, then the broadcast makes
            // it current, and only then is it saved. Receivers therefore see
            // EXPANDED before SAVED.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(playlist);
                if (saveAfterExpand)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist. If nothing has been loaded or expanded yet, it is
            // null and savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Creates a fresh loader and stores it in playlistFile, so a cancel or onDestroy can mark it
     * while load runs. It returns the playlist only when the file loads without failure or
     * cancellation and passes the age check; otherwise it returns null with status set to the
     * reason.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
            return null;
        Playlist playlist = null;
		try {
		// The time is taken before the load, so the time spent reading the file does not count
		// towards the age.
		long now = System.currentTimeMillis();
		playlistFile.load(this, filename);
		if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		if (playlistFile.isCancelled() || playlistFile.isFailed()) {
			return null;
        }
		// Example: with maxAge 86,400,000, now 100,000,000 and lastModified 20,000,000, the age is
		// 80,000,000 and the playlist is accepted; a lastModified of 10,000,000 gives 90,000,000
		// and STALE. A lastModified later than now gives a negative age, which is also treated as
		// stale.
		long age = now - playlistFile.lastModified;
		// A non-positive maxAge accepts a playlist of any age.
		if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
			return null;
        }
		playlist = playlistFile.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the loaded playlist before onHandleIntent broadcasts it, the
        // same order the expand path uses.
        AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
            // FileNotFoundException is caught first because it is a subclass of IOException, which
            // keeps NOT_FOUND apart from the general ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }

    /**
     * Used by both the save action and the save-after-expand path. The playlist and a non-empty
     * filename are required; otherwise it broadcasts ERROR_SAVING without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Status is set again because the expand path arrives here with status EXPANDED. The
        // SAVING value also makes onDestroy leave this loader running.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader in playlistFile, so a cancel from onStartCommand now targets
        // this save.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
		try {
		playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
    }

    /** Set the current status and persist it in the shared preferences. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * commit writes the preferences synchronously, so a readStatus that runs after setStatus
     * returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
     * status.name() in saveStatus, so valueOf succeeds as long as the enum constant names stay the
     * same.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * This and the two helpers below read the persisted status, not the instance field, so they
     * work from any component and whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 replaces the one-day default, and loadPlaylist treats a non-positive maxAge
     * as accepting a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio597626_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Transmit a broadcast for the successful saving of the playlist to filename. */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Transmit an error broadcast with the current status and, if known, the filename and playlist ID. */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /** Transmit a broadcast for the successful loading of playlist playlistID, retrieved from filename. */
    private void broadcastLoaded(String filename, Playlist playlist) {
        // currentPlaylist is set before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist gets the playlist this broadcast announces.
        if (playlist == null)
            return;
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This broadcast has no filename, only the playlist id. As in broadcastLoaded, the playlist
     * becomes current before receivers are notified.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null)
            return;
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
