package con.tube.video.download.play.download.mp.down;

final class Radio68227$15 implements InfoLoader.ResolveListener {

    final Radio68227      owner;
    final AudioItem    item;

    Radio68227$15(Radio68227 radio68227, AudioItem audioItem) {
        owner = radio68227;
        item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String s, int j) {
        switch (j) {
            default:
                break;

            // Only codes -1 and -3 store the failure text in lastBadHtml. Any other code is
            // ignored and leaves the previous value.
            case -1:
            case -3:
                owner.lastBadHtml = s;
                break;
        }
    }
}
