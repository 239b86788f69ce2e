package com.talsaTec;

/**
 * Receives, on the UI thread, the tags read by AssetInfoTask or FileMetadataTask.
 */
public interface MetadataCallback {

    /** @param trackInfo the tags, or null when the track could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
