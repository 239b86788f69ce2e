/*
 * Exercises one playlist screen under Robolectric through helpers inherited from ScreenTest: one
 * test reads the titles held by the list's PlaylistAdapter and taps a row, and the other two open
 * the track-info dialog for a stream row and an asset row, once after the screen turns.
 */
package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio597626 screen: its expanded list plays, and its track info comes through its track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio597626Test extends ScreenTest<Audio597626> {

	public Audio597626Test() {
		super(Audio597626.class, 5);
	}

	@Test
	public void startsWithItsListAndPlaysATappedTrack() {
		assertEquals("Evening Playlist", activity.getTitle().toString());
		assertEquals("Host Song Three", ((PlaylistAdapter) list().getAdapter()).getItem(2).title);
		assertEquals("Loopback Radio", ((PlaylistAdapter) list().getAdapter()).getItem(4).title);
		assertEquals("No track", text(R.id.track_title));

		row(1).performClick();
		// The check waits on runner.until instead of reading isPlaying once, since playing need
		// not begin within the click; only then are the title and the swapped play and pause
		// buttons read.
		assertTrue(runner.until(() -> runner.audioService.isPlaying()));
		assertEquals("Morning Voice", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void anAssetsTrackInfoComesBackAfterTheScreenTurns() {
		assertEquals("Evening Voice", infoText(trackInfoAfterATurn(0), R.id.title_text));
	}

	@Test
	public void showsTrackInfoOfAStreamAndAnAsset() {
		Dialog info = trackInfo(4);
		assertEquals("Loopback Radio\n\nLoopback Radio - Test Tone", infoText(info, R.id.title_text));
		// Only the stream row's dialog shows this status view, which the asset dialog below hides.
		assertTrue(infoText(info, R.id.shoutcast_text).startsWith("Stream is online"));
		info.dismiss();

		info = trackInfo(0);
		assertEquals("Evening Voice", infoText(info, R.id.title_text));
		assertEquals("A spoken track kept in the app.", infoText(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();
	}
}
