/*
 * Drives the Audio597623 screen as a user would, through the ScreenTest helpers and the AppRunner
 * that binds AudioService and hands started services their intents. Each test taps rows, buttons
 * and menu entries, then waits with runner.until, because playback, playlist loading and
 * track-info fetches finish in later looper passes. Tracks come from the app, from a FileHost
 * serving stubs/files on port 8777, and from a live stream whose status page the screen reads.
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
import android.widget.SeekBar;

import com.talsaTec.stubs.FileHost;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio597623 screen, through the screen as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class Audio597623Test extends ScreenTest<Audio597623> {

	public Audio597623Test() {
		super(Audio597623.class, 5);
	}

	/**
	 * Needs both a playing service and the given title on screen, so a wait cannot pass while an
	 * earlier track still plays.
	 */
	private boolean playing(String title) {
		return runner.audioService.isPlaying() && title.equals(text(R.id.track_title));
	}

	@Test
	public void startsWithTitleTracksAndNoTrackThenPlaysTheFirst() {
		assertEquals("Voices and Radio", activity.getTitle().toString());
		final PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		assertEquals("Morning Voice", adapter.getItem(0).title);
		assertEquals("Host Song Four", adapter.getItem(3).title);
		assertEquals("Loopback Radio", adapter.getItem(4).title);
		assertEquals("No track", openingTitle);
		// a fresh launch plays the first track once the playlist is in
		assertTrue(runner.until(() -> playing("Morning Voice")));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playsATappedTrackWithTheControls() {
		row(2).performClick();
		final AudioService service = runner.audioService;
		assertTrue(runner.until(() -> playing("Host Song Three")));
		// AppRunner gives every track 5000 ms, which is 5 s in m:ss, so 0:05.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The second argument only turns off animation; the listener is then called by hand with
		// fromUser true, as a drag would report it.
		seekBar.setProgress(3000, false);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		assertTrue(runner.until(() -> service.getCurrentPosition() >= 3000));
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertTrue(runner.until(() -> playing("Host Song Four")));
		click(R.id.prev);
		assertTrue(runner.until(() -> playing("Host Song Three")));
		// the screen handles a stop button, though its controls show none
		final View stop = new View(activity);
		stop.setId(R.id.stop);
		activity.onClick(stop);
		assertTrue(runner.until(() -> service.isStopped()));
		click(R.id.play);
		assertTrue(runner.until(() -> service.isPlaying()));
		select(optionsMenu(), R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackTheLaunchAsksForPlaysOnceAndNotOnEachTurn() {
		// A fresh launch plays the first track, so playback is stopped before the screen is torn
		// down and started again with AutoPlayTrack 2, the third row.
		select(optionsMenu(), R.id.stop);
		tearDown();
		start(new Intent(runner.app, Audio597623.class).putExtra("AutoPlayTrack", 2));
		assertTrue(runner.until(() -> playing("Host Song Three")));
		select(optionsMenu(), R.id.stop);
		// recreate turns the screen and keeps the launch intent with its extra; activity must then
		// point at the new instance, or the helpers would act on the destroyed one.
		controller.recreate();
		activity = controller.get();
		assertTrue(runner.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5));
		// A condition that is already true makes exactly one pass of the looper and started
		// services, so a second autoplay would have run before the stopped check.
		runner.until(() -> true);
		assertTrue(runner.audioService.isStopped());
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKept() {
		// Repeat clicks cycle off, current song, all songs, then off again, as this test and the
		// Audio597625 one show between them; shuffle clicks toggle.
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
		// The menu sets single straight away, so after the restart the indicator's next click goes
		// from single to all.
		select(menu, R.id.repeat_mode_single);
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

		restart();
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatPlaysAndTheChosenTrack() {
		row(2).performClick();
		assertTrue(runner.until(() -> playing("Host Song Three")));
		select(optionsMenu(), R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Host Song Three http://127.0.0.1:8777/song_3.wav", share.getStringExtra(Intent.EXTRA_TEXT));

		contextItem(1, 4);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Evening Voice", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThroughTheManagerAndTheNextStartLoadsIt() throws Exception {
		final Menu menu = optionsMenu();
		// The refresh item's action view stays expanded while the playlist manager works, and
		// collapses when it is done.
		select(menu, R.id.refresh);
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertTrue(runner.until(() -> !menu.findItem(R.id.refresh).isActionViewExpanded()));
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Host Song Four", ((PlaylistAdapter) list().getAdapter()).getItem(3).title);
		// SAVED is awaited on its own before restartWithoutHost, so that the next start has a
		// stored playlist to load.
		assertTrue(runner.until(() -> Audio597623_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED));

		restartWithoutHost();
		// Row 2 is still Host Song Three with no host, so the list came from what was saved.
		assertEquals("Host Song Three", ((PlaylistAdapter) list().getAdapter()).getItem(2).title);
	}

	@Test
	public void anAssetsTrackInfoComesBackAfterTheScreenTurns() {
		assertEquals("Morning Voice", infoText(trackInfoAfterATurn(0), R.id.title_text));
	}

	@Test
	public void showsTrackInfoOfAStreamAnAssetAndAFile() throws Exception {
		// For row 4, the stream, the title part is the row title, a blank line, then a second
		// title, and a status part opens with Stream is online.
		Dialog info = trackInfo(4);
		assertEquals("Loopback Radio\n\nLoopback Radio - Test Tone", infoText(info, R.id.title_text));
		assertTrue(infoText(info, R.id.shoutcast_text).startsWith("Stream is online"));
		info.dismiss();

		info = trackInfo(0);
		assertEquals("Morning Voice", infoText(info, R.id.title_text));
		assertEquals("A spoken track kept in the app.", infoText(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		info = trackInfo(3);
		assertEquals("Host Song Four", infoText(info, R.id.title_text));
		assertEquals("A track of the host's playlist.", infoText(info, R.id.description_text));
		info.dismiss();

		// The stream's status page is on the host's port, so closing the host makes the info
		// request for row 4 fail.
		host.close();
		try {
			contextItem(4, 6);
			runner.until(() -> activity.lastBadHtml != null);
			// idleFor moves the main looper's clock on 16 s, so that delayed work posted there
			// runs and the failure toast shows.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
		} finally {
			// The host is made again in finally, on the same folder and port, so later steps find
			// it even when an assertion above fails.
			host = new FileHost(new File("stubs/files"), 8777);
		}
	}

	@Test
	public void setsARingtoneThroughThePermissionSteps() {
		// Registered under MediaStore.AUTHORITY, FakeMediaStore receives the track the screen
		// inserts, in its rows.
		final SetRingtoneServiceTest.FakeMediaStore mediaStore =
				Robolectric.setupContentProvider(SetRingtoneServiceTest.FakeMediaStore.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With writing settings refused, confirming the ringtone entry must send the user to the
		// system page for that permission.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextItem(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed, the settings result lets the screen go on to ask for external
		// storage.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is delivered by hand; 0 in grantResults is
		// PackageManager.PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		assertTrue(runner.until(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null));
		assertEquals("Morning Voice", mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));

		contextItem(4, 2);
		// Row 4 is the stream, so the notification entry is refused with a toast.
		assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackToasts() {
		select(optionsMenu(), R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}
}
