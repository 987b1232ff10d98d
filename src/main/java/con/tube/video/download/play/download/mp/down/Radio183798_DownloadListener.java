/*
 * Receives the outcome of a stream-info resolve for one AudioItem on behalf of Radio183798. A
 * success is passed to owner.showTrackInfo together with the item the listener was created for; a
 * failure never reaches the user from here.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio183798_DownloadListener implements InfoLoader.ResolveListener {
    final Radio183798 owner;
    final AudioItem track;

    Radio183798_DownloadListener(Radio183798 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResolved(StreamInfo info) {
        this.owner.showTrackInfo(this.track, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML. Any other error code is dropped without
        // feedback.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                break;
        }
    }
}
