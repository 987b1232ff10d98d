/*
 * The Radio68592 counterpart of the resolve listener. onResolved passes the item and the resolved
 * StreamInfo straight to outer.showTrackInfo. onError shows nothing and at most records the text
 * it gets in outer.lastBadHtml.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio68592_DownloadListener implements InfoLoader.ResolveListener {
    final Radio68592 outer;
    final AudioItem item;

    Radio68592_DownloadListener(Radio68592 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo streaminfo) {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int errCode) {
        // Only error codes -3 and -1 keep the stream uri in lastBadHtml; every other code is
        // dropped here.
        switch (errCode) {
            default:
                break;

            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;

        }

    }
}
