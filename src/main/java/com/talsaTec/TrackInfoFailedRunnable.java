package com.talsaTec;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audio597625 this$0;

	TrackInfoFailedRunnable(Audio597625 audio597625) {
		this$0 = audio597625;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
