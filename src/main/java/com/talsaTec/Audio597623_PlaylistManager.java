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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio597623_PlaylistManager extends IntentService {

	// Names of intent actions and extras
	private static final String ACTION_PREFIX = "com.talsaTec.Audio597623.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILENAME = "com.talsaTec.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talsaTec.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.talsaTec.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talsaTec.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talsaTec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talsaTec.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talsaTec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used by other classes to determine the actions and extras this service supports.
	 * @return The prefix added to identify intent actions and extras.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String BROADCAST_PREFIX = "com.talsaTec.Audio597623.PlaylistManager.broadcast.";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_STATUS = "com.talsaTec.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.talsaTec.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFERENCES_NAME = "com.talsaTec.Audio597623.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * The playlist last loaded or expanded by this service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The object used to load or save a playlist file.
	 * Its {@link Playlist.PlaylistLoader#isReading()} and {@link Playlist.PlaylistLoader#isWriting()}
	 * methods are used to determine if it is still working when the service is destroyed.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The object used to expand a previously loaded playlist file into a fully loaded playlist.
	 * Its {@link Playlist.PlaylistExpander#isStarted()} and {@link Playlist.PlaylistExpander#isExpanding()}
	 * methods are used to determine if a playlist is being expanded.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Determines if an in-progress load or expand operation has been canceled by the user.
	 */
	private volatile boolean cancelled;

	/**
	 * Used to send broadcasts to any receivers in
	 * the same application.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The name given here is used for the worker thread that runs onHandleIntent.
	 */
	public Audio597623_PlaylistManager() {
		super("Audio597623_PlaylistManager");
	}

	/**
	 * Stores the {@link #currentPlaylist} that can be used to continue work
	 * on it, such as expanding or saving it.
	 * @param playlist The playlist to make current. Can be null.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it outlives any one service instance; EXPAND and SAVE intents work on
		// whatever was stored here last.
		currentPlaylist = playlist;
	}

	/**
	 * Gets the {@link #currentPlaylist} that can be used to continue work
	 * on it, such as expanding or saving it.
	 * @return The playlist that is the current playlist. May be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left alone while status is SAVING, so destroying the service
		// does not cancel a save in progress.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		if(expander != null && (expander.isStarted() || expander.isExpanding())) expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the calling thread because onHandleIntent runs queued
			// intents one at a time, so a CANCEL there would only run after the load or expand it
			// should stop.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a 24 hour limit, 86,400,000 ms.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 24 hours
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than not-loaded.
				if((cancelled) || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(loadedPlaylist == null) {
					// The status extra explains why: STALE, NOT_FOUND or ERROR_LOADING. It stays
					// LOADING if the loader reported failure without throwing.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				} else if(loadedPlaylist != null) {
					if(loadedPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlistToExpand = currentPlaylist;
			if(playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String id = playlistToExpand.id;
				// Each resource id must be supplied; the 0 default names no resource, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfter = ("".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if(playlistToExpand != null) {
					final Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.name);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.source = playlistToExpand.source;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							expander.ownerClassName = playlistToExpand.ownerClassName;
							expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation wins over a built result, so a cancelled expansion is never
				// reported as expanded.
				if((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					if(saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist, so a SAVE needs an earlier successful LOAD or
			// EXPAND, or a setCurrentPlaylist call.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		// FileNotFoundException must be caught before IOException, its superclass, or Java rejects
		// the second catch as unreachable.
		if(loader != null) try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(!loader.isCancelled() && !loader.isFailed()) {
				// Example: with the default limit and a timestamp 25 hours old, age is 90,000,000
				// ms, above 86,400,000, so the playlist is STALE and not read.
				long age = now - loader.lastModified;
				// A maxAgeMillisecs of 0 or less turns off the age check. A negative age means a
				// timestamp in the future and also counts as stale.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) ||
				(filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a later CANCEL or onDestroy acts on this writer instead of any
		// earlier reader.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves the service status to a member variable and permanently to preferences.
	 * @param status The status to save.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is also persisted so the static helpers below can read it without a service
		// instance.
		this.status = status;
		putStatusPreference(PREFERENCE_STATUS, status);
	}

	private void putStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if(sharedPreferences == null) return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if(editor == null) return;
		editor.putString(key, value.name());
		// commit writes synchronously on the worker thread, so readStatus sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}

	/**
	 * Gets the service status from preferences.
	 * @param contextWrapper The context.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if(sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences
					.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent to use for starting this service to asynchronously load a playlist file.
	 * @param context The context.
	 * @param filename The name of the text file containing a saved playlist.
	 * @return The intent to start this service with.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Audio597623_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so loads started with this intent are
		// never STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call; callers set it first so receivers can tell
		// the cause.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

}
