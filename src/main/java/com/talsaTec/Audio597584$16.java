package com.talsaTec;

/**
 * Relays stream-info results for one AudioItem back to the owning Audio597584.
 */
final class Audio597584$16 implements RemoteMetadataTask.LoadCallback {

    final Audio597584         this$0;
    final AudioItem item;

    Audio597584$16(final Audio597584 audio, final AudioItem audioItem) {
        this.this$0  = audio;
        this.item    = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        Audio597584.access$2900(this.this$0, this.item, info);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if ((n == -3) || (n == -1)) {
            this.this$0.lastBadHtml = s;
        }
    }
}
