/*
 * Shows the track-info dialog for one AudioItem with only its title and description, and blanks
 * the other fields. The getting-track-info dialog is removed and the timeout cancelled first.
 */
package com.talsaTec;

final class Audio597626_ShowTrackInfoRunnable implements Runnable
{
  final Audio597626 activity;
  final AudioItem item;

  Audio597626_ShowTrackInfoRunnable(Audio597626 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio597626.DIALOG_GETTING_TRACK_INFO);
    Audio597626.cancelGetTrackInfoTimeOut(this.activity);
    Audio597626.cancelShowTrackInfo(this.activity);
    // Every field is written, so the dialog never shows tags from a previous track.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio597626.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio597626.DIALOG_TRACK_INFO);
  }
}
