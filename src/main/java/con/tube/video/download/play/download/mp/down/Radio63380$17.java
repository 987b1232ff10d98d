package con.tube.video.download.play.download.mp.down;

final class Radio63380$17 implements Runnable {
    final Radio63380 this$0;

    final AudioItem item;

    Radio63380$17(Radio63380 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows only the item's own title and description. Every other field is blanked
        // before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
