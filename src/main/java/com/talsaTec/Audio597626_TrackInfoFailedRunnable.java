/*
 * Closes the getting-track-info dialog and then shows a long toast saying track info is
 * unavailable, without touching any stored track-info fields.
 */
package com.talsaTec;

import android.widget.Toast;

final class Audio597626_TrackInfoFailedRunnable implements Runnable
{
  final Audio597626 activity;

  Audio597626_TrackInfoFailedRunnable(Audio597626 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio597626.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
