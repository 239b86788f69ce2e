/*
 * Takes a MetadataCallback result for one AudioItem and shows it in the activity's track-info
 * dialog. It clears the load-data dialog and timeout, fills the fields from the result and the
 * item, and then shows the dialog.
 */
package com.talsaTec;

final class Audio597623_TrackInfoCallback implements MetadataCallback {


	final Audio597623		  activity;
    final AudioItem	item;

	Audio597623_TrackInfoCallback(final Audio597623 audio, final  AudioItem audioItem) {
		this.activity  = audio;
		this.item	 = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(Audio597623.DIALOG_REQUEST_LOAD_DATA);
        Audio597623.cancelGetTrackInfoTimeOut(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With a null TrackInfo, as AssetInfoTask gives when the asset can't be read, all three
        // tags become "". A non-null TrackInfo is copied unchanged, so an empty or absent tag from
        // AssetInfoTask stays null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio597623.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio597623.cancelShowTrackInfo(this.activity);
        // The dialog is shown only after every field and showingTrackInfo have been set.
        this.activity.showDialog(Audio597623.DIALOG_REQUEST_TRACK_INFO);
    }
}
