package com.talsaTec;

/**
 * Shows dialog 2 with only the item's title and description; the other info fields are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio597625 this$0;
	final AudioItem val$item;

	ShowTrackInfoRunnable(Audio597625 audio597625, AudioItem audioitem) {
		this$0 = audio597625;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelGetTrackInfoTimeOut();
		this$0.cancelShowTrackInfoTimeOut();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.cancelLoadingTrackInfoAnimation();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
