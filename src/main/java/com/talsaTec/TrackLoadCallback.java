package com.talsaTec;

/**
 * Passes the loaded playlist back to this$0 together with the item captured when the callback was
 * created.
 */
final class TrackLoadCallback implements RemoteMetadataTask.LoadCallback {

	final Audio597625 this$0;
	final AudioItem val$item;

	TrackLoadCallback(Audio597625 audio597625, AudioItem audioitem) {
		this$0 = audio597625;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(LoadedPlaylist loadedplaylist) {
		this$0.onTrackLoaded(val$item, loadedplaylist);
	}

	/**
	 * Text for other codes is dropped, and the earlier lastBadHtml is kept.
	 */
	@Override
	public final void onStatus(String s, int i) {
		// Remember the text reported with codes -3 and -1
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
