package com.talsaTec;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it, hand it their playlist
 * with setPlaylist, and steer it with the play, pause, stop, next and previous actions. Every
 * change is reported by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	private static final String PREFIX = "com.talsaTec.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The running service, for the playlist managers' hooks. */
	private static AudioService running;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Where the next prepared track starts, in ms; used once, then back to 0. */
	public int startPosition;

	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private AudioItem currentItem;
	/** A prepared track starts at startPosition only while this is on; screens turn both off together. */
	private boolean resumePlayback;
	/** A PLAY for a playlist that is not here yet waits for its manager to load it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private PendingIntent pendingLoadIntent;
	private LocalBroadcastManager broadcastManager;
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);

	/** A playlist manager loaded a playlist: a PLAY waiting for it now plays. */
	static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running;
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * A playlist manager expanded a playlist. A PLAY waiting for it asks for it again: the
	 * manager runs that load after the expansion and its save.
	 */
	static void onPlaylistExpanded(final Playlist source) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running;
				if (service != null && source != null && source.id != null && source.id.equals(service.pendingPlaylistId)) {
					service.sendLoadIntent();
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (running == this) running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
						intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** A new playlist cancels a PLAY that waits for another one. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		pendingPlaylistId = null;
	}

	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded in the player, playing or paused. */
	public boolean isPrepared() {
		return prepared;
	}

	/** The current track comes from the web rather than from a file or an asset. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.hasWebUri();
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** In ms; -1 when no track is loaded. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when no track is loaded or its length is unknown, as for a live stream. */
	public int getDuration() {
		return prepared ? Math.max(player.getDuration(), -1) : -1;
	}

	public void seekTo(int ms) {
		if (!prepared) return;
		player.seekTo(ms);
		final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, ms);
		broadcast(intent);
	}

	private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingLoadIntent = loadIntent;
		setNowPlayingText(title != null ? title : "");
		setState(PlaybackState.Preparing);
		sendLoadIntent();
	}

	private void sendLoadIntent() {
		if (pendingLoadIntent == null) return;
		try {
			pendingLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
			fail(e.toString());
		}
	}

	/** Plays the track at index, -1 being the current one or else the first; a paused current track goes on. */
	private void play(int index) {
		if (playlist != null && index == -1 && (playlist.getCurrentIndex() != -1 || playlist.next(Playlist.AdvanceReason.MANUAL))) {
			index = playlist.getCurrentIndex();
		}
		if (playlist == null || !playlist.isValidIndex(index)) return;
		if (prepared && state == PlaybackState.Paused && playlist.isCurrentIndex(index)
				&& AudioItem.isSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		setNowPlayingText(currentItem.title != null ? currentItem.title : currentItem.uri);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				final String folder = playlist.folder;
				final AssetFileDescriptor afd = getAssets().openFd(
						folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.toString());
		}
	}

	private void pause() {
		if (prepared && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		pendingPlaylistId = null;
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (resumePlayback && startPosition > 0) mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the playlist moves on as its repeat mode says, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.state = newState;
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
