/*
 * Forwards RemoteMetadataTask's outcome for one AudioItem to the activity. A loaded ShoutcastInfo
 * goes with the item to Audio597623.loadTrackInfo, and certain errors record their uri.
 */
package com.talsaTec;

final class Audio597623_TrackLoadCallback implements RemoteMetadataTask.LoadCallback {

    final Audio597623         activity;
    final AudioItem item;

    Audio597623_TrackLoadCallback(final Audio597623 audio, final AudioItem audioItem) {
        this.activity     = audio;
        this.item       = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        Audio597623.loadTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only error codes -3 and -1 keep the uri in lastBadHtml. Other codes are ignored.
        if ((code == -3) || (code == -1)) {
            // A later -3 or -1 overwrites this uri, while code -2, for example, keeps the one
            // already stored.
            this.activity.lastBadHtml = uri;
        }
    }
}
