/*
 * Shows one audio playlist with play, pause, previous, next, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService while AudioCacheService handles downloads. The
 * playlist is either built at once from resource arrays or, when expandable, obtained from
 * Audio597625_PlaylistManager, whose local broadcasts swap in the new list and merge it with the
 * service's. Service state arrives through AudioServiceReceiver broadcasts and a once-a-second
 * poll, both used only while the service holds this same playlist. Track context menus set a track
 * as a sound after permission checks, share it, manage its cache entry or look up its info under a
 * time-out.
 */
package com.talsaTec;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaTec.AudioService.PlaybackState;
import com.talsaTec.CacheItem.CacheState;
import com.talsaTec.Playlist.AdvanceReason;
import com.talsaTec.Playlist.PlaylistExpander;
import com.talsaTec.Playlist.PlaylistSource;
import com.talsaTec.Playlist.RepeatMode;
import com.talsaTec.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Binds to the services in onStart and lets go of them in onStop. onCreate builds or requests the
 * playlist, and any launch-time autoplay is settled by refreshPlaylistAdapter or the service
 * connection, whichever runs once both the playlist and the service exist.
 */
public class Audio597625 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/*
	 * Activity state
	 */

	int accentColor = Color.WHITE;
	/**
	 * Background of the music controls, set only when the toolbar reports a swatch other than
	 * Color.WHITE.
	 */
	private int swatchColor;

	/**
	 * Stays null until onCreateOptionsMenu runs, and is null whenever the refresh action was
	 * removed; startRefreshIndicator and stopRefreshIndicator check for that.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set only for expandable playlists, which get a refresh action in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * The list shown on screen; after the service connects it may be the very object the service
	 * plays, see playerConnection.
	 */
	private Playlist playlist;
	/**
	 * Result of Playlist.isExpandable on the track resource arrays; decides between building the
	 * list at once and going through Audio597625_PlaylistManager, and whether onStop saves the
	 * list.
	 */
	private boolean playlistExpandable;

	// Track requested by the launch intent; played once the service and the playlist are ready
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;

	// Request code of the pending sound setting (1 ringtone, 2 notification sound,
	// 3 alarm sound) and the track it applies to
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True while AudioCacheService is connected through cacheConnection.
	 */
	private boolean cacheBound;

	/**
	 * Registered for the two SetRingtoneService result actions in onStart and unregistered in
	 * onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talsaTec.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.talsaTec.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, so manager broadcasts sent while the
	 * activity is stopped are not seen here; onRestart reads the manager's saved status to catch
	 * up.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles the answers of Audio597625_PlaylistManager to the LOAD and EXPAND requests sent by
	 * loadPlaylistIfStale and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talsaTec.Audio597625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist or holds this one, and only then is the new list handed to the service
				// below.
				boolean wasAttachedToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Merge playlists
				RepeatMode repeatMode = getEffectiveRepeatMode();
				// Both modes are read before the swap because the getEffective methods can fall
				// back on the current playlist's own modes; copying them keeps the user's choices
				// on the loaded list.
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio597625_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list replaces ours, then mergeWithService carries over the
					// service's current track and state before the adapter and mode buttons are
					// refreshed.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleButton(getEffectiveShuffleMode());
					updateRepeatButton(getEffectiveRepeatMode());
					savePlaylist();
					// Hands the same object to the service so both share it, with startPosition
					// reset to 0.
					if (wasAttachedToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// Blink the elapsed time while playback is paused
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.talsaTec.Audio597625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// On PLAYLIST_NOT_LOADED the list is expanded from the resource arrays instead,
				// and that request is answered with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.talsaTec.Audio597625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as for PLAYLIST_LOADED, except that nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding, and the refresh
				// indicator that expandPlaylist started is stopped afterwards.
				boolean wasAttachedToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Merge playlists
				RepeatMode repeatMode = getEffectiveRepeatMode();
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio597625_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleButton(getEffectiveShuffleMode());
					updateRepeatButton(getEffectiveRepeatMode());
					if (wasAttachedToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshIndicator();
			} else if ("com.talsaTec.Audio597625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.talsaTec.Audio597625.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; valueOf throws
				// IllegalArgumentException for any other text, and only ERROR_EXPANDING changes
				// the screen, by stopping the refresh indicator.
				String playlistStatus = intent.getStringExtra("com.talsaTec.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshIndicator();
						break;
					}
				}
			}
		}
	}

	// Used to play, pause, or stop the currently selected audio stream
	private AudioService audioService;

	// Does the work of downloading and caching audio items.
	private AudioCacheService cacheService;

	// Determines whether the parent activities are reachable
	private static boolean enabled = true;
	/**
	 * One static instance used by every Audio597625, queried in isParentReachable.
	 */
	private static final ParentReachability reachability = new ParentReachability();

	private PendingLoader pendingLoad;
	/**
	 * Binds to AudioCacheService; on connect it calls selectFile with audio_cache.dat and then
	 * loadAndMerge with Audio597625_cache.dat, in that order, and on disconnect drops pendingLoad.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef leads to the service; any other
			// binder fails this cast.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio597625_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingLoad = null;
		}
	};

	// True if we asked to bind to AudioService
	private boolean serviceBound = false;

	// True if we're waiting for the connection callback after asking to bind to
	// AudioService
	private boolean serviceBindPending = false;

	/**
	 * Switches for the context menu entries; onCreateContextMenu adds an entry only when its
	 * switch is on, and onContextItemSelected skips the action of a disabled one.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action.
	 */
	private boolean shareOptionEnabled = true;

	/**
	 * Flipped by the blinker runnable on each tick, so the elapsed time alternates between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here, such as the info
	 * time-out and info results, run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;

	// Displays information about the currently selected item
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved while the dialog shows and applied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the track-info dialog, filled by loadTrackInfo and kept in the instance state; a
	 * null or empty text hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A stream URI for which no remote lookup is made; hasNewHtml compares against it, and it is
	 * kept in the instance state.
	 */
	volatile String lastBadHtml;

	// Retrieves information about the currently selected stream.
	AsyncLoader trackInfoTask;

	/**
	 * Track whose info is being looked up; it is set before dialog 3 opens, cleared when the
	 * lookup ends, and saved so onCreate can restore it.
	 */
	AudioItem trackInfoItem;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Background reconciliation of cache states; cancelled in onStop.
	 */
	private CacheStateTask cacheTask;

	// Updates elapsed time indicator while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Ends on its own once playback stops, because it reposts only while isPlaying; onStop
			// clears seekBar, which also ends it.
			if (audioService != null) {
				if (seekBar != null) {
					// getCurrentPosition gives -1 when there is no position, and the label then
					// reads 0:00.
					int ms = audioService.getCurrentPosition();
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTime(TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(ms);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) { // Let the handler call run me again in a
											// second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Set in onCreate; several methods call recyclerView.getAdapter() without a null check, so it
	 * has to exist before them.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Playback controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Tints for on and off looking controls; applyToolbarColors replaces both, and
	 * updateShuffleButton and updateRepeatButton pick one per mode.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Asks the static ParentReachability with the key material.
	 */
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
		return getString(R.string.Audio597625_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls, restores dialog and refresh state, then either builds the playlist at
	 * once or asks Audio597625_PlaylistManager for it; when the manager is already busy, no
	 * request is sent and only the refresh state is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio597625_activity_title);
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launch intent asked for no track. It is read on a fresh launch only,
			// so a recreated screen does not play it again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// Inflate music controls
		ViewStub editViewStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls live in a ViewStub that is inflated once; with setInflatedId(View.NO_ID)
		// the inflated root keeps the id from its own layout.
		if (editViewStub != null) {
			editViewStub.setLayoutResource(R.layout.music_controls);
			editViewStub.setInflatedId(View.NO_ID);
			View editView = editViewStub.inflate();
			if (editView == null) {
				editViewStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are looked up lazily, here and again in
		// updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The adapter is attached later, by refreshPlaylistAdapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Color.WHITE serves as the not-set value of accentColor.
		if (accentColor == Color.WHITE) {
			accentColor = AppColors.getDefaultAccent(this);
		}

		// restoringTrackInfo is true when the info dialog was showing or a lookup was running,
		// gettingTrackInfo only for the latter.
		boolean restoringTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restores the status line, so the title shows the last known text before the service
			// connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is already loading or expanding, no new request is sent and the
		// playlist is left to the manager's broadcast.
		boolean isExpanding = Audio597625_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio597625_track_types,
					R.array.Audio597625_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks for the saved list with a maximum age of one day on a normal start, and 0
				// when an info dialog or lookup is being restored. Example: a fresh launch passes
				// DateUtils.DAY_IN_MILLIS, 86400000 ms.
				loadPlaylistIfStale(!restoringTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable lists are built at once from the four resource arrays, with the
				// effective modes and this class as owner, then shown.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio597625/playlist_2";
				PlaylistExpander tracks = expander
						.addTracks(this,
								R.array.Audio597625_track_files,
								R.array.Audio597625_track_titles,
								R.array.Audio597625_track_descriptions,
								R.array.Audio597625_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getEffectiveShuffleMode();
				tracks.repeatMode = getEffectiveRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Expandability is recomputed only on a fresh launch; a recreated screen already
			// restored it from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio597625_track_types,
						R.array.Audio597625_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion, not a load, shows the refresh indicator.
			if (Audio597625_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		}

		// Let the volume keys control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Stored in displayRotation, which stays -1 when no display is available.
			displayRotation = display.getRotation();
		}
		// Color.WHITE makes the controls follow the toolbar theme until onToolbarSwatchReady
		// supplies a text color.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Derives activeColor from the accent, or from the toolbar theme's primary text color when the
	 * accent is Color.WHITE, and inactiveColor from the theme's secondary text color, then tints
	 * the controls: playback buttons, title and times in activeColor, shuffle and repeat in
	 * inactiveColor. When the theme attribute resolves to 0 the earlier activeColor stays.
	 */
	private void applyToolbarColors(int accent) {
		// Color.WHITE (-1) selects the text colors of the toolbar theme
		if (accent == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			activeColor = accent;
		}
		// Without a toolbar theme inactiveColor equals activeColor, so shuffle and repeat look the
		// same on and off.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
		}
		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// Color.WHITE means no swatch: the background is left alone but the text color is still
		// applied.
		if (swatch != Color.WHITE) {
			// Styled toolbar
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

    /**
     * Gives audio_event, the lower-cased type name followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Binds both services once per start, registers the three local receivers, then refreshes the
	 * controls from whatever service is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags guard against binding twice; serviceBindPending stays true after the
		// connection comes up and is cleared only in onStop, which unbinds both connections.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.talsaTec.audio.action.START", null, this, AudioService.class);
			// The PLAYER_TYPE extra is 0 here, whatever playerType was just read.
			intent.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// A null receiver field means it is not registered; onStop unregisters and nulls it, so
		// each start registers afresh.
		if (audioServiceReceiver == null) {
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.talsaTec.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talsaTec.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talsaTec.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talsaTec.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talsaTec.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaTec.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaTec.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaTec.Audio597625.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaTec.Audio597625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaTec.Audio597625.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaTec.Audio597625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaTec.Audio597625.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// On the first start the service is not connected yet, so this shows the no-track state;
		// onServiceConnected runs it again.
		refreshPlaybackUi();
	}

	/**
	 * Catches up on an expandable playlist after the activity was stopped and its receivers
	 * unregistered: an EXPANDED status leads to expandPlaylist, a SAVED status to a load with a
	 * one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio597625_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Saves the list position, playlist state and current track, then clears the
	 * configuration-change flag set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is not saved while the manager is still saving or expanding.
		if (playlistExpandable && !Audio597625_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling makes a running task's onPostExecute skip the list redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceBindPending, not serviceBound, decides the unbind, so a bind that has not
		// connected yet is still released.
		if (serviceBindPending) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = serviceBindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropped so setStatusText and refreshPlaybackUi look the views up again after the next
		// start; a null seekBar also stops progressUpdater from reposting.
		titleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	/**
	 * Cancels a running info lookup and drops the service reference; the bindings were already
	 * released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean configChanging;

	/**
	 * Marks a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state, including a running lookup's item so onCreate can restore it,
	 * together with the refresh and expandability flags and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog shows; otherwise the key
		// is left out and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager with a playlist built without tracks that carries id, modes and owner,
	 * then asks it to fill the list from the four resource arrays and save it to
	 * Audio597625_playlist.json afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.talsaTec.Audio597625.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio597625_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio597625/playlist_2";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio597625_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.talsaTec.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597625_track_files);
		intent.putExtra("com.talsaTec.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597625_track_titles);
		intent.putExtra("com.talsaTec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597625_track_descriptions);
		intent.putExtra("com.talsaTec.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597625_track_types);
		intent.putExtra("com.talsaTec.PlaylistManager.extra.FILENAME", "Audio597625_playlist.json");
		intent.putExtra("com.talsaTec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Stopped again by the PLAYLIST_EXPANDED or ERROR_EXPANDING handling, or in onStop.
		startRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved list
	 * position, then settles any pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio597625));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Autoplay needs both a playlist and a service; while either is missing the request stays
		// for the service connection. Example: AutoPlayTrack 3 with a stopped service plays track
		// 3 and resets autoPlayTrack to -1; with this playlist paused nothing plays, but the
		// request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * A negative position such as RecyclerView.NO_POSITION is ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
        Audio597625.getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

	// Starts playing the given track of the playlist
	private void playTrack(int trackIndex) {
		// The current index is set first, so the playlist handed to the service already points at
		// the track. The track comes from the adapter, so without one nothing plays; when the
		// service is not bound yet, the same start intent is used to bind.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ?
			(AudioItem) adapter.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talsaTec.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE, apart from the getPreferences file used for list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.talsaTec.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the button, stores its name
	 * under REPEAT_MODE with a synchronous commit, and shows the message only if it is non-empty;
	 * menu choices pass null to stay silent.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatButton(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Records the mode on the local list and shuffles it when switching on. The service's copy is
	 * shuffled separately only when its order differs from the local list, so when both refer to
	 * one object, already shuffled above, it is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				// Only shuffle the service's copy if playlist was null or is different
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleButton(playlistMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference wins; since getSavedRepeatMode returns OFF when nothing is stored, the
	 * playlist, service and OFF fallbacks here apply only if getPrefs returns null.
	 */
	private RepeatMode getEffectiveRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getEffectiveRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private ShuffleMode getEffectiveShuffleMode() {
		ShuffleMode playlistMode = getSavedShuffleMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String currentRepeatMode = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
			// name.
			RepeatMode repeatMode = RepeatMode.valueOf(currentRepeatMode);
			return repeatMode;
		}
		return null;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String currentPlaylistMode = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			ShuffleMode playlistMode = ShuffleMode.valueOf(currentPlaylistMode);
			return playlistMode;
		}
		return null;
	}

	/**
	 * Scrolls to the first fully visible row stored by savePlaybackState, or row 0 when none was
	 * stored.
	 */
	private void restoreListPosition() {
		// getPreferences is this activity's own file, separate from the
		// "com.talsaTec.AudioActivity" file used for the modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Writes the row position, with NO_POSITION turned into 0, and, when a playlist exists, its
	 * state name and current index, all in one commit; nothing is written before layoutManager
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar when enabled; the refresh action exists only when
	 * needRefreshAction is set, and a refresh asked for earlier starts once its menu item is
	 * known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareOptionEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshIndicator();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the effective modes each time the menu opens; an
	 * unlisted repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		{
			MenuItem shuffleModeGroup = menu.findItem(R.id.shuffle_mode);
			if (shuffleModeGroup != null) {
				SubMenu shuffleMenu = shuffleModeGroup.getSubMenu();
				if (shuffleMenu != null) {
					ShuffleMode shuffleMode = getEffectiveShuffleMode();
					int shuffleItem = shuffleMode == ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					MenuItem item = shuffleMenu.findItem(shuffleItem);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}
		{
			MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
			if (repeatModeGroup != null) {
				SubMenu repeatMenu = repeatModeGroup.getSubMenu();
				if (repeatMenu != null) {
					// Check current track status
					RepeatMode repeatMode = getEffectiveRepeatMode();
					int repeatItem;
					switch (repeatMode) {
					case OFF:
						repeatItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItem = R.id.repeat_mode_all;
						break;
					default:
						repeatItem = R.id.repeat_mode_off;
						break;
					}
					MenuItem item = repeatMenu.findItem(repeatItem);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Unhandled items go to the base class; the shuffle choices leave handled false, so after
	 * being applied they also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// No current track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Save state as an extra precaution; playlist change might not pull
			// us out of the list
			savePlaybackState();
			expandPlaylist();
            Audio597625.getAnalyticsEventName();
            getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat choices are applied only when a playlist exists; otherwise the item goes to
			// the base class.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.share:
			// Builds the share text from the service's now-playing text and web URI while it is
			// prepared, otherwise from the current playlist item, and falls back to the app name.
			// Example: now-playing text Song and a web URI u give the listening_to text for Song,
			// then a space and u.
			String message = "";
			if (audioService != null && audioService.isPrepared()) {
				// Playing item from our playlist
				String streamTitle = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (streamTitle != null && streamTitle.length() > 0 &&
						!streamTitle.equals(getString(R.string.no_track))) {
					message = getResources().getString(R.string.listening_to, streamTitle);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.hasWebUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += trackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = formatTrackDescription(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getResources().getString(R.string.listening_to,
						AppColors.getAppName(this, accentColor)
				);
			}
			final Intent shareIntent = new android.content.Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", message);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the service holds this playlist by isSameAs, whether it is playing, paused or
		// stopped; most screen updates depend on it.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Group ids encode the action and item ids carry the track index, which onContextItemSelected
	 * decodes; the ringtone entry is offered only on devices with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem track = playlist.getItem(trackIndex);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && isPhoneCapable()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items with id -1 are left to the base class.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Setting a sound needs write-settings access first, from API 23 on, then storage
		// permission; the menu code 1, 2 or 3 travels through both steps.
		switch (groupId) {
		case 1: // Ringtone
			if (!ringtoneMenuEnabled) {
				break;
			} else {
				if (canWriteSettings()) {
					checkStoragePermissionAndSet(1, itemId);
				} else {
					checkSettingsPermissionAndSet(1, itemId);
				}
			}
			break;
		case 2: // Notification sound
			if (!notificationMenuEnabled) {
				break;
			} else {
				if (canWriteSettings()) {
					checkStoragePermissionAndSet(2, itemId);
				} else {
					checkSettingsPermissionAndSet(2, itemId);
				}
			}
			break;
		case 3: // Alarm sound
			if (!alarmMenuEnabled) {
				break;
			} else {
				if (canWriteSettings()) {
					checkStoragePermissionAndSet(3, itemId);
				} else {
					checkSettingsPermissionAndSet(3, itemId);
				}
			}
			break;
		case 4: // Share
			if (!shareMenuEnabled) {
				break;
			} else {
				// Shares the formatted description of the chosen track, or toasts when the track
				// or playlist is missing.
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						String message = formatTrackDescription(track);
						if (message.length() == 0) {
							message = getResources().getString(R.string.listening_to,
									AppColors.getAppName(this, accentColor)
							);
						}
						intent = new android.content.Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", message);

					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6: // Track info
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					trackInfoItem = track;
					// Dialog 3 is the progress dialog, and preparing it starts the lookup for
					// trackInfoItem.
					showDialog(3);
				}
			}
			break;
		case 11: // Play the track through the cache
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null &&
						track.isDownloadable() &&
						!track.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator so it does not
					// replace another with equal intent contents. The play intent carries the
					// track index, player type, playlist id, manager prefix, the title when
					// present, and a PendingIntent that reloads Audio597625_playlist.json.
					int playPendingId = IdGenerator.nextId();
					Intent playIntent = new Intent("com.talsaTec.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.talsaTec.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.talsaTec.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.talsaTec.extra.PLAYLIST_MANAGER_PREFIX",
							Audio597625_PlaylistManager.getActionPrefix());
					String trackTitle = track.title;
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.talsaTec.extra.TITLE", trackTitle);
					}
					Intent load = Audio597625_PlaylistManager.createLoadIntent(this, "Audio597625_playlist.json");
					playIntent.putExtra("com.talsaTec.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
					PendingIntent playPending = PendingIntent.getService(this, playPendingId, playIntent, 0);
					if (playPending != null) {
						// Downloads the track, or takes it from the cache, and plays it.
						if (cacheService != null) {
							cacheService.download(track.uri,
									false,
									true,
									playPending);
						} else {
							// Without a bound cache service the same request goes out as a
							// DOWNLOAD start intent with autoplay on.
							Intent intent = new Intent("com.talsaTec.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talsaTec.extra.FROM_URI", track.uri);
							intent.putExtra("com.talsaTec.extra.AUTOPLAY", true);
							intent.putExtra("com.talsaTec.extra.AUTOPLAY_INTENT",
									playPending);
							startService(intent);
						}
                        Audio597625.getAnalyticsEventName();
                        getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download the track
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null &&
						track.isDownloadable() &&
						!track.type.isLiveStream()) {
					// Queued through the bound service when available, otherwise through a
					// DOWNLOAD intent with autoplay off; live streams and non-downloadable tracks
					// are skipped.
					if (cacheService != null) {
						cacheService.requestDownload(track.uri);
					} else {
						Intent intent = new Intent("com.talsaTec.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.talsaTec.extra.FROM_URI", track.uri);
						intent.putExtra("com.talsaTec.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13: // Cancel the download
			// Needs the bound cache service; without it this choice does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}
			break;
		case 14: // Play
			playTrack(itemId);
            Audio597625.getAnalyticsEventName();
            getActivityTitleForAnalytics();
			break;
		case 15: // Play
			playTrack(itemId);
            Audio597625.getAnalyticsEventName();
            getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			// Pause and stop act only on the track the service is on in this playlist, with
			// startPosition and resume reset first.
			boolean currentPlaylist = audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist());
			if (currentPlaylist && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // Stop
			currentPlaylist = audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist());
			if (currentPlaylist && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18: // Reset the playback position
			if (audioService != null && playlist != null) {
				// For the service's current track the position is also sought back to 0; in either
				// case the cached item size is set to 0 and the list redrawn, and nothing happens
				// without the service.
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					// don't resume where the stream stopped
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getItemUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete the cached file
			if ( playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					if (cacheService != null) {
						cacheService.deleteCached(track.uri);
					} else {
						Intent intent = new Intent("com.talsaTec.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.talsaTec.extra.FROM_URI", track.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			// Unknown groups go to the base class; every handled group returns true, even when its
			// action was skipped.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Remembers the request, then sets the sound at once when storage permission is granted, or
	 * asks for it with the menu code as request code, after a rationale dialog when Android
	 * suggests one. Menu code 3 becomes sound type 4 here and in onRequestPermissionsResult, so
	 * the alarm choice reaches setTrackAsSound as 4.
	 */
	private void checkStoragePermissionAndSet(int ringtoneType, int selectedItem) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = selectedItem;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {


			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int result) {
						switch (result) {
						case Dialog.BUTTON_POSITIVE:
							// The request code is read from the field when OK is pressed.
							ActivityCompat.requestPermissions(Audio597625.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							// Cancel clears the pending request and makes no permission request.
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						onOk, onCancel);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {

			switch (ringtoneType) {
			case 1:
				setTrackAsSound(selectedItem, 1);
				break;
			case 2:
				setTrackAsSound(selectedItem, 2);
				break;
			case 3:
				setTrackAsSound(selectedItem, 4);
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;


		}
	}

	/**
	 * Both buttons share onOk, which tells them apart by the button code; dismissing by back or
	 * outside touch goes to onCancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onOk)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	/**
	 * Request codes 1 to 3 come from checkStoragePermissionAndSet; a denial or an empty result
	 * does nothing, and the pending request is cleared in every case, including other codes passed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to allow writing system settings; OK opens the system screen for this package
	 * with request code 50, and onActivityResult then continues with the stored type and track.
	 */
	private void checkSettingsPermissionAndSet(int ringtoneType, int selectedItem) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = selectedItem;
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int result) {
				switch (result) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.talsaTec"));
					startActivityForResult(intent, 50);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				onOk,
				onCancel);
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}

	/**
	 * Ends the lookup, then on the main thread closes the progress dialog, fills the info texts
	 * from the item and, for non-empty Shoutcast info, its song title and listener figures, and
	 * opens dialog 2. Artist, album and year are cleared, so their sections stay hidden.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		cancelGetTrackInfoTimeOut();
		if (handler != null) {
			// The Runnable will execute in the UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove "Getting track information" dialog.
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					if (info != null && info != ShoutcastInfo.empty()) {
		 				if (info.getSongTitle().length() > 0) {
							// Example: item title Radio and song title Tune give Radio, two line
							// separators, then Tune.
							trackInfoTitle = item.title +
									newLine + newLine +
									info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline, any other value as online.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) +
							newLine +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							newLine +
							getString(R.string.metadata_peak_listeners, info.peakListeners) +
							newLine +
							getString(R.string.metadata_max_listeners, info.maxListeners) +
							newLine +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/** A lookup with no answer in time ends with a toast. */
	private static final long TRACK_INFO_TIMEOUT_MS = 15000;
	/**
	 * Posted for TRACK_INFO_TIMEOUT_MS when dialog 3 is prepared and removed by
	 * cancelGetTrackInfoTimeOut, so it runs only when nothing ended the lookup first.
	 */
	private final Runnable getTrackInfoTimeOut = new TrackInfoFailedRunnable(this);
	/** Shows the info dialog with the track's own title and description, when posted. */
	private Runnable showTrackInfo;

	/** The lookup is over: its task and item are dropped and its time-out removed. */
	void cancelGetTrackInfoTimeOut() {
		trackInfoTask = null;
		trackInfoItem = null;
		handler.removeCallbacks(getTrackInfoTimeOut);
	}

	/** New track info opens at the top of the info dialog. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** A posted fallback that shows only title and description is not needed any more. */
	void cancelShowTrackInfo() {
		if (showTrackInfo != null) {
			handler.removeCallbacks(showTrackInfo);
			showTrackInfo = null;
		}
	}

	/**
	 * False for a null URI or the one stored in lastBadHtml, which makes a live-stream lookup skip
	 * the remote query.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows the track info texts, dialog 3 a spinner while the lookup runs; dismissing or
	 * cancelling either clears its state.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		switch (id) {
			case 2: // Track info
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated without a parent and kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface alert, int whichButton) {
								showingTrackInfo = false;
							}
						};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface alert) {
						showingTrackInfo = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, okListener)
						.setOnCancelListener(cancelListener)
						.create();
			}
			case 3: // Getting track information
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled, together with its time-out and the
						// dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							cancelGetTrackInfoTimeOut();
							
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Walks every track off the main thread and brings the cache service's entries in line with
	 * the disk and the service: pins are checked against files, queued items may be requested
	 * again, and the PLAYING, STREAMING and PAUSED marks end up on the service's current track
	 * only. It returns whether anything changed, and onPostExecute redraws the list on the main
	 * thread.
	 */
	final class CacheStateTask extends AsyncTask {

		/**
		 * The activity whose playlist and services the task reads; it is dereferenced at once, so
		 * it has to be set before execute.
		 */
		Audio597625 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataSetChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean reverifyCache = CacheSettings.isCacheVerificationEnabled();
				boolean dequeue = CacheSettings.isAutoDequeueEnabled();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// playItem is AudioItem.empty() when this is not the service's playlist, and
					// the status updates below also require currentPlaylist.
					AudioItem playItem = currentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int tracki = 0; tracki < trackCount && !isCancelled(); tracki++) {
						AudioItem trackItem = activity.playlist
								.getItem(tracki);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isPlayingTrack = trackItem.isSameAs(playItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(uri);
								// A pinned item is unpinned when verification is off or its file
								// is gone; an unpinned DOWNLOADED item is pinned when verification
								// finds the file, and otherwise reset to NONE.
								if (cacheItem.pinned) {
									if (!reverifyCache || !activity.isCachedFileOnDisk(cacheItem.fileName)) {
										// The cached file is gone
										activity.cacheService.setPinned(uri,
												false);
										dataSetChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (reverifyCache && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri,
												true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									dataSetChanged = true;
								}
								CacheState cacheState = cacheItem.state;
								// With auto-dequeue on, a QUEUED item is requested again only when
								// it is downloadable and not a live stream.
								if (dequeue && cacheState == CacheState.QUEUED) {
									if (!trackItem
											.isDownloadable()
											|| trackItem.type
													.isLiveStream()) {

									} else {
										activity.cacheService
												.requestDownload(trackItem.uri);
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									// We're not currently playing the stream, so make sure it isn't
									// flagged as currently playing
									if (!currentPlaylist || !isPlayingTrack) {
										activity.cacheService.setItemStatus(uri,
												CacheState.STOPPED);
										dataSetChanged = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service; any other service state leaves it as is and skips the
							// change flag.
							if (currentPlaylist && isPlayingTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(
												uri,
												CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(
												uri,
												CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri,
											CacheState.PAUSED);
								} else {
									continue;
								}
								dataSetChanged = true;
							}
						}
					}
				} else {
					// Without a service only the pin check runs; entries left unchanged skip the
					// change flag through continue.
					int trackCount = activity.playlist.size();
					for (int tracki = 0; tracki < trackCount && !isCancelled(); tracki++) {
						AudioItem trackItem = activity.playlist.getItem(tracki);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (reverifyCache && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (reverifyCache && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
								}
								dataSetChanged = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
				}
			}
			return dataSetChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task leaves the list
			// alone.
			Boolean dataSetChanged = (Boolean) result;
			if (!isCancelled()) {
				if (activity.recyclerView != null) {
					android.support.v7.widget.RecyclerView.Adapter<?> adapter = (android.support.v7.widget.RecyclerView.Adapter<?>)
							activity.recyclerView.getAdapter();
					if (dataSetChanged && adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Runs each time a managed dialog is shown: for 2 it copies the info texts into the views, for
	 * 3 it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: // Track info
			{
				// Nothing to fill once the info dialog was dismissed.
				if (!showingTrackInfo) {
					return;
				}

				if (trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					{
						// The heading, divider line and text of each section are shown together
						// when the text is non-empty and hidden together otherwise; the next four
						// blocks repeat this for album, year, Shoutcast and description.
						View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
						View trackLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView trackTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (trackHeading != null) {
								trackHeading.setVisibility(View.VISIBLE);
							}
							if (trackLine != null) {
								trackLine.setVisibility(View.VISIBLE);
							}
							if (trackTextView != null) {
								trackTextView.setText(trackInfoArtist);
								trackTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (trackHeading != null) {
								trackHeading.setVisibility(View.GONE);
							}
							if (trackLine != null) {
								trackLine.setVisibility(View.GONE);
							}
							if (trackTextView != null) {
								trackTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView
										.findViewById(R.id.scrollview);
								// The stored offset is applied in a posted runnable, after the new
								// text has been laid out.
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
			case 3: // Getting track information
			{
				// Starts the 15-second time-out first, then picks the lookup by type: live streams
				// query remote metadata unless their URI is lastBadHtml, assets are opened from
				// the app's assets, and other tracks are read as files.
				final AudioItem track = trackInfoItem;
				if (track != null) {
					handler.postDelayed(getTrackInfoTimeOut, TRACK_INFO_TIMEOUT_MS);
					if (track.type.isLiveStream()) {
						// Need to retry?
						if (hasNewHtml(track.uri)) {
							trackInfoItem = track;
							RemoteMetadataTask task = new RemoteMetadataTask(new TrackLoadCallback(this, track));
							trackInfoTask = task;
							task.execute(track.uri);
						} else {
							loadTrackInfo(track, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = track;
						MetadataCallback resultHandler = new TrackInfoCallback(this, track);
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
							trackInfoTask = assetTask;
							try {
								String filename = track.uri;
								// A restored lookup can come before the playlist is in again.
								String audioFolder = (playlist != null) ? playlist.folder : null;
								// Example: folder audio and track uri a.mp3 open audio/a.mp3; a
								// null or empty folder opens the uri as is.
								if (audioFolder != null && !"".equals(audioFolder)) {
									filename = audioFolder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(afd);
							} catch (IOException ex) {
								// On failure the lookup ends and showTrackInfo is posted instead,
								// which cancelShowTrackInfo can still withdraw.
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									// The Runnable will execute in the UI thread
									showTrackInfo = new ShowTrackInfoRunnable(this, track);
									handler.post(showTrackInfo);
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(resultHandler);
							trackInfoTask = task;
							task.execute(track.uri);
						}
					}
				} else {
					// The Runnable will execute in the UI thread
					if (handler != null) {
						// Without an item there is nothing to look up, so the progress dialog is
						// closed on a later main-thread turn.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Remove "Getting track information" dialog.
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Request 50 returns from the write-settings screen: when access is now granted the stored
	 * request moves on to the storage check, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: // Write settings permission
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 &&
						pendingTrackIndex != -1) {
					checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules telephony out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	// type: 1 ringtone, 2 notification sound, 4 alarm sound
	private void setTrackAsSound(int selectedItem, int type) {
		// Checks, in order, mounted external storage, a playlist, a valid index, a non-live track
		// and, for ringtones, a phone, each failing check with its own toast; on success
		// SetRingtoneService gets the item, the playlist folder and the type.
		if (isStorageMounted()) {
			if (playlist != null) {

				AudioItem trackItem = playlist.isValidIndex(selectedItem) ?
						playlist.getItem(selectedItem) : null;
				if (trackItem != null) {
					if (!trackItem.type.isLiveStream()) {
						if (isPhoneCapable() ||
								type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.talsaTec.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.talsaTec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.talsaTec.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps 1, 2 and 4 to names; any other value, including the menu code 3, throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Example: title Intro, artist Band and album Live with no year give Intro (Band, Live), and a
	 * web URI u is added after a space. Without a title the URI alone is used, or an empty text;
	 * the result is always wrapped in the listening_to string.
	 */
	private String formatTrackDescription(AudioItem track) {
		String trackDescription;
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				trackDescription = trackTitle;
				String author = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveAuthor = author != null && author.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAuthor ||
						haveAlbum ||
						haveYear) {
					trackDescription += " (";
					if (haveAuthor) {
						trackDescription += author;
						if (haveAlbum) {
							trackDescription += ", " + album;
						}
						if (haveYear) {
							trackDescription += ", " + year;
						}
					} else if (haveAlbum) {
						trackDescription += album;
						if (haveYear) {
							trackDescription += ", " + year;
						}
					} else if (haveYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (track.hasWebUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					trackDescription = track.uri;
				} else {
					trackDescription = "";
				}
			}
		} else {
			trackDescription = "";
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or 0 without a
	 * playlist; pause and stop go straight to the service. Previous and next go through the
	 * service when it holds this playlist, and otherwise only move the local index and redraw the
	 * list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		Intent intent = null;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.talsaTec.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
				startService(intent);
                Audio597625.getAnalyticsEventName();
                getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}  else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast either way.
			ShuffleMode playlistMode = getEffectiveShuffleMode();
			if (playlistMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getEffectiveRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Expands the refresh action view as a progress sign, or, before the menu exists, sets
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears startProgressWhenReady, so a later menu creation does not start the indicator
	 * again.
	 */
	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. The
	 * controls are live only when the service holds this playlist; otherwise everything resets to
	 * 0:00 and no_track, and the blink stops.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title takes the service's text only when there is no title view, no
					// status or the no_track placeholder, so an error message set earlier stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					// Bring UI up to date in case another stream or activity has been started
					// since the user last saw it.
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second poll described at progressUpdater.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A drag seeks only when the service holds this playlist, but the time label
				// follows the thumb whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load Audio597625_playlist.json, passing maxAge in the MAX_AGE_MILLISECS
	 * extra; PlaylistManagerReceiver handles the answers.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.talsaTec.Audio597625.PlaylistManager.action.LOAD", null, this,
				Audio597625_PlaylistManager.class);
		intent.putExtra("com.talsaTec.PlaylistManager.extra.FILENAME", "Audio597625_playlist.json");
		intent.putExtra("com.talsaTec.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Only the file name travels in the intent; the playlist itself is set on
	 * Audio597625_PlaylistManager before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.talsaTec.Audio597625.PlaylistManager.action.SAVE", null, this,
				Audio597625_PlaylistManager.class);
		intent.putExtra("com.talsaTec.PlaylistManager.extra.FILENAME", "Audio597625_playlist.json");
		Audio597625_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; play shows in every other
	 * case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle off uses inactiveColor, shuffle on activeColor.
	 */
	private void updateShuffleButton(ShuffleMode playlistMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain icon and differ by
	 * inactive and active tint.
	 */
	private void updateRepeatButton(RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace the shown text rather than stacking new
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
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
	 * Looked up lazily and kept; unlike titleView, the time views are not cleared in onStop.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private String statusText;

	/**
	 * Stores the text even without a view, so onSaveInstanceState keeps it.
	 */
	private void setStatusText(String newStatus) {
		statusText = newStatus;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newStatus);
		}
	}

	/**
	 * Leaves the time visible when blinking stops, whatever phase the blink was in.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with a bound cache service and a non-empty name whose cache path exists; called on
	 * CacheStateTask's background thread.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	// Carries the service's current track and playback state over to the given playlist
	// and hands it to the service.
	private void mergeWithService(Playlist newPlaylist) {
		// When the service's list is not identical to ours but isSameAs the new one, the current
		// index is kept if it still points at the service's current item, otherwise that item is
		// found again by identity and then by URI. Example: service index -1 with its item at
		// position 2 of the new list by URI sets index 2. A service list of another playlist
		// returns early, so the new list is not handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.beginMerge();
				if (!serviceList.isIdenticalTo(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a list and the method did
				// not return early.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Toggles the elapsed time's visibility on each tick while started; stopTimeBlink stops it and
	 * leaves the time visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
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

	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Defines callbacks for service binding, passed to
	 * bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// Right after connecting, the controls are refreshed and paused playback of this
			// playlist starts the blink.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Adopt the service's playlist if it is the same one, otherwise hand ours
			// to the service.
			if (playlist != null && audioService != null) {
				// Only a non-empty service list counts; a different non-empty list stays with the
				// service, and ours is not handed over.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// autoPlayTrack takes precedence over pendingAutoPlay, and both are cleared so the
				// launch request is not repeated on rebind. As in refreshPlaylistAdapter, neither
				// interrupts playback nor restarts a paused session of this playlist.
				final boolean idle = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
				if (autoPlayTrack >= 0) {
					if (idle) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {

					if (idle) playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleButton(getEffectiveShuffleMode());
			updateRepeatButton(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// audioService keeps its last value after a disconnect; only onDestroy clears it.
			serviceBound = false;
		}
	};

	/*
	 * Receives the state broadcasts of AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this playlist.
			// PlaybackState.valueOf throws when the STATE extra is not a state name, and each
			// state change ends with a list redraw.
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.talsaTec.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.talsaTec.extra.STATE");
				intent.getIntExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(state)) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// Paused starts blinking the elapsed time; Playing, Stopped and Preparing stop it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// After a stop the title is blanked unless it already shows no_track.
					if (statusText != null && !statusText
							.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.talsaTec.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int progress =
							intent.getIntExtra(
							"com.talsaTec.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.talsaTec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.talsaTec.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while stopped, any title other than no_track
				// gives way to an empty line, as in the Stopped handling.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setStatusText(text);
			} else if ("com.talsaTec.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.talsaTec.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a missing message changes nothing.
				String errorStr = intent.getStringExtra("com.talsaTec.extra.ERROR_MESSAGE");
				if (errorStr != null) {
					setStatusText(errorStr);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
}
