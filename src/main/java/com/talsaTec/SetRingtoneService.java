/*
 * Work runs on the IntentService worker thread. open() picks an input stream by the item's kind,
 * store() copies it into a new MediaStore entry, and the entry's uri then becomes the system
 * default for the chosen sound type. Any IOException or RuntimeException along this path is logged
 * and answered with ERROR. Each answer carries no extras, so a receiver cannot tell which request
 * it belongs to.
 */
package com.talsaTec;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (asset, web uri or local file) into the public Ringtones, Notifications or Alarms
 * folder, adds it to the MediaStore and makes it the default sound of RINGTONE_TYPE. Answers with
 * a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * A Parcelable AudioItem; its uri, title and kind (asset, web or file) drive open() and
	 * store().
	 */
	static final String EXTRA_AUDIO_ITEM = "com.talsaTec.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Only used for asset items, as a folder prefix inside the assets.
	 */
	static final String EXTRA_AUDIO_FOLDER = "com.talsaTec.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * A RingtoneManager TYPE_ constant, TYPE_RINGTONE by default; any other value makes store()
	 * throw IllegalArgumentException, which is answered with ERROR.
	 */
	static final String EXTRA_RINGTONE_TYPE = "com.talsaTec.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.talsaTec.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.talsaTec.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR, so any exception below leaves it there.
		String result = BROADCAST_ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			Uri sound;
			// The source is closed after store(), whether the copy succeeded or not.
			try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
				sound = store(in, item, type);
			}
			// Reached only after store() returned a uri, so the default never points at a failed
			// copy.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = BROADCAST_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			// Such as a SecurityException when the user has not allowed writing system settings.
			Log.w("SetRingtoneService", "Could not set the sound", e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "sounds" and uri "bell.mp3" this opens "sounds/bell.mp3"; a null or
			// empty folder opens the uri at the assets' root.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else if (item.hasWebUri()) {
			return new URL(item.uri).openStream();
		}
		// Anything that is neither an asset nor a web uri is read as a local path.
		return new FileInputStream(item.uri);
	}

	/**
	 * Copies in into the public folder of type and returns the MediaStore uri of
	 * the copy. From API 29 the MediaStore makes the file; before, it is written and then added.
	 */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		String folder;
		String flag;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			folder = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			folder = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			folder = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String name = new File(item.hasWebUri() ? Uri.parse(item.uri).getPath() : item.uri).getName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && !"".equals(item.title) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(flag, true);
		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		// From API 29 the MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH, and the
		// data is then written through its output stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
			uri = resolver.insert(collection, values);
			if (uri == null) {
				throw new IOException("The MediaStore did not add " + name);
			}
			try {
				copy(in, resolver.openOutputStream(uri));
			} catch (IOException e) {
				// A failed copy removes the inserted entry so no empty sound is left listed.
				resolver.delete(uri, null, null);
				throw e;
			}
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
			// The result of mkdirs is not checked; a missing folder surfaces when the
			// FileOutputStream below throws.
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// Any earlier entry for the same path is removed first, so the overwritten file is
			// listed once, under the new entry.
			resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			uri = resolver.insert(collection, values);
			if (uri == null) {
				throw new IOException("The MediaStore did not add " + path);
			}
		}
		return uri;
	}

	/**
	 * Closes out even on failure but never in; the caller owns and closes the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
