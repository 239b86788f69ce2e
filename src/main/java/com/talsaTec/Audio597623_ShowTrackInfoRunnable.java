/*
 * Opens the track-info dialog for one AudioItem with just its title and description, leaving
 * artist, album, year and shoutcast text empty. It first removes the load-data dialog and cancels
 * the track-info timeout.
 */
package com.talsaTec;

final class Audio597623_ShowTrackInfoRunnable implements Runnable {
    final Audio597623         activity;
    final AudioItem item;

    Audio597623_ShowTrackInfoRunnable(final Audio597623 audio, final  AudioItem audioItem) {
        this.activity     = audio;
        this.item       = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the metadata callback, cancelShowTrackInfo runs here before the fields are filled.
        activity.removeDialog(Audio597623.DIALOG_REQUEST_LOAD_DATA);
        Audio597623.cancelGetTrackInfoTimeOut(activity);
        Audio597623.cancelShowTrackInfo(activity);
        // All six fields are assigned, so nothing from a previously shown track remains in the
        // dialog.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio597623.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio597623.DIALOG_REQUEST_TRACK_INFO);
    }
}
