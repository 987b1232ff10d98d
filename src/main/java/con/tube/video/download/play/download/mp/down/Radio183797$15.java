package con.tube.video.download.play.download.mp.down;

final class Radio183797$15 implements InfoLoader.ResolveListener {
    final Radio183797 this$0;
    final AudioItem val$track;

    Radio183797$15(Radio183797 this$0, AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onResolved(StreamInfo info) {
        this.this$0.showTrackInfo(this.val$track, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML. Any other error code is dropped without
        // feedback.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                break;
        }
    }
}
