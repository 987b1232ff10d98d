/*
 * Passes a resolved stream for one audio item to the host's showTrackInfo, and on failure keeps
 * the returned HTML on the host only for result codes -3 and -1.
 */
package con.tube.video.download.play.download.mp.down;

final class TrackDownloadListener implements InfoLoader.ResolveListener {
    TrackDownloadListener(final Radio68226 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int result) {
        // Every result code other than -3 and -1 is ignored, and lastBadHtml then keeps its
        // previous value.
        switch (result) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    final Radio68226 radio;
    final AudioItem     item;
}
