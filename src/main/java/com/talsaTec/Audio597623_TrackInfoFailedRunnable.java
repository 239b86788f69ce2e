/*
 * Handles a track-info request that yielded nothing: it removes the load-data dialog and shows a
 * long toast rather than the track-info dialog.
 */
package com.talsaTec;

import android.widget.Toast;

final class Audio597623_TrackInfoFailedRunnable implements Runnable {
    final Audio597623 activity;

    Audio597623_TrackInfoFailedRunnable(final Audio597623 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio597623.DIALOG_REQUEST_LOAD_DATA);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
