package com.talsaTec;

/**
 * Relays stream-info results for one AudioItem back to the owning Audio597623.
 */
final class Audio597623$16 implements RemoteMetadataTask.LoadCallback {

    final Audio597623         this$0;
    final AudioItem item;

    Audio597623$16(final Audio597623 audio, final AudioItem audioItem) {
        this.this$0     = audio;
        this.item       = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        Audio597623.access$2900(this.this$0, this.item, info);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if ((n == -3) || (n == -1)) {
            this.this$0.lastBadHtml = s;
        }
    }
}
