package com.talsaTec;

final class Audio597626$16
  implements RemoteMetadataTask.LoadCallback
{
  final Audio597626 this$0;
  final AudioItem val$item;

  Audio597626$16(Audio597626 paramAudio597626, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio597626;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in lastMetadataError. Every other code is dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastMetadataError = paramString;
  }

  @Override
  public final void onLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    // This passes on the item captured at construction.
    Audio597626.loadTrackInfo(this.this$0, this.val$item, paramShoutcastInfo);
  }
}
