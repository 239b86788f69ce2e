/*
 * Drives the Audio597625 screen as a user would, through the ScreenTest helpers and AppRunner,
 * whose runner.until keeps the main looper and started services moving until a condition holds.
 * The tests cover the first look, playback controls, resuming after the screen was left, shuffle
 * and repeat across a restart, sharing, refreshing, and track info for a stream, a host file and
 * the first row. They also check the row icon's measuring and setting an alarm sound. The host on
 * port 8777 is closed in two tests and each time made again in a finally block.
 */
package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.talsaTec.stubs.FileHost;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio597625 screen, through the screen as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class Audio597625Test extends ScreenTest<Audio597625> {

	public Audio597625Test() {
		super(Audio597625.class, 4);
	}

	@Test
	public void startsWithTitleTracksAndNoTrack() {
		assertEquals("Host Playlist", activity.getTitle().toString());
		assertEquals("Host Song Three", ((PlaylistAdapter) list().getAdapter()).getItem(1).title);
		assertEquals("No track", text(R.id.track_title));
		// With no track chosen, play shows rather than pause.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playsATappedTrackWithTheControls() {
		row(1).performClick();
		final AudioService service = runner.audioService;
		assertTrue(runner.until(() -> service.isPlaying()));
		assertEquals("Host Song Three", text(R.id.track_title));
		// Every track lasts 5000 ms under AppRunner, which formats as 0:05.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(3000, false);
		// After setProgress the listener is called by hand with fromUser true, as a drag reports
		// it; the service then reaching 3000 ms shows the seek went through.
		shadowOf((SeekBar) activity.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
				.onProgressChanged((SeekBar) activity.findViewById(R.id.seekbar), 3000, true);
		assertTrue(runner.until(() -> service.getCurrentPosition() >= 3000));

		click(R.id.pause);
		// Pause and play are checked at once, while the titles after next and prev are waited for.
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertTrue(runner.until(() -> "Host Song Four".equals(text(R.id.track_title))));
		click(R.id.prev);
		assertTrue(runner.until(() -> "Host Song Three".equals(text(R.id.track_title))));
		select(optionsMenu(), R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void playWithNoTrackChosenPlaysTheFirst() {
		// Play with no row tapped starts row 0, Evening Voice.
		click(R.id.play);
		assertTrue(runner.until(() -> runner.audioService.isPlaying()));
		assertEquals("Evening Voice", text(R.id.track_title));
	}

	@Test
	public void aPausedTrackGoesOnAfterTheScreenWasLeft() {
		row(0).performClick();
		final AudioService service = runner.audioService;
		assertTrue(runner.until(() -> service.isPlaying()));
		// The seek goes to the service directly; after pause and a restart, play must go on from
		// at least 3000 ms, not from 0.
		service.seekTo(3000);
		click(R.id.pause);
		restart();
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= 3000);
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKept() {
		// Repeat clicks go off, current song, all songs, then back to off, as the last click after
		// the restart shows; shuffle clicks toggle.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

		final Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		// Both modes must be read back after the restart, and the next repeat click carries the
		// cycle on from all.
		restart();
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatPlaysAndTheChosenTrack() {
		row(0).performClick();
		assertTrue(runner.until(() -> runner.audioService.isPlaying()));
		select(optionsMenu(), R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text for row 0 has no URL, unlike the text for row 2's host track below.
		assertEquals("Listening to Evening Voice", share.getStringExtra(Intent.EXTRA_TEXT));

		contextItem(2, 4);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Host Song Four http://127.0.0.1:8777/song_4.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThroughTheManagerAndTheNextStartLoadsIt() throws Exception {
		final Menu menu = optionsMenu();
		// The action view stays expanded while the playlist manager works and collapses when it
		// finishes.
		select(menu, R.id.refresh);
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertTrue(runner.until(() -> !menu.findItem(R.id.refresh).isActionViewExpanded()));
		// All 4 rows are back after the refresh.
		assertEquals(4, list().getAdapter().getItemCount());
		assertTrue(runner.until(() -> Audio597625_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED));

		// SAVED was reached first, so restartWithoutHost brings up a screen whose playlist comes
		// from what was stored.
		restartWithoutHost();
	}

	@Test
	public void showsTrackInfoOfAStreamAnAssetAndAFile() throws Exception {
		Dialog info = trackInfo(3);
		// For row 3, the stream, the title part joins the row title and a second title after a
		// blank line, and the status part opens with Stream is online.
		assertEquals("Loopback Radio\n\nLoopback Radio - Test Tone", infoText(info, R.id.title_text));
		assertTrue(infoText(info, R.id.shoutcast_text).startsWith("Stream is online"));
		info.dismiss();
		info = trackInfo(0);
		assertEquals("Evening Voice", infoText(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		info = trackInfo(1);
		assertEquals("Host Song Three", infoText(info, R.id.title_text));
		assertEquals("A track of the host's playlist.", infoText(info, R.id.description_text));
		info.dismiss();

		// The stream's status page is on the host's port, so closing the host makes the info
		// request for row 3 fail.
		host.close();
		try {
			contextItem(3, 6);
			runner.until(() -> activity.lastBadHtml != null);
			// idleFor moves the looper's clock on 16 s, so delayed work posted on it runs and the
			// failure toast appears.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
		} finally {
			// Recreated in finally on the same folder and port, so later tests find the host even
			// when an assertion fails.
			host = new FileHost(new File("stubs/files"), 8777);
		}
	}

	@Test
	public void anAssetsTrackInfoComesBackAfterTheScreenTurns() {
		assertEquals("Evening Voice", infoText(trackInfoAfterATurn(0), R.id.title_text));
	}

	@Test
	public void rowIconsKeepTheirShapeInAnyContainer() {
		// both bounds, and a ratio of an ancestor that is none of the icon's: the climb ends at the window
		final AspectRatioImageView icon = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.boundDimension, "width|height").addAttribute(R.attr.heightRatio, "0.5")
				.addAttribute(R.attr.parentId, "@id/seekbar").build());
		// A drawable gives the view content to measure.
		icon.setImageResource(R.drawable.ic_play);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(icon);
		// a vertical scroll measures with an unspecified height of 0
		icon.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The exact width of 200 is kept as given.
		assertEquals(200, icon.getMeasuredWidth());
		// The height comes from the width: 200 times the 0.5 ratio is 100, even though the
		// unspecified height was 0.
		assertEquals(100, icon.getMeasuredHeight());
	}

	@Test
	public void trackInfoGoesOnAfterAStatusPageThatNeverAnswers() throws Exception {
		host.close();
		// host.close freed port 8777, so this socket can bind there; it takes connections but
		// never answers, and try-with-resources closes it before the host is made again.
		try (ServerSocket silent = new ServerSocket(8777)) {
			contextItem(3, 6);
			// Moving the looper's clock on 16 s brings the failure toast even though the page
			// never answers.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
			// This wait is real time, since the read on the silent socket runs on the wall clock
			// and runner.until waits only about 10 s.
			Thread.sleep(15000);
			// lastBadHtml is set once the hung request finally ends.
			assertTrue(runner.until(() -> activity.lastBadHtml != null));
		} finally {
			host = new FileHost(new File("stubs/files"), 8777);
		}
		// With the host back, track info still opens for row 0, so the hung request left the
		// screen usable.
		assertEquals("Evening Voice", infoText(trackInfo(0), R.id.title_text));
	}

	@Test
	public void setsAnAlarmSoundThroughThePermissionSteps() {
		final SetRingtoneServiceTest.FakeMediaStore mediaStore =
				Robolectric.setupContentProvider(SetRingtoneServiceTest.FakeMediaStore.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With writing settings refused, confirming the alarm entry must send the user to the
		// system page for that permission.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextItem(0, 3);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed, the settings result moves the screen on to ask for external
		// storage.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is delivered by hand; 0 in grantResults is
		// PackageManager.PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		// The alarm type is checked here, as the entry chosen for row 0 sets the alarm sound.
		assertTrue(runner.until(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null));
		// Row 0, Evening Voice, is the first row written to the store.
		assertEquals("Evening Voice", mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));

		contextItem(3, 1);
		// Row 3 is the stream, so the ringtone entry is refused with a toast.
		assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackToasts() {
		select(optionsMenu(), R.id.goto_current_track);
		// Nothing has played yet, so asking for the current track only toasts.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}
}
