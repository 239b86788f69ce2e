/*
 * Tests Playlist directly, without a service: advancing under each repeat mode, the shuffled
 * order, expansion of m3u entries into tracks, and which resource arrays count as expandable.
 */
package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the play order that the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Descriptions may be null; the three types give one asset, one file and one stream.
	 */
	private static Playlist threeTracks() {
		return new Playlist.PlaylistExpander("p", "P").setTracks(new String[] { "a", "b", "c" },
				new String[] { "A", "B", "C" }, null, new String[] { "asset", "file", "stream" }).build();
	}

	@Test
	public void trackEndsFollowTheRepeatModeAndManualStepsWrap() {
		final Playlist playlist = threeTracks();
		playlist.setCurrentIndex(2);
		// At the last index a track end with the default repeat mode does not advance, but a
		// manual step wraps 2 to 0 and previous wraps 0 back to 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 2 on a track end, while ALL_TRACKS wraps it to 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledOrderVisitsEveryTrackOnce() {
		final Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		final Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 3; i++) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			// Three manual steps through a shuffled order of three land on three distinct indices,
			// after which a track end reports the order exhausted.
			seen.add(playlist.getCurrentIndex());
		}
		assertEquals(3, seen.size());
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertTrue(playlist.hasSameOrder(playlist));
	}

	@Test
	public void playlistEntriesExpandIntoTheirM3uTracks() throws Exception {
		final File dir = Files.createTempDirectory("m3u").toFile();
		final File m3u = new File(dir, "list.m3u");
		// EXTINF gives one.wav the title First, the blank line adds no track, and two.wav resolves
		// against the list's folder, so the entry at index 1 turns into two tracks, the second
		// taking the entry's description.
		Files.write(m3u.toPath(), "#EXTM3U\n#EXTINF:3,First\none.wav\n\ntwo.wav\n".getBytes(StandardCharsets.UTF_8));
		final Playlist playlist = new Playlist.PlaylistExpander("p", "P").setTracks(
				new String[] { "a.wav", m3u.toURI().toString() }, new String[] { "A", "List" },
				new String[] { "", "From the list" }, new String[] { "asset", "playlist" }).build();
		assertEquals(3, playlist.size());
		assertEquals("First", playlist.getItem(1).title);
		assertEquals(new File(dir, "two.wav").toURI().toString(), playlist.getItem(2).uri);
		assertEquals("From the list", playlist.getItem(2).description);

		assertNull("an unreadable list fails the build", new Playlist.PlaylistExpander("p", "P").setTracks(
				new String[] { new File(dir, "none.m3u").toURI().toString() }, null, null, new String[] { "playlist" }).build());
	}

	@Test
	public void onlyArraysWithAPlaylistEntryAreExpandable() {
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio597625_track_types, R.array.Audio597625_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.activity_000_classes, R.array.activity_000_classes));
	}
}
