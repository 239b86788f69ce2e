package com.talsaTec;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as written in a screen's *_track_types array: "asset", "file",
	 * "stream" (a live stream) or "playlist" (a remote playlist that expands into its tracks).
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Unknown or missing names are read as FILE. */
		static TrackType parse(String name) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name)) return type;
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean hasWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A track on the web can be kept in the download cache. */
	public boolean isDownloadable() {
		return hasWebUri();
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
