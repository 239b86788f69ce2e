/*
 * Shows the track-info dialog for one AudioItem using only its title and description. Artist,
 * album, year and shoutcast text are set to empty strings. Before that, the load-data dialog is
 * removed and the pending track-info timeout is cancelled.
 */
package com.talsaTec;

final class Audio597584_ShowTrackInfoRunnable implements Runnable {
    final Audio597584         activity;
    final AudioItem item;

    Audio597584_ShowTrackInfoRunnable(final Audio597584 audio, final AudioItem audioItem) {
        this.activity  = audio;
        this.item    = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the metadata callback, cancelShowTrackInfo runs here before the fields are filled.
        this.activity.removeDialog(Audio597584.DIALOG_REQUEST_LOAD_DATA);
        Audio597584.cancelGetTrackInfoTimeOut(this.activity);
        Audio597584.cancelShowTrackInfo(this.activity);
        // Every track-info field is overwritten, so values left by an earlier track never show
        // through in the dialog.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio597584.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio597584.DIALOG_REQUEST_TRACK_INFO);
    }
}
