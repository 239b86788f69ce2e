/*
 * Shows a MetadataCallback result for one AudioItem in the activity's track-info dialog. It
 * removes the getting-track-info dialog, cancels the timeout, fills the fields from the result and
 * the item, and shows the dialog.
 */
package com.talsaTec;

final class Audio597626_TrackInfoCallback
  implements MetadataCallback
{
  final Audio597626 activity;
  final AudioItem item;

  Audio597626_TrackInfoCallback(Audio597626 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio597626.DIALOG_GETTING_TRACK_INFO);
    Audio597626.cancelGetTrackInfoTimeOut(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null TrackInfo, which AssetInfoTask returns on an unreadable asset, yields empty strings.
    // A non-null TrackInfo is copied as it is, so a tag that AssetInfoTask found empty arrives as
    // null rather than "".
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio597626.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    // cancelShowTrackInfo runs only after the views are updated, unlike the Runnable fallback.
    Audio597626.cancelShowTrackInfo(this.activity);
    // showDialog is the final step, after all fields and showingTrackInfo are set.
    this.activity.showDialog(Audio597626.DIALOG_TRACK_INFO);
  }
}
