package com.talsaTec;

/**
 * Passes the stream info back to the activity together with the item captured when the callback was
 * created.
 */
final class TrackLoadCallback implements RemoteMetadataTask.LoadCallback {

	final Audio597625 activity;
	final AudioItem item;

	TrackLoadCallback(Audio597625 audio597625, AudioItem audioitem) {
		activity = audio597625;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.loadTrackInfo(item, info);
	}

	/**
	 * The uri for other codes is dropped, and the earlier lastBadHtml is kept.
	 */
	@Override
	public final void onError(String uri, int code) {
		// Remember the uri reported with codes -3 and -1
		if (code == -3 || code == -1)
			activity.lastBadHtml = uri;
	}
}
