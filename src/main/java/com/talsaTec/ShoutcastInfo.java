package com.talsaTec;

/**
 * The figures of a live stream's status page, as read by RemoteMetadataTask.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** Nonzero when the stream is up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The shared instance meaning "no stream info"; callers compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now playing; "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
