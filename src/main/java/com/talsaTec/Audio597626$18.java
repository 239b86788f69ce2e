package com.talsaTec;

final class Audio597626$18 implements Runnable
{
  final Audio597626 this$0;
  final AudioItem val$item;

  Audio597626$18(Audio597626 paramAudio597626, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio597626;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio597626.clearTrackInfo(this.this$0);
    // This runs before the fields are set, unlike the metadata callback.
    Audio597626.resetTrackInfoState(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Only the item's title and description are shown. All other fields are emptied.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio597626.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
