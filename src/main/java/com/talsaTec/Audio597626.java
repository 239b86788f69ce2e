/*
 * Runs one audio playlist screen. It binds a player service and a cache service, asks a playlist
 * manager service to load or expand the playlist, and mirrors playback in the controls, the seek
 * bar and the list. Playlists arrive from the manager's broadcasts and pass through
 * adoptManagerPlaylist and mergeWithService into the playlist field, the list adapter and, when
 * both hold the same list, the player service. Shuffle and repeat are kept in shared preferences
 * and copied onto each playlist the screen adopts. Track info runs in steps: the context menu
 * stores trackInfoItem and opens the progress dialog, whose preparation starts the lookup, and the
 * answer fills the trackInfo fields that the info dialog shows and onSaveInstanceState keeps.
 * Setting a track as a sound asks for write-settings access, then the storage permission, and
 * keeps the request in pendingSoundType and pendingTrackIndex between steps.
 */
package com.talsaTec;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaTec.AudioService.PlaybackState;
import com.talsaTec.Playlist.AdvanceReason;
import com.talsaTec.Playlist.PlaylistExpander;
import com.talsaTec.Playlist.PlaylistSource;
import com.talsaTec.Playlist.RepeatMode;
import com.talsaTec.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Implements the click, item-click and context-menu listeners itself, so the control buttons, the
 * list adapter and the context menus all call back into this activity.
 */
public class Audio597626 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Set as the id of every playlist that expandPlaylist builds for this screen.
	 */
	private static final String PLAYLIST_ID = "Audio597626/playlist_2";
	/**
	 * Sent to the manager with load, save and expand requests alike, so a list saved by one
	 * request is found by the next load.
	 */
	private static final String PLAYLIST_FILE = "Audio597626_playlist.json";
	private static final String MANAGER = "com.talsaTec.Audio597626.PlaylistManager.";
	/**
	 * Prefix of every extra key sent to the manager, and of the STATUS extra read from its error
	 * broadcast.
	 */
	private static final String MANAGER_EXTRA = "com.talsaTec.PlaylistManager.extra.";

	// Request codes of the permission steps
	private static final int REQUEST_STORAGE = 1;
	/**
	 * Request code of the system write-settings screen; onActivityResult acts only on this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialogs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for showDialog and removeDialog: 2 is the info dialog, 3 the indeterminate progress
	 * dialog whose onPrepareDialog starts the lookup.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** A lookup with no answer in time ends with a toast. */
	private static final long TRACK_INFO_TIMEOUT_MS = 15000;

	/**
	 * Shared by all instances of the screen; isParentReachable asks it with the key "material".
	 */
	private static final ParentReachability reachability = new ParentReachability();

	/**
	 * Used only to pick the app name in the fallback share message.
	 */
	private int accentColor;
	/**
	 * Colours of enabled and disabled controls; applyToolbarColors replaces both when the theme
	 * names a toolbar theme, and the shuffle and repeat buttons use inactiveColor when off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Set in onCreateOptionsMenu; it stays null until the menu exists, which is why
	 * startRefreshIndicator may only record startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * Null until the manager's first answer is adopted; every control, menu and context-menu
	 * action checks for that.
	 */
	private Playlist playlist;

	// The sound being set (a RingtoneManager type) and its track, kept across the permission steps
	private int pendingSoundType = -1;
	/**
	 * -1 in both means no sound request is waiting; onActivityResult checks pendingSoundType for
	 * that.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Set when the player service connects and cleared on disconnect and in onDestroy; most code
	 * checks it for null or goes through isCurrentPlaylistPlaying.
	 */
	private AudioService audioService;
	// True once the services are asked to bind, until they are unbound
	private boolean serviceBound;

	/**
	 * Local broadcasts only: both receivers are registered through it in onStart and removed in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created while the activity is built on the main thread, so the time-out, the fallback and
	 * the posted info results run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Track info, kept across a restart of the screen
	private View trackInfoView;
	/**
	 * True while the info dialog is, or is about to be, on screen; it is set before showDialog,
	 * cleared on dismiss, and onPrepareDialog fills the dialog only when it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState and applied again once the
	 * text is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The stream whose status page failed last; it is not asked again
	volatile String lastBadHtml;
	/**
	 * The running lookup, cancelled by the progress dialog's cancel and in onDestroy;
	 * cancelGetTrackInfoTimeOut sets it to null when an answer arrives.
	 */
	AsyncLoader trackInfoTask;
	/**
	 * Set from the context menu before the progress dialog opens and saved as a Parcelable, so a
	 * restarted screen runs the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Final and built once, so removeCallbacks in cancelGetTrackInfoTimeOut matches the same
	 * instance that postDelayed queued.
	 */
	private final Runnable getTrackInfoTimeOut = new Audio597626_TrackInfoFailedRunnable(this);
	/**
	 * The posted title-and-description fallback, kept so cancelShowTrackInfo can remove it; null
	 * when none is pending.
	 */
	private Runnable showTrackInfo;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up again in each refreshPlaybackUi; the progress updater checks it for null because
	 * it is unset until the first call.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Last text put in the title line; the receivers compare it with the "no track" string to
	 * decide whether to blank it.
	 */
	private String statusText;
	/**
	 * Created on the first showToast and reused, so a new message replaces the text of the one
	 * showing.
	 */
	private Toast toast;
	/**
	 * Flips on every blink tick and decides whether the next tick shows or hides the elapsed time.
	 */
	private boolean blinkVisible;

	/** Takes the playlist that the manager loaded or expanded, or asks it to expand one. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded list is adopted without touching the refresh spinner; the spinner is
			// started for expansions, so only the expanded and error branches stop it.
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
				adoptManagerPlaylist();
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No usable saved playlist: build it anew from the track arrays
				expandPlaylist();
			} else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				adoptManagerPlaylist();
				stopRefreshIndicator();
			} else if ((MANAGER + "broadcast.ERROR").equals(action)) {
				// Only failed or cancelled expansions stop the spinner; any other error status
				// leaves the spinner and the playlist as they are.
				String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)
						|| PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
					stopRefreshIndicator();
				}
			}
		}
	}

	/**
	 * Bound together with the player service in onStart and unbound with it in onStop.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The app's cache file is selected, and this screen's cache merged into it
			AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio597626_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Binding happens in onStart, so this runs after every return to the screen and refreshes the
	 * controls each time.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		// Adopts the service's playlist when it is this one, otherwise hands ours to an idle service.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Before any playlist is adopted there is nothing to hand over; adoptManagerPlaylist
			// gives the list to the service later through mergeWithService.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist or an empty one counts as idle and takes ours, with
				// start position 0 and resume turned off.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSameAs(serviceList)) {
					// The screen takes the service's object, so the list rows and the controls
					// follow the service's copy; when another playlist plays, nothing is changed.
					playlist = serviceList;
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(serviceList);
				}
			}
			refreshPlaybackUi();
			// A paused playback of this playlist starts the blinking time again after
			// reconnecting.
			if (isCurrentPlaylistPlaying() && audioService.isPaused()) {
				blinker.start();
			}
			updateShuffleButton(getEffectiveShuffleMode());
			updateRepeatButton(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// With the service gone, isCurrentPlaylistPlaying is false and the controls stop
			// talking to it.
			audioService = null;
		}
	};

	// Updates the elapsed time once a second while playing
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Guards both the time after onDestroy clears the service and the time before
			// refreshPlaybackUi finds the seek bar.
			if (audioService != null && seekBar != null) {
				int ms = audioService.getCurrentPosition();
				seekBar.setProgress(Math.max(ms, 0));
				// A position of -1 shows "0:00", and Math.max puts the bar at 0 for it.
				setCurrentTime(ms != -1 ? TimeFormatter.format(ms) : "0:00");
				// Reposts itself only while playing, so a pause or stop ends the loop;
				// refreshPlaybackUi starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Blinks the elapsed time while paused
	private final Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// setCurrentTime looks the view up lazily, so a tick before the first time update does
			// nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio597626_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers both receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio597626_activity_title);
		accentColor = AppColors.getDefaultAccent(this);

		// Inflate music controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID the inflated controls keep the root id of their own layout instead of taking
		// a new one.
		controlsStub.setLayoutResource(R.layout.music_controls);
		controlsStub.setInflatedId(View.NO_ID);
		controlsStub.inflate();
		// All six controls route to onClick, which tells them apart by view id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}
		((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags seek, and only while the service plays this playlist; progress
				// uses the units of getDuration and getCurrentPosition, which set the bar's max
				// and position.
				if (fromUser && isCurrentPlaylistPlaying()) {
					audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the screen restarts with the info dialog open or a lookup running.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastMetadataError");
			// An item means the lookup was running; the progress dialog starts it again
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = showingTrackInfo || trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// 0 when no offset was saved, which happens when the info dialog was closed at save
			// time.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// The playlist comes from the manager: the saved one while it is a day old at most (of any
		// age when track info is restored), else expanded anew. A running request answers alone.
		if (!Audio597626_PlaylistManager.isLoadingOrExpanding(this)) {
			// DAY_IN_MILLIS is 86,400,000 ms; a restored info dialog passes 0 instead, so the list
			// it refers to is loaded rather than rebuilt.
			loadPlaylistIfStale(restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
		} else if (Audio597626_PlaylistManager.isExpanding(this)) {
			// A running expansion answers with its own broadcast, so only the spinner is restored
			// here.
			startRefreshIndicator();
		}

		// Let the volume keys control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Runs after the controls are inflated, since it tints the buttons and texts they contain.
		applyToolbarColors();
	}

	/** The controls take the text colours of the toolbar theme, when one is set. */
	private void applyToolbarColors() {
		int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		// A result of 0 means the theme names no toolbar theme, and both default colours stay.
		if (toolbarTheme != 0) {
			activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
		}
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			((TextView) findViewById(id)).setTextColor(activeColor);
		}
		// The shuffle and repeat buttons are tinted again because the colours may have just
		// changed.
		updateShuffleButton(getEffectiveShuffleMode());
		updateRepeatButton(getEffectiveRepeatMode());
	}

	@Override
	public void onStart() {
		super.onStart();
		// serviceBound keeps a second onStart from binding twice; onStop resets it when it
		// unbinds.
		if (!serviceBound) {
			serviceBound = true;
			Intent intent = new Intent("com.talsaTec.audio.action.START", null, this, AudioService.class);
			// The player type setting goes to the service as its enum ordinal.
			intent.putExtra("com.talsaTec.extra.PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal());
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created on each start and dropped in onStop, so null means none is
		// registered.
		if (audioServiceReceiver == null) {
			audioServiceReceiver = register(new AudioServiceReceiver(), "com.talsaTec.broadcast.STATE_CHANGED",
					"com.talsaTec.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.talsaTec.broadcast.POSITION_CHANGED",
					"com.talsaTec.broadcast.ERROR");
		}
		if (playlistManagerReceiver == null) {
			playlistManagerReceiver = register(new PlaylistManagerReceiver(), MANAGER + "broadcast.PLAYLIST_LOADED",
					MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.ERROR");
		}
		// Called even before the service connects; with no service it shows the stopped state.
		refreshPlaybackUi();
	}

	/**
	 * Puts every action and the default category in one filter and returns the receiver so the
	 * caller can keep it for unregistering.
	 */
	private <T extends BroadcastReceiver> T register(T receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);
		return receiver;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on the screen: a finished expansion is run again, a saved list reloaded when stale
		AdHelper.refresh();
		PlaylistStatus status = Audio597626_PlaylistManager.readStatus(this);
		// Any other status leaves the current playlist as it is.
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position across a rotation and across leaving the screen.
		saveListPosition();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// No save is sent while the manager is saving or expanding, since expansions from this
		// screen ask the manager to save afterwards anyway.
		if (playlist != null && !Audio597626_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Both services are unbound together, matching the paired binds in onStart.
		if (serviceBound) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		stopRefreshIndicator();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// No time-out, fallback or blink runs on a closed screen
		handler.removeCallbacksAndMessages(null);
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is present only while a lookup runs; onCreate reads it back and the progress
		// dialog starts the lookup again.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastMetadataError", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live view only while the dialog shows; otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	/*
	 * The playlist and its manager
	 */

	/** Asks the manager to expand the track arrays into this screen's playlist and save it. */
	private void expandPlaylist() {
		// The playlist template is built with the current preference modes and handed to the
		// manager through a static, before the intent that starts the expansion is sent.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager reads the playlist from this static rather than from the intent.
		Audio597626_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio597626_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio597626_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio597626_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio597626_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio597626_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// With this flag the manager saves the result to PLAYLIST_FILE, so a later load or
		// onRestart can reuse it.
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/** The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		// Only the file name and the maximum age are sent; the manager's broadcast says whether a
		// list was loaded.
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio597626_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio597626_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// The list reaches the manager through its static current playlist, set before the save
		// request starts.
		Audio597626_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void adoptManagerPlaylist() {
		Playlist loaded = Audio597626_PlaylistManager.getCurrentPlaylist();
		// Nothing is adopted when the manager holds no playlist.
		if (loaded == null) {
			return;
		}
		// The stored modes are replaced by the preferences, so the toggles win over whatever was
		// saved with the list.
		loaded.repeatMode = getEffectiveRepeatMode();
		loaded.shuffleMode = getEffectiveShuffleMode();
		// Merging first lets the service's current track and state be copied onto the new object
		// before the screen uses it.
		mergeWithService(loaded);
		playlist = loaded;
		refreshPlaylistAdapter();
		updateShuffleButton(loaded.shuffleMode);
		updateRepeatButton(loaded.repeatMode);
		refreshPlaybackUi();
		// A paused playback of this playlist shows as blinking time once the list is adopted.
		if (isCurrentPlaylistPlaying() && audioService.isPaused()) {
			blinker.start();
		}
	}

	/** Carries the service's track and state over when it plays this playlist; leaves another one playing. */
	private void mergeWithService(Playlist newPlaylist) {
		// With no service yet, playerConnection hands the list over when it connects.
		if (audioService == null) {
			return;
		}
		Playlist serviceList = audioService.getPlaylist();
		// An idle service, with no list or an empty one, skips the copying and just takes the new
		// list.
		if (serviceList != null && serviceList.size() != 0) {
			// Another playlist is playing; it is left alone and the new list is not given to the
			// service.
			if (!serviceList.isSameAs(newPlaylist)) {
				return;
			}
			AudioItem current = audioService.getCurrentItem();
			if (current != null) {
				// The current track is found by identity first, then by uri, for a new list that
				// holds new objects for the same tracks.
				int index = newPlaylist.indexOf(current);
				newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOfUri(current.uri));
			}
			// The playback state travels with the list so the service keeps its state on the new
			// object.
			newPlaylist.state = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	private void refreshPlaylistAdapter() {
		// The adapter is built once with this activity as context and both listeners; later
		// playlists only replace its data.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597626));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
		restoreListPosition();
	}

	private void restoreListPosition() {
		// listIndex lives in this activity's private preferences; 0 when none was saved.
		layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
	}

	private void saveListPosition() {
		// NO_POSITION, when no row is fully visible, is saved as 0.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		getPreferences(Context.MODE_PRIVATE).edit()
				.putInt("listIndex", position != RecyclerView.NO_POSITION ? position : 0)
				.commit();
	}

	private boolean isCurrentPlaylistPlaying() {
		// The screen counts as playing only when the service's playlist is the same as ours;
		// controls that talk to the service check this.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(int position) {
		playTrack(position);
	}

	// Plays the given track of the playlist from its start
	private void playTrack(int trackIndex) {
		// An index outside the playlist, or no service or list yet, is ignored.
		if (playlist == null || audioService == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The index is set on the list before it is handed over and is sent again as TRACK_INDEX.
		playlist.setCurrentIndex(trackIndex);
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setResumePlayback(false);
		// The play action string comes from the service itself, and the service is started with it
		// as a command.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra("com.talsaTec.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		refreshPlaybackUi();
	}

	/*
	 * Shuffle and repeat, kept in preferences
	 */

	private SharedPreferences getPrefs() {
		// A named file, unlike getPreferences used for the list position, which belongs to this
		// activity alone.
		return getSharedPreferences("com.talsaTec.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service is told only while it plays this playlist; our copy and the preference
		// change in any case.
		if (isCurrentPlaylistPlaying()) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatButton(repeatMode);
		// commit writes at once, so the getters below read the new mode right after.
		getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(message);
	}

	/** Shuffles our list, and the service's copy of it when that is another object in another order. */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Our list is shuffled again on every switch to SHUFFLE, also when the menu picks
			// SHUFFLE while it is already on.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = isCurrentPlaylistPlaying() ? audioService.getPlaylist() : null;
		// When the service shares our object it was handled above, so it is skipped here.
		if (serviceList != null && serviceList != playlist) {
			serviceList.shuffleMode = shuffleMode;
			// The service's copy is shuffled only when its order differs from ours, so two lists
			// already in the same order keep it.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleButton(shuffleMode);
		getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		showToast(message);
	}

	private RepeatMode getEffectiveRepeatMode() {
		// Without a stored value repeat defaults to OFF; shuffle below defaults to SEQUENTIAL.
		return RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	private ShuffleMode getEffectiveShuffleMode() {
		return ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
	}

	private void updateShuffleButton(ShuffleMode shuffleMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_shuffle);
		button.setImageResource(R.drawable.ic_shuffle_black_24dp);
		button.setColorFilter(shuffleMode == ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatButton(RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		// ONE_TRACK swaps the icon and OFF dims it, so ONE_TRACK and ALL_TRACKS both show in
		// activeColor.
		button.setImageResource(repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		button.setColorFilter(repeatMode == RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
	}

	/** One toast is reused, so quick toggles replace its text. */
	private void showToast(String message) {
		// The menu passes null here and so shows no toast; only the control buttons pass a
		// message.
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(message);
		toast.show();
	}

	/*
	 * Options menu
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		menu.findItem(R.id.share).setIcon(R.drawable.ic_share_black_24dp);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A spinner asked for before the menu existed starts now.
		if (startProgressWhenReady) {
			startRefreshIndicator();
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from the stored preferences each time the menu opens.
		SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
		shuffleMenu.findItem(getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL
				? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
		SubMenu repeatMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
		switch (getEffectiveRepeatMode()) {
		case ONE_TRACK:
			repeatMenu.findItem(R.id.repeat_mode_single).setChecked(true);
			break;
		case ALL_TRACKS:
			repeatMenu.findItem(R.id.repeat_mode_all).setChecked(true);
			break;
		default:
			repeatMenu.findItem(R.id.repeat_mode_off).setChecked(true);
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This screen answers goto_current_track with a toast only.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
			}
			return true;
		case R.id.refresh:
			// The position is saved first, because adopting the expanded list restores it from
			// preferences.
			saveListPosition();
			expandPlaylist();
			return true;
		case R.id.shuffle_mode_off:
			// Menu choices pass no message, so no toast appears.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			return true;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			return true;
		case R.id.repeat_mode_off:
			setRepeatMode(RepeatMode.OFF, null);
			return true;
		case R.id.repeat_mode_single:
			setRepeatMode(RepeatMode.ONE_TRACK, null);
			return true;
		case R.id.repeat_mode_all:
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
			return true;
		case R.id.share:
			share(getShareMessage());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** What the service plays from its start, else this playlist's current track, else the app. */
	private String getShareMessage() {
		String message = "";
		// While the service has a prepared track, its now-playing text is used unless it is the
		// "no track" string.
		if (audioService != null && audioService.isPrepared()) {
			String streamTitle = audioService.getNowPlayingText();
			if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, streamTitle);
			}
			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.hasWebUri()) {
				// For example, now-playing "Song" with web uri "u" gives listening_to("Song") + "
				// u"; with no usable text the uri stands alone.
				message += (message.length() > 0 ? " " : "") + current.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = formatTrackDescription(playlist.getCurrentItem());
		}
		// An empty message falls back to listening to the app's name.
		return message.length() > 0 ? message : getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
	}

	/** "Listening to Title (artist, album, year) uri", from the parts that are there. */
	private String formatTrackDescription(AudioItem track) {
		String text = "";
		// For example, title "T", artist "A", no album and year "Y" give "T (A, Y)", with the uri
		// appended when it is a web uri.
		if (track.title != null && track.title.length() > 0) {
			StringBuilder details = new StringBuilder();
			for (String part : new String[] { track.artist, track.album, track.year }) {
				if (part != null && part.length() > 0) {
					details.append(details.length() > 0 ? ", " : "").append(part);
				}
			}
			text = details.length() > 0 ? track.title + " (" + details + ")" : track.title;
			if (track.hasWebUri()) {
				text += " " + track.uri;
			}
		} else if (track.uri != null) {
			text = track.uri;
		}
		// With neither title nor uri, listening_to is formatted with an empty text.
		return getString(R.string.listening_to, text);
	}

	private void share(String message) {
		// Plain text through ACTION_SEND, for any app that accepts it.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(intent);
	}

	/*
	 * Context menu of a track: the group is the action, the item id the track's index
	 */

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		// Each entry's item id carries the track index, which onContextItemSelected reads back to
		// find the track.
		AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
		if (track == null) {
			return;
		}
		menu.setHeaderTitle(track.title);
		// Group ids mark the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		// Ringtone is offered only on a device that isPhoneCapable accepts.
		if (isPhoneCapable()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An index the playlist no longer has goes to the base class.
		AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
		if (track == null) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
		case 2:
		case 3:
			// Groups 1 to 3 index the array at group - 1; group 2 gives TYPE_NOTIFICATION.
			setAsSound(new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
					RingtoneManager.TYPE_ALARM }[item.getGroupId() - 1], item.getItemId());
			return true;
		case 4:
			share(formatTrackDescription(track));
			return true;
		case 6:
			// The item is stored before showDialog so the lookup started in onPrepareDialog finds
			// it.
			trackInfoItem = track;
			showDialog(DIALOG_GETTING_TRACK_INFO);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/*
	 * Setting a track as ringtone, notification or alarm sound: write-settings access first, then
	 * the storage permission, then SetRingtoneService
	 */

	private void setAsSound(int soundType, int trackIndex) {
		// The request is kept in fields because each permission step returns through a separate
		// callback.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		// Write-settings access comes first; OK in the dialog opens the system settings screen for
		// it.
		if (!canWriteSettings()) {
			showPermissionDialog(R.string.write_settings_permission_request, true);
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			setTrackAsSound(trackIndex, soundType);
			// Cleared right after, as no step is left pending.
			clearPendingSound();
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// With a rationale due, the user sees a message first and OK then asks for the
			// permission.
			showPermissionDialog(R.string.file_save_permission_request, false);
		} else {
			requestStoragePermission();
		}
	}

	private void requestStoragePermission() {
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
	}

	private void clearPendingSound() {
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(int message, boolean writeSettings) {
		// One listener serves both buttons and cancel; writeSettings decides which step OK starts.
		PermissionStep step = new PermissionStep(writeSettings);
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, step)
				.setNegativeButton(android.R.string.cancel, step)
				.setOnCancelListener(step)
				.create().show();
	}

	/** OK takes the next permission step; cancel drops the pending sound. */
	private final class PermissionStep implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		private final boolean writeSettings;

		PermissionStep(boolean writeSettings) {
			this.writeSettings = writeSettings;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any button other than OK drops the request.
			if (which != DialogInterface.BUTTON_POSITIVE) {
				clearPendingSound();
			} else if (writeSettings) {
				// The package: uri opens the write-settings page of this app.
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
						Uri.parse("package:" + getPackageName())), REQUEST_WRITE_SETTINGS);
			} else {
				requestStoragePermission();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			clearPendingSound();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// The result code is not read; access is checked again, and a waiting request goes
			// back through setAsSound to reach the storage step.
			if (canWriteSettings() && pendingSoundType != -1) {
				setAsSound(pendingSoundType, pendingTrackIndex);
			} else {
				clearPendingSound();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes belong to the base class.
		if (requestCode != REQUEST_STORAGE) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result array counts as denied; the request is cleared either way.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setTrackAsSound(pendingTrackIndex, pendingSoundType);
		}
		clearPendingSound();
	}

	private boolean canWriteSettings() {
		// Before Android M no separate write-settings grant is checked.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE rules the
		// device out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackAsSound(int trackIndex, int soundType) {
		AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
		String error = null;
		// Checks run in order and the first failure gives the toast: storage, then track, then
		// live stream, then ringtone without phone.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
		} else if (track == null) {
			error = getString(R.string.error_could_not_get_selected_item);
		} else if (track.type.isLiveStream()) {
			error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
		} else if (soundType == RingtoneManager.TYPE_RINGTONE && !isPhoneCapable()) {
			error = getString(R.string.unable_to_set_ringtone_on_wifi);
		}
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}
		// The service gets the track, the playlist's folder and the RingtoneManager type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.talsaTec.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.talsaTec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.talsaTec.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		// Any type other than ringtone or notification is named alarm sound.
		default:
			return getString(R.string.alarm_sound);
		}
	}

	/*
	 * Track info: the progress dialog starts the lookup, whose answers come through
	 * the Audio597626_ track-info callbacks
	 */

	/** Shows a live stream's track info, with its status page when there is one, on the UI thread. */
	static void loadTrackInfo(final Audio597626 activity, final AudioItem item, final ShoutcastInfo info) {
		// Clears the lookup state and removes the time-out before posting, so the time-out cannot
		// run while the post waits in the queue.
		cancelGetTrackInfoTimeOut(activity);
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
				String newLine = System.getProperty("line.separator");
				activity.trackInfoTitle = item.title;
				// Cleared first, so a missing or empty info leaves the shoutcast section hidden.
				activity.trackInfoShoutcast = "";
				// ShoutcastInfo.empty() stands for no status page
				if (info != null && info != ShoutcastInfo.empty()) {
					if (info.getSongTitle().length() > 0) {
						// For example, title "Radio" and song "S" give "Radio", an empty line,
						// then "S".
						activity.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
					}
					// A status of 0 reads as offline and any other value as online; each figure
					// follows on its own line.
					activity.trackInfoShoutcast = activity.getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newLine + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ newLine + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ newLine + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
							+ newLine + activity.getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Streams carry no tags here, so artist, album and year are cleared rather than
				// kept from an earlier track.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoDescription = item.description;
				resetTrackInfoScroll(activity);
				activity.showingTrackInfo = true;
				activity.showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/** The lookup is over: its task and item are dropped and its time-out removed. */
	static void cancelGetTrackInfoTimeOut(Audio597626 activity) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		// Removal goes by the same runnable instance that startTrackInfoLookup posted.
		activity.handler.removeCallbacks(activity.getTrackInfoTimeOut);
	}

	/** New track info opens at the top of the info dialog. */
	static void resetTrackInfoScroll(Audio597626 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** A posted fallback that shows only title and description is not needed any more. */
	static void cancelShowTrackInfo(Audio597626 activity) {
		// Null means no fallback is pending, and the field is cleared so a second call does
		// nothing.
		if (activity.showTrackInfo != null) {
			activity.handler.removeCallbacks(activity.showTrackInfo);
			activity.showTrackInfo = null;
		}
	}

	/** Looks up trackInfoItem: a stream's status page, an asset's or a file's tags. */
	private void startTrackInfoLookup() {
		final AudioItem track = trackInfoItem;
		if (track == null) {
			// The lookup ended while the screen restarted
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			return;
		}
		// The time-out is armed before any branch; loadTrackInfo and the asset error branch remove
		// it through cancelGetTrackInfoTimeOut.
		handler.postDelayed(getTrackInfoTimeOut, TRACK_INFO_TIMEOUT_MS);
		if (track.type.isLiveStream()) {
			// lastBadHtml is compared by string equality with the stream's uri.
			if (track.uri.equals(lastBadHtml)) {
				// Its status page failed before: the track is shown without it
				loadTrackInfo(this, track, ShoutcastInfo.empty());
			} else {
				RemoteMetadataTask task = new RemoteMetadataTask(new Audio597626_TrackLoadCallback(this, track));
				// Kept so the progress dialog's cancel and onDestroy can cancel it.
				trackInfoTask = task;
				task.execute(track.uri);
			}
		} else if (track.isAsset()) {
			try {
				// A restored lookup can come before the playlist is in again
				String folder = playlist != null ? playlist.folder : null;
				// A folder gives "folder/uri", for example "music/a.mp3"; with a null or empty
				// folder the uri alone is opened.
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + track.uri : track.uri);
				AssetInfoTask task = new AssetInfoTask(new Audio597626_TrackInfoCallback(this, track));
				trackInfoTask = task;
				task.execute(afd);
			} catch (IOException e) {
				// An unreadable asset shows its title and description only
				cancelGetTrackInfoTimeOut(this);
				showTrackInfo = new Audio597626_ShowTrackInfoRunnable(this, track);
				handler.post(showTrackInfo);
			}
		} else {
			// Anything that is neither a live stream nor an asset is read as a file by its uri.
			FileMetadataTask task = new FileMetadataTask(new Audio597626_TrackInfoCallback(this, track));
			trackInfoTask = task;
			task.execute(track.uri);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text and
			// scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Cleared on dismiss so a later restart does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate, since the lookup reports no progress until its answer.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling abandons the lookup
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					cancelGetTrackInfoTimeOut(Audio597626.this);
					// A pending fallback is removed as well, so no info dialog opens after the
					// cancel.
					cancelShowTrackInfo(Audio597626.this);
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_GETTING_TRACK_INFO) {
			// onPrepareDialog runs on each showDialog of the progress dialog, so every showing
			// starts a lookup.
			startTrackInfoLookup();
		} else if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle : getString(R.string.track_has_no_title));
			// Sections with a null or empty value are hidden; the title instead falls back to
			// track_has_no_title.
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posted, so that it scrolls once the new text is laid out
			scrollView.post(new Runnable() {
				@Override
				public final void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	/** A section of the info dialog shows only with a value. */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
		// Heading, divider line and text share one visibility, so an empty field leaves no gap.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	/*
	 * Music controls
	 */

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null && playlist != null) {
				// A paused track goes on; with no current track the first one plays
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
				// The list's current index is sent as the track to play, so a track marked with
				// prev or next plays first.
				intent.putExtra("com.talsaTec.extra.TRACK_INDEX", playlist.getCurrentIndex());
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// The service steps through the playlist it plays; otherwise only the marked track moves
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
						null, this, AudioService.class));
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(AdvanceReason.MANUAL);
				}
				// The rows are redrawn so the moved mark shows.
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap goes from OFF to ONE_TRACK to ALL_TRACKS and back to OFF
			switch (getEffectiveRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/** Before the options menu exists the spinner is only remembered. */
	private void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			// The refresh item's action view serves as the spinner.
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		// Cleared even without a menu, so a later menu creation does not start the spinner.
		startProgressWhenReady = false;
	}

	/** Shows the service's track, times and buttons while it plays this playlist, else "No track". */
	private void refreshPlaybackUi() {
		// Looked up on each call, as this can run before any other code sets the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			// Reset first, so a track that is not yet prepared shows at 0.
			seekBar.setProgress(0);
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				int position = audioService.getCurrentPosition();
				// A duration of -1 gives a max of 0.
				seekBar.setMax(Math.max(duration, 0));
				seekBar.setProgress(Math.max(position, 0));
				setStatusText(audioService.getNowPlayingText());
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				// Any queued update is removed before reposting, so only one update loop runs.
				seekBar.removeCallbacks(progressUpdater);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setStatusText(getString(R.string.no_track));
			stopTimeBlink();
			// The adapter does not exist until the first playlist is adopted.
			if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/** The pause button shows while the service plays this playlist, else the play button. */
	private void updatePlayPauseButtons(boolean playing) {
		// Also checks the playlist, so playback of another list still shows the play button here.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void setTotalTime(String totalTime) {
		((TextView) findViewById(R.id.time_total)).setText(totalTime);
	}

	private void setCurrentTime(String currentTime) {
		// Looked up once and cached; the blinker hides and shows this same view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		currentTimeView.setText(currentTime);
	}

	private void setStatusText(String newStatus) {
		statusText = newStatus;
		((TextView) findViewById(R.id.track_title)).setText(newStatus);
	}

	/** Stops the blinking and leaves the elapsed time visible. */
	private void stopTimeBlink() {
		blinker.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Follows AudioService while it plays this playlist. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts while the service plays another playlist are ignored.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			String action = intent.getAction();
			if ("com.talsaTec.broadcast.STATE_CHANGED".equals(action)) {
				// The state name in the extra is turned back into a PlaybackState; each of the
				// four cases updates part of the controls.
				switch (PlaybackState.valueOf(intent.getStringExtra("com.talsaTec.extra.STATE"))) {
				case Playing:
					refreshPlaybackUi();
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// The time stays where it is and blinks until playback resumes or stops.
					blinker.start();
					break;
				case Stopped:
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// A stop blanks the title unless it shows "No track"
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;
				case Preparing:
					setStatusText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				}
				// The rows are redrawn after every state change.
				recyclerView.getAdapter().notifyDataSetChanged();
			} else if ("com.talsaTec.broadcast.POSITION_CHANGED".equals(action)) {
				// 0 when the extra is missing.
				int progress = intent.getIntExtra("com.talsaTec.extra.SEEK_POSITION", 0);
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			} else if ("com.talsaTec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.talsaTec.extra.NOW_PLAYING_TEXT");
				// Empty text shows "No track"; while stopped the title stays blank
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setStatusText(text);
			} else if ("com.talsaTec.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.talsaTec.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}
}
