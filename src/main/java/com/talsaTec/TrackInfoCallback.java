package com.talsaTec;

final class TrackInfoCallback implements MetadataCallback {

	final Audio597625 this$0;
	final AudioItem val$item;

	TrackInfoCallback(Audio597625 audio597625, AudioItem audioitem) {
		this$0 = audio597625;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and both timeouts cancelled before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.cancelGetTrackInfoTimeOut();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.cancelLoadingTrackInfoAnimation();
		this$0.showingTrackInfo = true;
		this$0.cancelShowTrackInfoTimeOut();
		this$0.showDialog(2);
	}
}
