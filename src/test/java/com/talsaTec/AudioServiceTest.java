/*
 * Runs AudioService under Robolectric with ShadowMediaPlayer's simulated player, driving it by
 * intents as a screen or notification would and reading its local broadcasts. setUp binds once to
 * reach the service object and hands it a three-track playlist; command then starts the service
 * with an action and idles the main looper so the broadcasts land in received before the asserts.
 * Tests cover play, pause, seek, stepping and stop, the repeat mode at a track's end, a play that
 * waits for a playlist manager, and a track that fails to open.
 */
package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the extras the service reads and broadcasts, such as TRACK_INDEX, STATE and
	 * SEEK_POSITION.
	 */
	private static final String EXTRA = "com.talsaTec.extra.";
	private final List<Intent> received = new ArrayList<Intent>();
	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source reports a 5000 ms duration and no preparation delay, which is where
		// getDuration's 5000 and the 5100 ms idles below come from.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction("com.talsaTec.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		// as a screen gets it when bound
		final Intent bind = new Intent("com.talsaTec.audio.action.START", null, app, AudioService.class);
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
		// The third track is an http URL typed as file, the one isStreaming and the open-error
		// test target.
		playlist = new Playlist.PlaylistExpander("test/list", "Test").setTracks(
				new String[] { "audio_1.wav", "audio_2.wav", "http://127.0.0.1:8777/song_3.wav" },
				new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
				new String[] { "asset", "asset", "file" }).build();
		service.setPlaylist(playlist);
	}

	private void command(String action, Intent extras) {
		final Intent intent = new Intent(action, null, app, AudioService.class);
		if (extras != null) intent.putExtras(extras);
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int index) {
		command(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private String lastState() {
		String state = null;
		for (Intent intent : received) {
			// Keeps overwriting, so the result is the state of the latest STATE_CHANGED broadcast,
			// or null if none came.
			if (intent.getAction().endsWith("STATE_CHANGED")) state = intent.getStringExtra(EXTRA + "STATE");
		}
		return state;
	}

	@Test
	public void playsPausesSeeksStepsAndStops() {
		play(1);
		assertTrue(service.isPlaying());
		assertEquals("Playing", lastState());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(5000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);

		service.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idle();
		// The seek shows up as the SEEK_POSITION extra on the newest broadcast.
		assertEquals(2000, received.get(received.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", 0));
		command(service.getPauseAction(), null);
		assertTrue(service.isPaused());
		// Playing the paused track again resumes rather than restarting, so the position stays at
		// or past the seek.
		play(1);
		assertTrue("resumed where it paused", service.getCurrentPosition() >= 2000);

		command(service.getNextAction(), null);
		assertEquals("Three", service.getCurrentItem().title);
		assertTrue(service.isStreaming());
		command(service.getPreviousAction(), null);
		assertEquals(1, playlist.getCurrentIndex());
		command(service.getStopAction(), null);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		// 5100 ms passes the 5000 ms end of the last track: under ALL_TRACKS it wraps to index 0
		// and keeps playing, and under OFF the same end stops playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertEquals("wraps to the first track", 0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertTrue(service.isStopped());
	}

	@Test
	public void playWaitsForItsPlaylistFromTheManager() {
		final Intent load = Audio597623_PlaylistManager.createLoadIntent(app, "Audio597623_playlist.json");
		// The play names playlist other/list instead of the loaded test/list and carries a
		// PendingIntent to load it, so the service shows the TITLE extra, reports Preparing and
		// fires the manager's load intent instead of playing.
		final Intent extras = new Intent().putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "other/list")
				.putExtra(EXTRA + "TITLE", "Waiting")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		command(service.getPlayAction(), extras);
		assertEquals("Preparing", lastState());
		assertEquals("Waiting", service.getNowPlayingText());
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

		final Playlist other = new Playlist.PlaylistExpander("other/list", "Other").setTracks(
				new String[] { "audio_1.wav", "audio_2.wav" }, new String[] { "A", "B" }, null, null).build();
		// The manager's static callback delivers the playlist; the service swaps it in and plays
		// the waiting index 1, titled B.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(other, service.getPlaylist());
		assertEquals("B", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatCannotOpenReportsAnError() {
		// Opening that URL now throws IOException, so the play ends stopped and the last broadcast
		// is an ERROR carrying the exception message.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8777/song_3.wav"), new IOException("unreachable"));
		play(2);
		assertTrue(service.isStopped());
		final Intent last = received.get(received.size() - 1);
		assertEquals("com.talsaTec.broadcast.ERROR", last.getAction());
		assertTrue(last.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("unreachable"));
	}
}
