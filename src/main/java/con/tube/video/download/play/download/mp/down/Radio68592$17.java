package con.tube.video.download.play.download.mp.down;

final class Radio68592$17 implements Runnable {
    final Radio68592 outer;

    final AudioItem item;

    Radio68592$17(Radio68592 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio68592.access$5000(outer);
        Radio68592.access$5200(outer);
        outer.tagTitle = item.title;
        outer.tagArtist = "";
        outer.tagAlbum = "";
        outer.tagGenre = "";
        outer.tagComment = "";
        outer.tagUrl = item.url;
        Radio68592.access$4800(outer);
        outer.editingTags = true;
        outer.showDialog(2);
    }
}
