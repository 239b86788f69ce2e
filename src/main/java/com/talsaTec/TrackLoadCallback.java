package com.talsaTec;

/**
 * Passes the stream info back to this$0 together with the item captured when the callback was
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
	public final void onLoaded(ShoutcastInfo info) {
		this$0.loadTrackInfo(val$item, info);
	}

	/**
	 * Text for other codes is dropped, and the earlier lastBadHtml is kept.
	 */
	@Override
	public final void onError(String s, int i) {
		// Remember the text reported with codes -3 and -1
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
