package com.talsaTec;

/**
 * Fallback that shows track info with only the item's title and description. All metadata fields
 * are cleared.
 */
final class Audio597584$18 implements Runnable {
    final Audio597584         this$0;
    final AudioItem item;

    Audio597584$18(final Audio597584 audio, final AudioItem audioItem) {
        this.this$0  = audio;
        this.item    = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the metadata callback, access$4700 runs here before the fields are filled.
        this.this$0.removeDialog(3);
        Audio597584.access$4500(this.this$0);
        Audio597584.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio597584.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
