package com.talsaTec;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a play order (sequential or shuffled) and repeat mode.
 * Instances are shared between a screen, its playlist manager and AudioService.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL is a user's step; TRACK_ENDED follows the repeat mode. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String ownerClassName;
	/** Asset folder of the ASSET tracks; null or empty for the assets' root. */
	public String folder;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The shuffled play order: order[k] is the index of the k-th track played. */
	private List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * A playlist is expandable when one of its tracks is a remote playlist, which only a playlist
	 * manager can fetch.
	 */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesArrayRes);
		final String[] files = resources.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) return true;
		}
		return false;
	}

	/** Called before a screen merges its playlist with the service's: merging by id and track needs no preparation. */
	static void beginMerge() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return currentIndex != -1 && currentIndex == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	/** The same playlist: the same id, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same places. */
	public boolean isIdenticalTo(Playlist other) {
		if (!isSameAs(other) || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		}
		return true;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) return false;
		for (int k = 0; k < items.size(); k++) {
			if (!items.get(trackAt(k)).isSameAs(other.items.get(other.trackAt(k)))) return false;
		}
		return true;
	}

	/** Makes a new shuffled order, used while shuffleMode is SHUFFLE. */
	public void shuffle() {
		final List<Integer> newOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) newOrder.add(i);
		Collections.shuffle(newOrder);
		order = newOrder;
	}

	/** The index of the k-th track in play order. */
	private int trackAt(int k) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order.size() != items.size()) shuffle();
			return order.get(k);
		}
		return k;
	}

	private int positionOfCurrent() {
		for (int k = 0; k < items.size(); k++) {
			if (trackAt(k) == currentIndex) return k;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end of the list a manual step starts over,
	 * and a track's end does so only when repeating all tracks. Returns false when there is no
	 * next track.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		final boolean automatic = reason != AdvanceReason.MANUAL;
		if (automatic && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
		int position = positionOfCurrent() + 1;
		if (position >= items.size()) {
			if (automatic && repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first comes the last. */
	public void previous() {
		if (items.isEmpty()) return;
		int position = positionOfCurrent() - 1;
		if (position < 0) position = items.size() - 1;
		currentIndex = trackAt(position);
	}

	private static String at(String[] values, int index) {
		return (values != null && index < values.length) ? values[index] : null;
	}

	/**
	 * Builds a playlist from a screen's track arrays. Tracks of type "playlist" are fetched from
	 * their URI (an M3U list) and replaced by the tracks they list, so build() does I/O when there
	 * are any, and may be cancelled from another thread.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String folder;

		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private volatile boolean started;
		private volatile boolean expanding;
		private volatile boolean cancelled;

		/** A screen's builder: the screen sets the id and modes. */
		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int typesArrayRes) {
			final Resources resources = context.getResources();
			return setTracks(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
					resources.getStringArray(descriptionsArrayRes), resources.getStringArray(typesArrayRes));
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** Returns null when cancelled or when a remote playlist can't be read. */
		public Playlist build() {
			started = true;
			try {
				final Playlist playlist = new Playlist(id, name);
				playlist.source = source;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.ownerClassName = ownerClassName;
				playlist.folder = folder;
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
					if (type == AudioItem.TrackType.PLAYLIST) {
						expanding = true;
						playlist.items.addAll(readM3u(files[i], at(descriptions, i)));
						expanding = false;
					} else {
						playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
				return cancelled ? null : playlist;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				started = false;
				expanding = false;
			}
		}

		/** "#EXTINF:seconds,title" names the entry on the next line; other '#' lines are skipped. */
		private List<AudioItem> readM3u(String uri, String description) throws IOException {
			final List<AudioItem> tracks = new ArrayList<AudioItem>();
			final URL base = new URL(uri);
			final URLConnection connection = base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String title = null;
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						final String trackUri = new URL(base, line).toString();
						tracks.add(new AudioItem(trackUri, title != null ? title : trackUri.substring(trackUri.lastIndexOf('/') + 1),
								description, AudioItem.TrackType.FILE));
						title = null;
					}
				}
			} finally {
				reader.close();
			}
			return tracks;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isExpanding() {
			return expanding;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files. The state is set to
	 * CANCELLED from another thread, and a read then ends without a result.
	 */
	public static class PlaylistLoader {
		public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile FileState state = FileState.IDLE;
		/** The file's modification time, in ms. */
		public long lastModified;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private void setState(FileState newState) {
			if (state != FileState.CANCELLED) state = newState;
		}

		public void load(Context context, String filename) throws IOException {
			setState(FileState.READING);
			final File file = context.getFileStreamPath(filename);
			if (!file.isFile()) throw new FileNotFoundException(file.getPath());
			lastModified = file.lastModified();
			final InputStream in = new FileInputStream(file);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && state != FileState.CANCELLED) bytes.write(buffer, 0, count);
			} finally {
				in.close();
			}
			if (isCancelled()) return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				setState(FileState.DONE);
			} catch (JSONException e) {
				e.printStackTrace();
				setState(FileState.FAILED);
			}
		}

		/** The playlist read by load(); null before a successful load. */
		public Playlist toPlaylist(Context context) {
			if (json == null) return null;
			final Playlist loaded = new Playlist(string(json, "id"), string(json, "name"));
			loaded.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
			loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			loaded.ownerClassName = string(json, "ownerClassName");
			loaded.folder = string(json, "folder");
			final JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				final JSONObject track = tracks.optJSONObject(i);
				final AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
						string(track, "description"), AudioItem.TrackType.parse(string(track, "type")));
				item.artist = string(track, "artist");
				item.album = string(track, "album");
				item.year = string(track, "year");
				loaded.items.add(item);
			}
			return loaded;
		}

		private static String string(JSONObject object, String key) {
			return object.isNull(key) ? null : object.optString(key);
		}

		public void save(Context context, String filename) throws IOException {
			setState(FileState.WRITING);
			final JSONObject out = new JSONObject();
			try {
				out.put("id", playlist.id).put("name", playlist.name).put("source", playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("ownerClassName", playlist.ownerClassName).put("folder", playlist.folder);
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("tracks", tracks);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			final FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				stream.write(out.toString().getBytes("UTF-8"));
			} finally {
				stream.close();
			}
			setState(FileState.DONE);
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}

		public boolean isReading() {
			return state == FileState.READING;
		}

		public boolean isWriting() {
			return state == FileState.WRITING;
		}
	}
}
