/*
 * Runs each of four IntentService playlist managers through the same tests, parameterised by class
 * and by the screen name that prefixes its actions and broadcasts. The managers expose the current
 * playlist and last status through static methods, which the test reaches by reflection, clears in
 * setUp and fills before expanding or saving. send starts the manager with one intent and waits
 * for an exact number of broadcasts, so every request gets its answer before the next. Tests cover
 * expanding resource arrays, saving, loading with age checks, cancelling and the errors for
 * incomplete requests.
 */
package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talsaTec.stubs.FileHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Drives each of the four playlist managers with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras share one prefix for all managers, whereas actions and broadcasts carry the
	 * per-screen prefix.
	 */
	private static final String EXTRA = "com.talsaTec.PlaylistManager.extra.";

	/**
	 * Name index {1} labels each run with the screen name rather than the class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{ Audio597584_PlaylistManager.class, "Audio597584" },
				{ Audio597623_PlaylistManager.class, "Audio597623" },
				{ Audio597625_PlaylistManager.class, "Audio597625" },
				{ Audio597626_PlaylistManager.class, "Audio597626" } });
	}

	private FileHost host;
	private final Class<? extends IntentService> manager;
	private final String prefix;
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;
	private ServiceController<? extends IntentService> controller;

	public PlaylistManagerTest(Class<? extends IntentService> manager, String screen) {
		this.manager = manager;
		// For Audio597584 this gives com.talsaTec.Audio597584.PlaylistManager., followed by
		// action. or broadcast. and a name.
		this.prefix = "com.talsaTec." + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		// Serves stubs/files on fixed port 8777 while each test runs.
		host = new FileHost(new File("stubs/files"), 8777);
		app = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(manager).create();
		// The current playlist is static, so it is cleared to keep one test's playlist from
		// reaching the next.
		setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		controller.destroy();
		host.close();
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action, null, app, manager);
	}

	/** Starts the manager with the intent and waits for its next broadcasts. */
	private Intent send(Intent intent, int broadcasts) throws InterruptedException {
		// Clearing first means index 0 is the first broadcast this intent caused.
		received.clear();
		controller.withIntent(intent).startCommand(0, 1);
		// Polls up to 1000 times with 10 ms sleeps, about 10 s, then fails unless exactly the
		// expected count arrived; an extra broadcast also fails.
		for (int i = 0; i < 1000 && received.size() < broadcasts; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(broadcasts, received.size());
		return received.get(0);
	}

	private void setCurrentPlaylist(Playlist playlist) {
		try {
			// invoke with a null target works because each manager declares these methods static;
			// a missing method becomes an AssertionError.
			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Playlist getCurrentPlaylist() throws ReflectiveOperationException {
		return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private PlaylistStatus readStatus() throws ReflectiveOperationException {
		return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app);
	}

	private Intent load(String filename, Long maxAge) throws InterruptedException {
		final Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
		// Without the extra the manager applies its own maximum age.
		if (maxAge != null) load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
		return send(load, 1);
	}

	@Test
	public void expandsResourceArraysSavesAndLoadsBack() throws Exception {
		// A placeholder holding only id, shuffle mode and owner class; EXPAND fills in the tracks
		// from the four resource arrays and keeps those three fields.
		final Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
		placeholder.id = "test/playlist";
		placeholder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		placeholder.ownerClassName = "com.talsaTec.Audio597584";
		setCurrentPlaylist(placeholder.build());
		final Intent expand = intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio597584_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio597584_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio597584_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio597584_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Two broadcasts because SAVE_AFTER_EXPANDING follows the expansion with a save to
		// expanded.json.
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", send(expand, 2).getAction());
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
		final Playlist expanded = getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("Host Song Four", expanded.getItem(2).title);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);

		// Cleared so the playlist checked next can only have come from the file.
		setCurrentPlaylist(null);
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", load("expanded.json", null).getAction());
		final Playlist loaded = getCurrentPlaylist();
		assertTrue(loaded.isIdenticalTo(expanded));
		assertEquals("com.talsaTec.Audio597584", loaded.ownerClassName);
		assertTrue(loaded.getItem(3).type.isLiveStream());
		assertEquals(PlaylistStatus.FRESH, readStatus());
	}

	@Test
	public void loadTellsStaleMissingAndBrokenFiles() throws Exception {
		final Playlist playlist = new Playlist.PlaylistExpander("old/playlist", "Old")
				.setTracks(new String[] { "audio_1.wav" }, new String[] { "One" }, new String[] { "" }, new String[] { "asset" }).build();
		setCurrentPlaylist(playlist);
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", send(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"), 1).getAction());
		final File file = app.getFileStreamPath("old.json");
		// Backdates the file by 2 × 24 × 60 × 60 × 1000 = 172800000 ms, older than the default
		// maximum age, as the STALE answer shows.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));

		Intent answer = load("old.json", null);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
		// createLoadIntent's max age of 0 takes a file of any age.
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", load("old.json", 0L).getAction());

		answer = load("missing.json", null);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus());

		Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes("UTF-8"));
		// Max age 0 skips the age check, so the failure can only come from parsing.
		answer = load("broken.json", 0L);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());
	}

	@Test
	public void cancelStopsTheQueuedLoad() throws Exception {
		// CANCEL is queued ahead of the load, so the load is answered with ERROR and
		// CANCELLED_LOADING instead of a lookup of any.json.
		controller.withIntent(intent("CANCEL")).startCommand(0, 1);
		final Intent answer = load("any.json", 0L);
		assertEquals(prefix + "broadcast.ERROR", answer.getAction());
		assertEquals("CANCELLED_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus());
	}

	@Test
	public void reportsRequestsItCannotServe() throws Exception {
		// LOAD without a filename, EXPAND without resource arrays, and SAVE while setUp has left
		// no current playlist each come back as ERROR with their own status.
		Intent answer = send(intent("LOAD"), 1);
		assertEquals(prefix + "broadcast.ERROR", answer.getAction());
		assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));

		answer = send(intent("EXPAND").putExtra(EXTRA + "FILENAME", "x.json"), 1);
		assertEquals(prefix + "broadcast.ERROR", answer.getAction());
		assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));

		answer = send(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json"), 1);
		assertEquals(prefix + "broadcast.ERROR", answer.getAction());
		assertEquals("ERROR_SAVING", answer.getStringExtra(EXTRA + "STATUS"));
	}
}
