package com.talsaTec;

final class Audio597626_TrackLoadCallback
  implements RemoteMetadataTask.LoadCallback
{
  final Audio597626 activity;
  final AudioItem item;

  Audio597626_TrackLoadCallback(Audio597626 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 store the uri in lastBadHtml. Every other code is dropped.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = uri;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    // This passes on the item captured at construction.
    Audio597626.loadTrackInfo(this.activity, this.item, info);
  }
}
