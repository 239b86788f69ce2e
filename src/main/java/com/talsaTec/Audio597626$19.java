package com.talsaTec;

import android.widget.Toast;

final class Audio597626$19 implements Runnable
{
  final Audio597626 this$0;

  Audio597626$19(Audio597626 paramAudio597626)
  {
    this.this$0 = paramAudio597626;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
