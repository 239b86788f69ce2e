/*
 * Runnable that fills the activity's track-info fields from the captured item alone, with no
 * fetched metadata, and then shows dialog 2.
 */
package com.talsaTec;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio597625 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio597625 audio597625, AudioItem audioitem) {
		activity = audio597625;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelGetTrackInfoTimeOut();
		activity.cancelShowTrackInfo();
		activity.trackInfoTitle = item.title;
		// Blanked so values left by an earlier track never appear in dialog 2.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
