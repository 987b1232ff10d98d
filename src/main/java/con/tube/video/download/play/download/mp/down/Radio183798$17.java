package con.tube.video.download.play.download.mp.down;

/**
 * Shows the track dialog with only the title and description, leaving every other field blank.
 */
final class Radio183798$17 implements Runnable {
    final Radio183798 this$0;
    final AudioItem val$track;

    Radio183798$17(Radio183798 this$0, AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoLoadTask = null;
        this.this$0.pendingInfoItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
