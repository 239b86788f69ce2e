/*
 * Runs playlist jobs for an Android app on a background worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Callers start it with action intents. Each job reports its outcome as a local broadcast
 * and records its progress as a PlaylistStatus, both in a field and in SharedPreferences, so that
 * other components can query it through the static helpers. A static currentPlaylist is shared
 * with the rest of the package and changes whenever a load or expand succeeds. A cancel intent is
 * handled at once on the main thread by flagging the loader and expander, while the worker thread
 * checks those flags after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio597625_PlaylistManager extends IntentService {
	
	/**
	 * Action names are built as namespace plus infix plus verb, for example
	 * "com.talsaTec.Audio597625.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_NAMESPACE															= "com.talsaTec.Audio597625.PlaylistManager";													
	private static final String ACTION_INFIX																= ".action.";
	private static final String ACTION_LOAD 																= ACTION_NAMESPACE + ACTION_INFIX + "LOAD";
	private static final String ACTION_EXPAND 																= ACTION_NAMESPACE + ACTION_INFIX + "EXPAND";
	private static final String ACTION_SAVE 																= ACTION_NAMESPACE + ACTION_INFIX + "SAVE";
	private static final String ACTION_CANCEL 																= ACTION_NAMESPACE + ACTION_INFIX + "CANCEL";

	/**
	 * These extra keys are read from incoming intents. The filename, playlist id and status keys
	 * are also written into outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME 																= "com.talsaTec.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID 															= "com.talsaTec.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS 													= "com.talsaTec.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID 															= "com.talsaTec.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 														= "com.talsaTec.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 													= "com.talsaTec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 													= "com.talsaTec.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 													= "com.talsaTec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS																= "com.talsaTec.PlaylistManager.extra.STATUS";

	/**
	 * This namespace is the same string as the action namespace, so the prefix returned by
	 * getActionPrefix matches both actions and broadcasts.
	 */
	private static final String BROADCAST_ACTION_NAMESPACE													= "com.talsaTec.Audio597625.PlaylistManager";													
	private static final String BROADCAST_ACTION_INFIX														= ".broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED 											= BROADCAST_ACTION_NAMESPACE + BROADCAST_ACTION_INFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED 										= BROADCAST_ACTION_NAMESPACE + BROADCAST_ACTION_INFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED 											= BROADCAST_ACTION_NAMESPACE + BROADCAST_ACTION_INFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED 											= BROADCAST_ACTION_NAMESPACE + BROADCAST_ACTION_INFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR																= BROADCAST_ACTION_NAMESPACE + BROADCAST_ACTION_INFIX + "ERROR";

	/**
	 * The status is stored in this preferences file under KEY_STATUS as the enum constant's name.
	 */
	private static final String PREFERENCES_NAME															= "com.talsaTec.Audio597625.PlaylistManager";
	private static final String KEY_STATUS																	= "STATUS";
	
	/**
	 * Set in onCreate; every send method assumes it is non-null.
	 */
	private LocalBroadcastManager																			broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus																			status							= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent. It is checked after a load returns and before an expand starts.
	 */
	private volatile boolean																				cancelled;
	/**
	 * One field serves both loading and saving, and each loadPlaylist or savePlaylist call
	 * replaces it with a new object.
	 */
	private volatile Playlist.PlaylistLoader																playlistFile;
	private volatile Playlist.PlaylistExpander																playlistExpander;

	/**
	 * Static, so it is shared by every instance of the service and by other classes through the
	 * two accessors below.
	 */
	private static Playlist																					currentPlaylist;

	public Audio597625_PlaylistManager() {
		super("Audio597625_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist																						= playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast from this service is local to the app's process.
		broadcaster																							= LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A file read or write still in progress is marked cancelled, except when the status is
		// SAVING, so a save is left to finish.
		if (status != PlaylistStatus.SAVING
			&& playlistFile != null
			&& (playlistFile.isReading() || playlistFile.isWriting()))
		{
			playlistFile.state																				= Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		
		if (playlistExpander != null)
		{
			// The expander is cancelled only if it is started or expanding; an idle or finished
			// one is left alone.
			if (playlistExpander.isStarted()
				|| playlistExpander.isExpanding())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel intent takes effect here, before it is queued, so it does not wait behind
		// earlier jobs in the worker queue. The intent is still passed to super afterwards, and
		// onHandleIntent then ignores it.
		if (intent != null)
		{
			final String action																				= intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled																					= true;
				
				if (playlistFile != null)
				{
					playlistFile.state																		= Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
		{
			return;
		}
		
		final String action																					= intent.getAction();
		
		if (ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename 																			= intent.getStringExtra(EXTRA_FILENAME);
			// The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It applies only when
			// the extra is absent; createLoadIntent always sends 0.
			final long maxAgeMillisecs 																		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			
			// A null or empty filename fails at once with ERROR_LOADING.
			if (filename == null
				|| "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			
			final Playlist playlist 																		= loadPlaylist(filename, maxAgeMillisecs);
			
			// Cancellation is checked after the load returns, so even a successful load is
			// discarded. The expander seen here is whatever an earlier expand in this instance
			// left behind, if any.
			if (cancelled
				|| (playlistFile != null && playlistFile.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			
			// A null result means the file was stale, not found or failed. The status that
			// loadPlaylist set travels in the not-loaded broadcast.
			if (playlist != null)
			{
				sendPlaylistLoaded(filename, playlist);
			}
			else
			{
				sendPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// The expand works on the static current playlist, read once here.
			Playlist playlist																				= currentPlaylist;
			Playlist expandedPlaylist 																		= null;
			
			final String playlistId																			= playlist != null ? playlist.id : null;
			
			final int filesResId 																			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId 																			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId 																	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId 																		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename 																			= intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the extra set and a filename other than "". A null filename passes this
			// check, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding 																= !"".equals(filename) 
																												&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// With no current playlist, the error broadcast carries neither a filename nor an id.
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				final Resources resources																	= getResources();
				
				if (resources != null)
				{
					// The expander is kept in the field so that onStartCommand and onDestroy can
					// cancel it while it builds.
					playlistExpander																		= new Playlist.PlaylistExpander(playlist.id, 
																														playlist.name);
					
					if (playlistExpander != null)
					{
						// One array is read from each of the four resource ids, and all four go to
						// the expander together.
						final String[] filenames 															= resources.getStringArray(filesResId);
						final String[] titles 																= resources.getStringArray(titlesResId);
						final String[] descriptions 														= resources.getStringArray(descriptionsResId);
						final String[] trackTypes 															= resources.getStringArray(trackTypesResId);
						
						// The expander starts from the current playlist's source, shuffle and repeat
						// modes and owner.
						playlistExpander.source															= playlist.source;
						playlistExpander.shuffleMode																= playlist.shuffleMode;
						playlistExpander.repeatMode																= playlist.repeatMode;
						playlistExpander.ownerClassName																= playlist.ownerClassName;
						
						expandedPlaylist																	= playlistExpander
																												.setTracks(filenames, titles, descriptions, trackTypes)
																												.build();
					}
				}
			}
			
			// This check runs after build, so a cancel that arrives during the build discards any
			// result.
			if (playlistExpander != null
				&& playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null)
			{
				// The order here is: status becomes EXPANDED, AudioService is told, the broadcast
				// sets the current playlist, and then an optional save moves the status on to
				// SAVING and SAVED, or to ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				sendPlaylistExpanded(expandedPlaylist);
				
				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			final String filename 																			= intent.getStringExtra(EXTRA_FILENAME);
			
			// A null current playlist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh; every other outcome returns null
	 * with the status set to say why. For example, a file modified two hours ago, checked against
	 * a one-day limit, gives an age of 7,200,000 ms, which is below 86,400,000, so it is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist																					= null;
		long age;
		
		playlistFile 																						= new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now 																					= System.currentTimeMillis();

				playlistFile.load(this, filename);
				// A failure sets ERROR_LOADING here, so the status from LOADING is not left
				// unchanged.
				if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (playlistFile.isCancelled()
					|| playlistFile.isFailed())
				{
					// A cancelled load returns null without changing status here. The caller checks
					// for cancellation itself.
					return playlist;
				}
				
				age 																						= now - playlistFile.lastModified;

				// A limit of 0 or less skips the age check. A negative age, meaning a modification
				// time in the future, counts as STALE.
				if (maxAgeMillisecs > 0
					&& (age < 0 || age >  maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist																				= playlistFile.toPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND rather than ERROR_LOADING, so receivers can tell
				// the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Called both for a save intent and after an expand. It broadcasts either saved or an error
	 * with the status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null
			|| filename == null
			|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		
		// SAVING is set again here because the expand path calls this method directly, and
		// onDestroy relies on this status to leave the write running.
		setStatus(PlaylistStatus.SAVING);

		// The new writer replaces any loader left in the field.
		playlistFile 																						= new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile == null)
		{
			return;
		}
		
		try {
			playlistFile.save(this, filename);
			
			// Only the success path returns here; reaching the lines below means save threw an
			// IOException.
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * Every status change updates the field and the preferences, so the static readers see the
	 * same value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status																								= s;

		writeStatus(KEY_STATUS, s);
	}
	
	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs																		= getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor																	= sharedPrefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the stored status is
				// updated before the next step runs.
				editor.commit();
			}
		}

	}

	/**
	 * Returns UNKNOWN until some status has been stored. A stored value is turned back into the
	 * enum with valueOf on its name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result																				= PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs																		= context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null
			&& sharedPrefs.contains(KEY_STATUS))
		{
			result 																						= PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so it works from any component without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status 																				= readStatus(context);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status 																				= readStatus(context);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The intent names this service explicitly. A maximum age of 0 turns off the staleness
		// check in loadPlaylist, so any file that loads is accepted.
		Intent intent 																						= new Intent(ACTION_LOAD, 
																													null, 
																													context, 
																													Audio597625_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private void	sendPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intentOut		 																			= new Intent();
		
		// Nothing is broadcast for a null playlist.
		if (playlist == null)
		{
			return;
		}
		
		intentOut.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before the broadcast, so receivers can read it with
		// getCurrentPlaylist.
		setCurrentPlaylist(playlist);
		intentOut.putExtra(EXTRA_FILENAME, filename);
		intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intentOut);
	}

	private void	sendPlaylistNotLoaded(String filename)
	{
		Intent intentOut		 																			= new Intent();
		
		intentOut.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intentOut.putExtra(EXTRA_STATUS, status.name());
		intentOut.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentOut);
	}

	private void	sendPlaylistExpanded(Playlist playlist)
	{
		Intent intentOut		 																			= new Intent();
		
		intentOut.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist becomes the current one before receivers are
		// notified.
		setCurrentPlaylist(playlist);
		intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intentOut);
	}

	private void	sendPlaylistSaved(String filename)
	{
		Intent intentOut		 																			= new Intent();
		
		intentOut.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		intentOut.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentOut);
	}
	
	private void	sendError(String filename, String playlistId)
	{
		Intent intentOut		 																			= new Intent();
		
		intentOut.setAction(BROADCAST_ERROR);
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		intentOut.putExtra(EXTRA_STATUS, status.name());
		
		// The filename and playlist id are attached only when they are non-null; the status is
		// always attached.
		if (filename != null)
		{
			intentOut.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intentOut.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intentOut);
	}
	
	public static String getActionPrefix()
	{
		// For example, this returns "com.talsaTec.Audio597625.PlaylistManager.", which is a
		// prefix of every action name and every broadcast name.
		return ACTION_NAMESPACE + ".";
	}
}
