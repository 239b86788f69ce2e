package com.talsaTec;

/**
 * Fills the track-info fields from fetched metadata and then shows dialog 2.
 */
final class Audio597584$17 implements MetadataCallback {

    final Audio597584         this$0;
    final AudioItem item;

    Audio597584$17(final Audio597584 audio, final AudioItem audioItem) {
        this.this$0  = audio;
        this.item    = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio597584.access$4500(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null TrackInfo clears artist, album and year to empty strings rather than leaving
        // earlier values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio597584.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio597584.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
