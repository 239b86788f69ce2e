/*
 * Drives the Audio597584 screen through the ScreenTest helpers and AppRunner. It checks the title
 * and list a fresh screen shows, and that tapping a row plays that track and shows pause in place
 * of play. It also checks that track info for the live stream adds a status part, which is hidden
 * for a track kept in the app.
 */
package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the Audio597584 screen, through the screen as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class Audio597584Test extends ScreenTest<Audio597584> {

	public Audio597584Test() {
		super(Audio597584.class, 4);
	}

	@Test
	public void startsWithItsListAndPlaysATappedTrack() {
		assertEquals("Morning Playlist", activity.getTitle().toString());
		final PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		assertEquals("Morning Voice", adapter.getItem(0).title);
		assertEquals("Host Song Four", adapter.getItem(2).title);
		assertEquals("No track", text(R.id.track_title));

		row(2).performClick();
		// Playback starts through AudioService, not at once, so runner.until keeps running the
		// main looper and started services; it returns false after about 10 s, which fails the
		// test.
		assertTrue(runner.until(() -> runner.audioService.isPlaying()));
		assertEquals("Host Song Four", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void showsTrackInfoOfAStreamAndAnAsset() {
		Dialog info = trackInfo(3);
		assertEquals("Loopback Radio\n\nLoopback Radio - Test Tone", infoText(info, R.id.title_text));
		assertTrue(infoText(info, R.id.shoutcast_text).startsWith("Stream is online"));
		info.dismiss();

		info = trackInfo(0);
		assertEquals("Morning Voice", infoText(info, R.id.title_text));
		assertEquals("A spoken track kept in the app.", infoText(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();
	}
}
