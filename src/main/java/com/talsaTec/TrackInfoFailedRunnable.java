/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.talsaTec;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audio597625 activity;

	TrackInfoFailedRunnable(Audio597625 audio597625) {
		activity = audio597625;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
