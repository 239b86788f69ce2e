/*
 * Runs SetRingtoneService under Robolectric with FakeMediaStore registered as the media store and
 * a local receiver recording which of the service's two broadcasts arrives. Each test starts the
 * service through run, which pumps the main looper until one broadcast lands. The test then checks
 * what the service left behind: the copied file, the inserted row and the default alarm sound, or
 * none of these for a missing asset.
 */
package com.talsaTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts SetRingtoneService as the screens do and waits for its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Stands in for the MediaStore, which Robolectric lacks: a row's file is made under its
	 * RELATIVE_PATH in external storage.
	 */
	public static class FakeMediaStore extends ContentProvider {
		/**
		 * Inserted rows in order; a row's id is its index plus one, and rows are never removed, so
		 * ids stay fixed within a test.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert answers the given uri with /1, the second with /2, and so on.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			// Id 1 maps back to rows.get(0); an id that insert never returned throws
			// IndexOutOfBoundsException.
			ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
			// The service's own RELATIVE_PATH and DISPLAY_NAME decide where the written bytes
			// land, which is where setsAnAssetAsTheAlarmSound reads them back.
			File file = new File(Environment.getExternalStoragePublicDirectory(
					row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			// The public folder may not exist yet in Robolectric's storage, and opening a file
			// under it would then fail.
			file.getParentFile().mkdirs();
			try {
				// parseMode turns a mode string such as "w" or "rw" into the flags open expects.
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Actions in arrival order; run requires exactly one per test.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction());
		}
	};
	private Application app;
	private FakeMediaStore mediaStore;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// setupContentProvider builds a new provider for each test, so rows start empty.
		mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// A filter matches only if it holds every category of the intent, so broadcasts carrying
		// the default category still reach the recorder.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// Without this, the recorder of one test would stay registered and could catch broadcasts
		// from later tests.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	@Test
	public void setsAnAssetAsTheAlarmSound() throws Exception {
		// audio_1.wav is expected to be read from the assets' root, copied and made the alarm
		// sound.
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, run("audio_1.wav", RingtoneManager.TYPE_ALARM));

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "audio_1.wav");
		byte[] asset;
		try (InputStream in = app.getAssets().open("audio_1.wav")) {
			asset = in.readAllBytes();
		}
		// The copy must match the asset byte for byte.
		assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
		ContentValues row = mediaStore.rows.get(0);
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
		// The default points at id 1 because this is the fake's first insert.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void missingAssetEndsWithError() throws Exception {
		// The service must answer with an error and leave no row and no alarm default behind.
		assertEquals(SetRingtoneService.BROADCAST_ERROR, run("missing.wav", RingtoneManager.TYPE_ALARM));
		assertTrue(mediaStore.rows.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Starts the service for an asset of the assets' root and returns the broadcast it answers. */
	private String run(String asset, int type) throws InterruptedException {
		// The null folder must be cast so that the String overload of putExtra is chosen.
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(asset, "Chime", null, AudioItem.TrackType.ASSET))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) null)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// Flags 0 and start id 1 are passed to onStartCommand.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		long deadline = System.currentTimeMillis() + 10000;
		// Idles the main looper so posted work and broadcasts are delivered, sleeping 20 ms
		// between rounds for at most 10 s.
		while (broadcasts.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}
}
