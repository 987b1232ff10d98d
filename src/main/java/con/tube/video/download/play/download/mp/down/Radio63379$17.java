package con.tube.video.download.play.download.mp.down;

final class Radio63379$17 implements Runnable {
  @Override
  public final void run() {
    // Fallback with no track info: only title and description are filled.
    outer.removeDialog(3);
    Radio63379.access$5000(outer);
    // Called here before the fields are set, unlike the track info path.
    Radio63379.access$5200(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio63379.access$4800(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }

  Radio63379$17(Radio63379 this$0, AudioItem audioItem) {
    outer = this$0;
    item = audioItem;
  }

  final Radio63379 outer;

  final AudioItem item;
}
