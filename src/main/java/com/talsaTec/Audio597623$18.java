package com.talsaTec;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio597623$18 implements Runnable {
    final Audio597623         this$0;
    final AudioItem item;

    Audio597623$18(final Audio597623 audio, final  AudioItem audioItem) {
        this.this$0     = audio;
        this.item       = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the metadata callback, access$4700 runs here before the fields are filled.
        this$0.removeDialog(3);
        Audio597623.access$4500(this$0);
        Audio597623.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio597623.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
