/*
 * Callback that receives fetched metadata for the captured item and copies it into the activity's
 * track-info fields before showing dialog 2; a null result still shows the dialog, with artist,
 * album and year blank.
 */
package com.talsaTec;

final class TrackInfoCallback implements MetadataCallback {

	final Audio597625 activity;
	final AudioItem item;

	TrackInfoCallback(Audio597625 audio597625, AudioItem audioitem) {
		activity = audio597625;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed, and the time-out and the fallback cancelled, before dialog 2 is shown.
		activity.removeDialog(3);
		activity.cancelGetTrackInfoTimeOut();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared here, because this callback takes no shoutcast text from the metadata.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.cancelShowTrackInfo();
		activity.showDialog(2);
	}
}
