/*
 * Relays the outcome of an InfoLoader resolve for one audio item back to its Radio68227 screen. A
 * resolved StreamInfo is handed, with the item, to owner.showTrackInfo. An error shows nothing to
 * the user from here and can only update owner.lastBadHtml.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio68227_DownloadListener implements InfoLoader.ResolveListener {

    final Radio68227      owner;
    final AudioItem    item;

    Radio68227_DownloadListener(Radio68227 radio68227, AudioItem audioItem) {
        owner = radio68227;
        item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            default:
                break;

            // Only codes -1 and -3 store the failure text in lastBadHtml. Any other code is
            // ignored and leaves the previous value.
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
        }
    }
}
