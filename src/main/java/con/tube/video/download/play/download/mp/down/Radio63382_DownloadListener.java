/*
 * Receives the result of resolving an audio item's stream. Success shows that item's track info on
 * the owner, errors with code -3 or -1 keep the returned HTML on the owner, and other codes are
 * ignored.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63382_DownloadListener implements InfoLoader.ResolveListener {
    final Radio63382 owner;
    final AudioItem item;

    Radio63382_DownloadListener(Radio63382 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo info) {
        owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
