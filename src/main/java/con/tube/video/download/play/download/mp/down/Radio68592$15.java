package con.tube.video.download.play.download.mp.down;

final class Radio68592$15 implements Snippet.ResolveListener {
    final Radio68592 outer;
    final AudioItem item;

    Radio68592$15(Radio68592 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo streaminfo) {
        Radio68592.access$2900(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int errCode) {
        // Only error codes -3 and -1 keep their message in resolveErrorMessage; every other code
        // is dropped here.
        switch (errCode) {
            default:
                break;

            case -3:
            case -1:
                outer.resolveErrorMessage = s;
                break;

        }

    }
}
