package com.talsaTec;

final class Audio597626$17
  implements MetadataCallback
{
  final Audio597626 this$0;
  final AudioItem val$item;

  Audio597626$17(Audio597626 paramAudio597626, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio597626;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio597626.clearTrackInfo(this.this$0);
    // Title and description always come from the item, whatever the track info holds.
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // Missing track info gives empty strings, not null, for artist, album and year.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio597626.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    // resetTrackInfoState runs only after the views are updated, unlike the Runnable fallback.
    Audio597626.resetTrackInfoState(this.this$0);
    this.this$0.showDialog(2);
  }
}
